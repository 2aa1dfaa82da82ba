package com.inet.pdfview.optionalcontent;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.List;

public class OCG {
	
	private String name;
	private String intent;
	
	private OCG(PDFObject ocg) throws PDFParseException {
		if (ocg.getDictRef("Name") != null) {
			name = ocg.getDictRef("Name").getStringValue();
		} else {
			name = "OCR #" + (ocg.getRefValue() != null ? Integer.toString(ocg.getRefValue().getID()) : Long.toString(System.identityHashCode(ocg)));
		}
		intent = ocg.getDictRef("Intent") != null ? ocg.getDictRef("Intent").getStringValue() : null;
	}
	
	/**
	 * get a List of OCG for an Object. 
	 * Note that OCMDs will return a list of all Optional Content Groups that are part of the context, 
	 * their state might not be used for rendering because of the "P", "VE" and "VisibilityExpression" options. 
	 * @param ocg PDFObject with Type of OCG or OCMD 
	 * @return List of OCGs, null if no Optional Content Groups were found or the Object isn't an OCG/OCMD.
	 * @throws PDFParseException if the object can't be read
	 */
	public static List<OCG> getOCG(PDFObject ocg) throws PDFParseException {
		// 0: reference
		if (ocg.getType() == 0) {
			ocg = ocg.dereference();
		}
		// 6: dictionary
		if (ocg.getType() != 6) {
			return null;
		}
		PDFObject typeRef = ocg.getDictRef("Type");
		if (typeRef == null) {
			return null;
		}
		String type = typeRef.getStringValue();
		if ("OCMD".equals(type)) {
			PDFObject ocgs = ocg.getDictRef("OCGs");
			if (ocgs == null) {
				return null;
			}
			if (ocgs.getType() == 6) {
				return getOCG(ocgs);
			}
			// 5: array
			if (ocgs.getType() == 5) {
				PDFObject[] ocgArray = ocgs.getArray();
				if (ocgArray != null && ocgArray.length > 0) {
					List<OCG> ocgList = new ArrayList<>();
					for (PDFObject o : ocgArray) {
						List<OCG> subList = getOCG(o);
						if (subList != null) {
							ocgList.addAll(subList);
						}	
					}
					return ocgList.size() > 0 ? ocgList : null;
				}
			}
			return null;
		} else if ("OCG".equals(type)) {
			List<OCG> ocgList = new ArrayList<>();
			ocgList.add(new OCG(ocg));
			return ocgList;
		}
		return null;
	}
	
	/**
	 * @return the name, or a generated one if no name for the Optional Content Group was set
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public int hashCode() {
		if (name == null && intent == null) {
			return super.hashCode();
		}
		return (name != null ? name.hashCode() : 0) + (intent != null ? intent.hashCode() : 0);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OCG)) {
			return false;
		}
		OCG ocg = (OCG) obj;
		return (name == null ? ocg.name == null : name.equals(ocg.name)) && (intent == null ? ocg.intent == null : intent.equals(ocg.intent));
	}
	@Override
	public String toString() {
		return "OCG '" + name + "' for intent '" + intent + "'";
	}

}
