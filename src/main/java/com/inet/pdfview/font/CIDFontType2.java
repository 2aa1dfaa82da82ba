package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.ttf.TrueTypeFont;

import java.awt.geom.GeneralPath;
import java.util.Map;

/**
 * A CID font of type 2 with TrueType based glyphs
 */
public class CIDFontType2 extends TTFFont {

  /**
   * delegate for the widths of the CIDs
   */
  private CIDFontWidthDelegate widthDelegate;

  /**
   * this table is used to substitute character codes by glyph indices (relevant for subsetted
   * fonts)
   */
  private IDataBuffer cidToGidMap = null;

  private boolean warningPrinted = false;

  private int exportLastChar = -1;

  /**
   * set the data for this CIDFontType2 font
   *
   * @param baseName                  the base name of the font
   * @param fontObj                   the PDF object of this font
   * @param descriptor                the descriptor for this font, if available
   * @param decryptor                 the decrypter, if the document is encrypted
   * @param ascendantUnicodeMap       If all descendants have a valid unicode mapping then in the
   *                                  ancestor of this class a full {@link PDFFontToUnicodeMap} must be
   *                                  exists so that we can use for this the class
   *                                  {@link PDFFontCMapToUnicodeMap}
   * @param encodingType              the type of the encoding
   *
   * @throws PDFParseException any kind of read access error
   */
  public CIDFontType2(String baseName, PDFObject fontObj, PDFFontDescriptor descriptor,
                      PDFDecrypter decryptor, PDFFontToUnicodeMap ascendantUnicodeMap, String encodingType)
          throws PDFParseException {
    super(baseName, fontObj, descriptor, decryptor, ascendantUnicodeMap, encodingType);

    widthDelegate = new CIDFontWidthDelegate(fontObj);
    PDFObject mapObj = fontObj.getDictRef("CIDToGIDMap");
    if (mapObj != null && mapObj.getType() == PDFObject.STREAM) {
      PDFXref ref = null;
      // Encryption keys in PDF are derived per object, so the reference of the stream is looked up
      // only when there is a decrypter.
      if (decryptor != null) {
        ref = mapObj.getRefValue();
      }
      cidToGidMap = mapObj.getStreamBuffer(ref, decryptor);
    }
    // Only a CIDToGIDMap stream counts as a valid mapping. A name such as /Identity, or no entry
    // at all, leaves it false.
    setHasValidMapping(cidToGidMap != null);
  }

  @Override
  public int getDefaultWidth() {
    return widthDelegate.getDefaultWidth();
  }

  @Override
  public float getWidth(char code, String name) {
    return widthDelegate.getWidth(code, name);
  }

  @Override
  protected synchronized GeneralPath getOutline(char src, float width) {
    int glyph = src & 0xffff;
    // In this mapping we have the GID for a CID
    if (cidToGidMap != null) {
      // two bytes specify mapped GID number
      int pos = glyph * 2;
      // Both bytes of the entry must lie in the buffer. For example, with a limit of 10, CID 4
      // reads bytes 8 and 9, while CID 5 is past the map and is used as the GID itself.
      if (pos < (cidToGidMap.limit() - 1)) {
        glyph = cidToGidMap.getChar(pos);
      }
    }
    // GID 0 is the .notdef glyph. A non-zero code that maps to it draws nothing; only code 0 may
    // draw glyph 0.
    if (glyph == 0 && src != 0) {
      return null;
    }
    return getOutline(glyph, width);
  }

  @Override
  public char mapCharacter(char src, boolean forDrawString) {
    char result = super.mapCharacter(src, forDrawString);
    // was the source character already changed?
    if (result != src) {
      return result;
    }
    if (cidToGidMap != null) {
      // A code past the map, or one that maps to GID 0, becomes 0. Without a map, a code missing
      // from /W becomes 0, unless the font has no /W at all.
      int pos = src * 2;
      if (pos >= cidToGidMap.limit()) {
        return 0;
      }
      int glyph = cidToGidMap.getChar(pos);
      if (glyph == 0) {
        return 0;
      }
    } else if (!widthDelegate.contains(src)) {
      return 0;
    }
    return result;
  }

