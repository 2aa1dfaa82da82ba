package com.inet.pdfview.control;

import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.error.PDFParseException;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * This class represents an AcroForm Field Annotation.
 */
public class ControlData {

  /**
   * field type "text".
   */
  public static final String TXT = "Tx";

  /**
   * field type "choice".
   */
  public static final String CHOICE = "Ch";

  /**
   * field type "button".
   */
  public static final String BUTTON = "Btn";

  /**
   * field type "signature".
   */
  public static final String SIGNATURE = "Sig";

  /**
   * The button state that getState derives from /AS.
   */
  public enum CBSTATE {
    on, off, undefined
  }

  /**
   * matches() needs the whole name to match, ignoring case. "Off", "OFF" and "No" match; "Offline"
   * does not.
   */
  private static final Pattern OFF = Pattern.compile( "off|no", Pattern.CASE_INSENSITIVE );

  private static final String AP = "AP";

  private static final String AS = "AS";

  private static final char N = 'N';

  private static final char D = 'D';

  private static final char R = 'R';

  /**
   * Slots in the appearances array for /N, /D and /R.
   */
  private static final int APPEARANCE_N_INDEX = 0;

  private static final int APPEARANCE_D_INDEX = 1;

  private static final int APPEARANCE_R_INDEX = 2;

  /**
   * Cache for getDefaultTextStyleCmds. It stays null when the annotation has no string /DA.
   */
  private PDFPage daCmds = null;

  private PDFObject annot;

  private String fieldName;

  private String fieldValue;

  private int pageNumber;

  private Rectangle2D bounds;

  private PDFObject resourceDict;

  private Appearance[] appearances = new Appearance[3];

  private String fieldType;

  private CacheAccess fontGenerationListener;

  private AnnotationFlag flags;

  private AnnotationFieldFlag fieldFlags;

  /**
   * @param annot the annotation object
   * @param fieldType the the field type
   * @param fieldName the name of the field
   * @param fieldValue the value
   * @param pageNumber the page number of this field
   * @param bounds the location on the page
   * @param flags the Annotation Flags
   * @param fieldFlags the Field Flags
   * @param resourceDict optional resource dictionary
   * @param fontGenerationListener listener to notify the parser who need the font for field rendering
   */
  public ControlData( PDFObject annot, String fieldType, String fieldName, String fieldValue, int pageNumber,
                      Rectangle2D bounds, int flags, int fieldFlags, PDFObject resourceDict, CacheAccess fontGenerationListener ) {
    this.annot = annot;
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    this.pageNumber = pageNumber;
    this.bounds = bounds;
    this.flags = new AnnotationFlag( flags );
    this.fieldFlags = new AnnotationFieldFlag( fieldFlags );
    this.fieldType = fieldType;
    this.resourceDict = resourceDict;
    this.fontGenerationListener = fontGenerationListener;

    // Appearances are read once here. /AS, in contrast, is read again on every getState and
    // getFormObject call.
    appearances = readAppearances( annot, fieldValue );
  }

  /**
   * @param fieldType one the control types TXT, CHOICE, BUTTON or SIGNATURE
   * @param annot (merged) dictionary containing all the elements of the field as defined in PDFSpecification (Table 221), if the dictionary contains the key Subtype=Widget the dictionary is used as annotation and parent. 
   * @param parent the parent field as defined in PDFSpecification (Table 221)
   * @param resourceDict optional Resource dictionary as defined in PDFSpecification (Table 265)
   * @param fontGenerationListener listener to notify the parser if a font is required for the field rendering
   * @return new ControlData instance
   */
  public static ControlData getControl( String fieldType, PDFObject annot, PDFObject parent, PDFObject resourceDict,
                                               CacheAccess fontGenerationListener ) {
    // Always 0 from this factory. Nothing here sets the page.
    int pageNumber = 0;
    Rectangle2D bounds = readAnnotRect( annot );
    String fieldName = readFieldName( annot, parent );
    String fieldValue = readFieldValue( annot, parent );
    int flags = 0;
    try {
      // /F comes from the widget first and from the parent only when the widget lacks it. A value
      // that isn't a number leaves 0.
      PDFObject fObject = annot.getDictRef( "F" );
      if( fObject == null && parent != null ) {
        fObject = parent.getDictRef( "F" );
      }
      if( fObject != null && fObject.getType() == PDFObject.NUMBER ) {
        flags = fObject.getIntValue();
      }
    } catch( PDFParseException ex ) {
      // A read error is logged and flags stays 0. Building the control goes on.
      PDFParser.LOGGER.error( ex );
    }
    int fieldFlags = 0;
    try {
      // Same fallback as /F: the widget first, then the parent, with 0 when it is absent or not a
      // number.
      PDFObject ffObject = annot.getDictRef( "Ff" );
      if( ffObject == null && parent != null ) {
        ffObject = parent.getDictRef( "Ff" );
      }
      if( ffObject != null && ffObject.getType() == PDFObject.NUMBER ) {
        fieldFlags = ffObject.getIntValue();
      }
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
    }
    return new ControlData( annot, fieldType, fieldName, fieldValue, pageNumber, bounds, flags, fieldFlags, resourceDict,
                          fontGenerationListener );
  }

