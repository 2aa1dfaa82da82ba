package com.inet.pdfview.optionalcontent;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * An optional content group with its name, intent and on state in the default configuration; the
 * state is read once, when the object is built.
 */
public class OCG {
	
	private String name;
	private String intent;
	
	private boolean on;
	
	private OCG(PDFObject ocg) throws PDFParseException {
		if (ocg.getDictRef("Name") != null) {
			name = ocg.getDictRef("Name").getStringValue();
		} else {
			// Fallback name from the object number, or from the identity hash for a direct object.
			name = "OCR #" + (ocg.getRefValue() != null ? Integer.toString(ocg.getRefValue().getID()) : Long.toString(System.identityHashCode(ocg)));
		}
		intent = ocg.getDictRef("Intent") != null ? ocg.getDictRef("Intent").getStringValue() : null;
		on = isOn(ocg);
	}
	
	/**
	 * Read the state of a group in the default configuration, the /D entry of the catalog's /OCProperties.
	 * @param ocg the group dictionary
	 * @return true if the group is on
	 * @throws PDFParseException if the configuration can't be read
	 */
	private static boolean isOn(PDFObject ocg) throws PDFParseException {
		PDFFile owner = ocg.getOwner();
		PDFObject properties = owner != null && owner.getRoot() != null ? owner.getRoot().getDictRef("OCProperties") : null;
		PDFObject config = properties != null ? properties.getDictRef("D") : null;
		// Without a default configuration every group counts as on.
		if (config == null) {
			return true;
		}
		PDFObject baseState = config.getDictRef("BaseState");
		// With BaseState OFF only groups listed in /ON are on; otherwise a group is on unless it
		// is listed in /OFF.
		if (baseState != null && "OFF".equals(baseState.getStringValue())) {
			return contains(config.getDictRef("ON"), ocg.getRefValue());
		}
		return !contains(config.getDictRef("OFF"), ocg.getRefValue());
	}
	
	private static boolean contains(PDFObject array, PDFXref ref) {
		// A group without a reference matches no list, so it takes the base state.
		if (array != null && ref != null) {
			for (PDFObject o : array.getArray()) {
				if (ref.equals(o.getRefValue())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Tell whether content that belongs to an optional content group or membership dictionary is shown.
	 * A membership dictionary is evaluated by its visibility expression /VE, else by its policy /P over its /OCGs.
	 * @param oc the OCG or OCMD, the value of /OC or the property list of BDC /OC
	 * @return false if the content is hidden in the default configuration
	 * @throws PDFParseException if the object can't be read
	 */
	public static boolean isVisible(PDFObject oc) throws PDFParseException {
		PDFObject ve = oc.getDictRef("VE");
		// /VE takes precedence over /P and /OCGs.
		if (ve != null) {
			return evaluate(ve);
		}
		List<OCG> groups = getOCG(oc);
		if (groups == null) {
			return true;
		}
		int onCount = 0;
		for (OCG group : groups) {
			onCount += group.on ? 1 : 0;
		}
		PDFObject policy = oc.getDictRef("P");
		// A missing or unknown policy counts as AnyOn. Example with 3 groups, 1 on: AnyOn and
		// AnyOff give true, AllOn and AllOff false.
		switch (policy != null ? policy.getStringValue() : "AnyOn") {
			case "AllOn":
				return onCount == groups.size();
			case "AnyOff":
				return onCount < groups.size();
			case "AllOff":
				return onCount == 0;
			default:
				return onCount > 0;
		}
	}
	
	/**
	 * Evaluate a visibility expression: an OCG or an array of /And, /Or or /Not and its operands.
	 * @param ve the expression
	 * @return the result
	 * @throws PDFParseException if the object can't be read
	 */
	private static boolean evaluate(PDFObject ve) throws PDFParseException {
		if (ve.getType() != PDFObject.ARRAY) {
			List<OCG> groups = getOCG(ve);
			// An operand that is no group counts as on; for a membership dictionary only its first
			// group decides.
			return groups == null || groups.get(0).on;
		}
		PDFObject[] operands = ve.getArray();
		String operator = operands.length > 0 ? operands[0].getStringValue() : null;
		if ("Not".equals(operator)) {
			// Not uses only its first operand and is true when none is given.
			return operands.length < 2 || !evaluate(operands[1]);
		}
		// Any operator other than And and Not acts as Or. The loop stops at the first operand that
		// decides, a false one for And and a true one for Or; with no operands And gives true and
		// Or false.
		boolean and = "And".equals(operator);
		for (int i = 1; i < operands.length; i++) {
			if (evaluate(operands[i]) != and) {
				return !and;
			}
		}
		return and;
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
		if (ocg.getType() == PDFObject.INDIRECT) {
			ocg = ocg.dereference();
		}
		if (ocg.getType() != PDFObject.DICTIONARY) {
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
			if (ocgs.getType() == PDFObject.DICTIONARY) {
				return getOCG(ocgs);
			}
			if (ocgs.getType() == PDFObject.ARRAY) {
				PDFObject[] ocgArray = ocgs.getArray();
				if (ocgArray != null && ocgArray.length > 0) {
					List<OCG> ocgList = new ArrayList<>();
					for (PDFObject o : ocgArray) {
						List<OCG> subList = getOCG(o);
						if (subList != null) {
							ocgList.addAll(subList);
						}	
					}
					// Entries that are not groups are skipped; an empty result becomes null, which
					// isVisible treats as visible.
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
		// Compared by name and intent only, not by reference or on state.
		return (name == null ? ocg.name == null : name.equals(ocg.name)) && (intent == null ? ocg.intent == null : intent.equals(ocg.intent));
	}
	@Override
	public String toString() {
		return "OCG '" + name + "' for intent '" + intent + "'";
	}

}