  @Override
  public int getLastCharForFontExportToTrueType() {
    // The value is computed once and then cached, so later changes to the map or the CMap are not
    // reflected.
    if (exportLastChar >= 0) {
      return exportLastChar;
    }
    // try the character and glyph limits
    int charLimit = super.getLastCharForFontExportToTrueType();
    // The CIDToGIDMap holds two bytes per CID. For example, a 512-byte map covers CIDs 0 to 255
    // and gives 256, capped at 0xFFFF.
    if (cidToGidMap != null && charLimit < cidToGidMap.limit()) {
      // the CIDToGIDMap holds two bytes per CID
      exportLastChar = Math.min(0xFFFF, cidToGidMap.limit() / 2);
    } else { // otherwise use the larger of the character limit and the last code of the CMAP
      exportLastChar = Math.max(charLimit, getLastCodeFromCMap());
    }
    return exportLastChar;
  }

  @Override
  public PDFFontToUnicodeMap getUnicodeMapping() {
    // prefer the mapping of the parent Type0 font
    PDFFontToUnicodeMap result = getParent().getUnicodeMapping();
    if (result == null) {
      // fall back to the mapping of this font
      result = super.getUnicodeMapping();
    }
    if (result == null) {
      // The parent is expected to be a Type0Font here; any other parent throws a
      // ClassCastException.
      Type0Font parent = (Type0Font)getParent();
      if (!parent.isIdentityEncoding()) {
        // The flag is set only when the parent has an encoding, so a font without one is checked
        // again on every call.
        if (!warningPrinted) {
          PDFFontEncoding enc = parent.getEncoding();
          if (enc != null) {
            // warn only once per font
            PDFParser.LOGGER.warn("The unicode mapping of font '" + getBaseFont()
                                  + "' may be incomplete since it's 'non-identity' encoding is not supported");
            warningPrinted = true;
          }
        }
      }
      // build the mapping from the glyph to unicode table, optionally via the "/CIDToGIDMap"
      Map<Character, Character> glyphToUnicode = getGlyphToUnicodeMap();
      if (glyphToUnicode != null) {
        int[] mapping;
        if (cidToGidMap != null) {
          // map every CID of the CIDToGIDMap over its GID to the unicode
          int maxChar = cidToGidMap.limit() / 2;
          mapping = new int[maxChar];
          for (int i = 0; i < maxChar; i++) {
            char gid = cidToGidMap.getChar(2 * i);
            Character codeValue = glyphToUnicode.get(Character.valueOf(gid));
            int code = codeValue != null ? codeValue.charValue() : 0;
            mapping[i] = code;
          }
        } else {
          // the mapping points to the glyph
          int maxChar = 0;
          for (char key : glyphToUnicode.keySet()) {
            if (key > maxChar) {
              maxChar = key;
            }
          }
          mapping = new int[maxChar + 1];
          for (Map.Entry<Character, Character> e : glyphToUnicode.entrySet()) {
            // the key is the CID
            char cid = e.getKey().charValue();
            Character codeValue = e.getValue();
            int code = codeValue != null ? codeValue.charValue() : 0;
            mapping[cid] = code;
          }
        }
        // The map is stored on the font as well as returned.
        setUnicodeMap(result = new PDFFontToUnicodeMap(mapping));
      }
    }
    return result;
  }

  /**
   * True when no TrueType font could be read, or when its outlines are not CFF.
   */
  boolean checkType2() {
    TrueTypeFont font = getTrueTypeFont();
    return font == null || !font.isCFF();
  }

  /**
   * @return the CID to GID mapping if exists
   */
  IDataBuffer getCidToGidMap() {
    return cidToGidMap;
  }

}