  /**
   * Get the original annotation object
   * @return Field Annotation
   */
  public PDFObject getAnnot() {
    return annot;
  }

  /**
   * The location of the field in page user space.
   * @return field location or null
   */
  public Rectangle2D getBounds() {
    return bounds;
  }

  /**
   * The field name as read from the T entry of the annotation or its parent.
   * @return field name or null
   */
  public String getFieldName() {
    return fieldName;
  }

  /**
   * The value of the field, read from the V entry of the annotation or its parent if it is a name or a string.
   * 
   * @return value or null
   * @see #getState()
   */
  public String getFieldValue() {
    return fieldValue;
  }

  /**
   * The field type one of {@link #TXT}, {@link #CHOICE}, {@link #BUTTON} or
   * {@link #SIGNATURE}
   * @return the fieldType;
   */
  public String getFieldType() {
    return fieldType;
  }

  /**
   * The page number of the field.
   * @return number on the field
   */
  public int getPageNumber() {
    return pageNumber;
  }

  /**
   * Get the resource dictionary for rendering of the field
   * @return resource dictionary or null
   */
  public PDFObject getResourceDict() {
    return resourceDict;
  }

  /**
   * The annotation flags of the field.
   * @return flags
   */
  public AnnotationFlag getFlags() {
    return flags;
  }

  /**
   * The field flags
   * @return field flags
   */
  public AnnotationFieldFlag getFieldFlags() {
    return fieldFlags;
  }

  /**
   * Get the current state of the field. Only for button fields a state is
   * defined.
   * @return the on or off state, or undefined for all other states.
   */
  public CBSTATE getState() {
    String currentStateName = readAppearanceStateName( annot );
    // A missing or empty /AS gives undefined, not off.
    if( currentStateName == null || currentStateName.length() == 0 ) {
      return CBSTATE.undefined;
    } else if( OFF.matcher( currentStateName ).matches() ) {
      return CBSTATE.off;
    }

    // Any other name is on only if it names one of the /N states. Otherwise it is undefined.
    if( isOnStateNameSet( appearances, currentStateName ) ) {
      return CBSTATE.on;
    }
    return CBSTATE.undefined;
  }

  private boolean isOnStateNameSet( Appearance[] appearances, String currentStateName ) {
    if( appearances == null || appearances.length == 0 || appearances[APPEARANCE_N_INDEX] == null || currentStateName == null ) {
      return false;
    }
    for( AppearanceState state : appearances[APPEARANCE_N_INDEX].getStates() ) {
      String name = state.getStateSelector().getStateName();
      // Off-like names never count as on, even when they are present in /N.
      if( currentStateName.equals( name ) && !OFF.matcher( name ).matches() ) {
        return true;
      }
    }
    return false;
  }

  private static Appearance[] readAppearances( PDFObject annot, String fieldValue ) {
    Appearance[] appearances = new Appearance[3];
    try {
      PDFObject apObject = annot.getDictRef( AP );
      if( apObject != null ) {
        for( Iterator<?> iter = apObject.getDictKeys(); iter.hasNext(); ) {
          String keyObj = (String)iter.next();
          // One key that isn't a single character stops the loop. Slots filled before it are kept,
          // and later keys are ignored.
          if( keyObj == null || keyObj.length() != 1 ) {
            PDFParser.LOGGER.error( "invalid appearence state: " + keyObj );
            return appearances;
          }
          char appearanceType = keyObj.charAt( 0 );
          int index = -1;
          // Single-character keys other than N, D and R leave index at -1 and are skipped.
          switch( appearanceType ) {
            case N:
              index = APPEARANCE_N_INDEX;
              break;
            case D:
              index = APPEARANCE_D_INDEX;
              break;
            case R:
              index = APPEARANCE_R_INDEX;
              break;
          }
          if( index != -1 ) {
            PDFObject apRefObj = apObject.getDictRef( keyObj );
            if( apRefObj != null ) {
              appearances[index] = new Appearance( appearanceType, apRefObj );
            } else {
              if( fieldValue != null ) {
                appearances[APPEARANCE_N_INDEX] = null;
              }
            }
          }
        }
      }
      return appearances;
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
      return appearances;
    }
  }

  /**
   * Get appearence stream for the named state defined by the field
   * @return the appearence stream
   */
  public PDFObject getFormObject() {
    PDFObject formObject = null;
    Appearance currentAppearance = appearances[APPEARANCE_N_INDEX];
    if( currentAppearance != null ) {
      // For a single stream, /AS is ignored. For a state dictionary, a missing /AS matches no
      // state and gives null.
      AppearanceState state = currentAppearance.getState( readAppearanceStateName( annot ) );
      if( state != null ) {
        formObject = state.getFormObj();
      }
    }
    return formObject;
  }

  private static String readAppearanceStateName( PDFObject annot ) {
    try {
      PDFObject asObject = annot.getDictRef( AS );
      if( asObject == null ) {
        return null;
      }
      return asObject.getStringValue();
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
      return null;
    }
  }

  /**
   * Read the graphics command required to set the default text style
   * @return graphics command(s) or null if no command is required
   */
  public PDFPage getDefaultTextStyleCmds() {
    // Once built, the cached commands are returned. Without a string /DA, /DA is looked up again
    // on every call.
    if( daCmds != null ) {
      return daCmds;
    }
    PDFObject annot = getAnnot();
    try {
      PDFObject daObject = annot.getDictRef( "DA" );
      if( daObject != null && daObject.getType() == PDFObject.STRING ) {
        String val = daObject.getStringValue();
        // Throwaway page that only collects the commands parsed from /DA.
        daCmds = new PDFPage( null, 0 );
        Map<String, PDFObject> resourceMap = null;
        // A resource dictionary passed to the control wins over the annotation's /DR. /DR is used
        // only if it is a dictionary.
        if( resourceDict != null ) {
          resourceMap = resourceDict.getDictionary();
        } else {
          PDFObject drObject = annot.getDictRef( "DR" );
          if( drObject != null && drObject.getType() == PDFObject.DICTIONARY ) {
            resourceMap = drObject.getDictionary();
          }
        }
        PDFParser daParser = new PDFParser( daCmds, val.getBytes(), resourceMap, fontGenerationListener,
                                            annot.getOwner() );
        daParser.go( true );
      }
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
    }
    return daCmds;
  }

  private static Rectangle2D readAnnotRect( PDFObject annot ) {
    try {
      PDFObject rectObj = annot.getDictRef( "Rect" );
      // A missing or non-array /Rect gives null bounds.
      if( rectObj == null || rectObj.getType() != PDFObject.ARRAY ) {
        return null;
      }
      PDFObject[] controlRectObjs = rectObj.getArray();
      return getAnnotRect( controlRectObjs );
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
      return null;
    }
  }

  private static String readFieldName( PDFObject annot, PDFObject parent ) {
    try {
      PDFObject tObject = annot.getDictRef( "T" );
      if( tObject == null && parent != null ) {
        tObject = parent.getDictRef( "T" );
      }
      // Only a string /T is taken. Any other type gives null.
      if( tObject == null || tObject.getType() != PDFObject.STRING ) {
        return null;
      }
      return tObject.getStringValue();
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
      return null;
    }
  }

  private static String readFieldValue( PDFObject annot, PDFObject parent ) {
    try {
      PDFObject vObject = annot.getDictRef( "V" );
      if( vObject == null && parent != null ) {
        vObject = parent.getDictRef( "V" );
      }
      // Reads as null, or as neither a name nor a string. Arrays and numbers give null.
      if( vObject == null || vObject.getType() != PDFObject.NAME && vObject.getType() != PDFObject.STRING ) {
        return null;
      }
      return vObject.getStringValue();
    } catch( PDFParseException ex ) {
      PDFParser.LOGGER.error( ex );
      return null;
    }
  }

  /**
   * @param controlRectObjs control.Rect array
   * @return annot location 
   */
  private static Rectangle2D getAnnotRect( PDFObject[] controlRectObjs ) {
    // /Rect is [x1 y1 x2 y2] and becomes x, y, width and height. Example: [10 20 110 70] gives
    // (10, 20, 100, 50). Reversed corners, as in [110 70 10 20], give a width of -100 and a height
    // of -50.
    double x = 0;
    double y = 0;
    double w = 0;
    double h = 0;
    try {
      // Entries that aren't numbers leave 0. If entry 0 is missing, the width becomes x2 itself.
      // With fewer than four entries, the width or height stays 0. Entries past the fourth are
      // ignored.
      for( int i = 0; i < controlRectObjs.length; i++ ) {
        if( controlRectObjs[i] != null && controlRectObjs[i].getType() == PDFObject.NUMBER ) {
          double coordinate = controlRectObjs[i].getDoubleValue();
          switch( i ) {
            case 0:
              x = coordinate;
              break;
            case 1:
              y = coordinate;
              break;
            case 2:
              w = coordinate - x;
              break;
            case 3:
              h = coordinate - y;
              break;
          }
        }
      }
    } catch( PDFParseException ex ) {
      // The rectangle built so far is still returned.
      PDFParser.LOGGER.error( ex );
    }
    return new Rectangle2D.Double( x, y, w, h );
  }

  /**
   * Read-only view of the /F bits. Each bit is tested on its own.
   */
  public static class AnnotationFlag {

    // see tabel 165 in specification

    private static final int INVISIBLE = 0x1;

    private static final int HIDDEN = 0x2;

    private static final int PRINT = 0x4;

    private static final int NO_ZOOM = 0x8;

    private static final int NO_ROTATE = 0x10;

    private static final int NO_VIEW = 0x20;

    private static final int READ_ONLY = 0x40;

    private static final int LOCKED = 0x80;

    private static final int TOGGLE_NO_VIEW = 0x100;

    private final int flag;

    /**
     * Private, so only ControlData wraps the raw /F value.
     */
    private AnnotationFlag( int flag ) {
      this.flag = flag;
    }

    private boolean has( int mask ) {
      return ( flag & mask ) != 0;
    }

    public int getRaw() {
      return flag;
    }

    public boolean isInvisible() {
      return has( INVISIBLE );
    }

    public boolean isHidden() {
      return has( HIDDEN );
    }

    public boolean isPrint() {
      return has( PRINT );
    }

    public boolean isNoZoom() {
      return has( NO_ZOOM );
    }

    public boolean isNoRotate() {
      return has( NO_ROTATE );
    }

    public boolean isNoView() {
      return has( NO_VIEW );
    }

    public boolean isReadOnly() {
      return has( READ_ONLY );
    }

    public boolean isLocked() {
      return has( LOCKED );
    }

    public boolean isToggleNoView() {
      return has( TOGGLE_NO_VIEW );
    }

    /**
     * On screen, the annotation is hidden by any of Invisible, Hidden or NoView. ToggleNoView is
     * not taken into account.
     */
    public boolean isVisibleOnScreen() {
      return !isInvisible() && !isHidden() && !isNoView();
    }

    /**
     * Printing needs the Print bit and neither Invisible nor Hidden. NoView does not affect
     * printing.
     */
    public boolean isVisibleOnPrint() {
      return isPrint() && !isInvisible() && !isHidden();
    }

    @Override
    @Nonnull
    public String toString() {
      return "AnnotationFlag{flag=0x" + Integer.toHexString( flag ) + "}";
    }
  }

  /**
   * Holds the raw /Ff bits only. No bit is decoded here.
   */
  public static class AnnotationFieldFlag {

    private final int flag;

    private AnnotationFieldFlag( int flag ) {
      this.flag = flag;
    }

    public int getRaw() {
      return flag;
    }
  }
}
