package com.inet.pdfview.action;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.error.PDFParseException;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * PDF Action holding PDF Actions like GoTo
 * 
 */
public class PDFAction
{
   
    /**
     * This set only decides the log level for unhandled types. Adding a name here does not make it
     * supported; that needs a branch in getAction.
     */
    @SuppressWarnings("nls")
    private final static Set<String> KNOWN_ACTIONS = new HashSet<String>();
    static {
        KNOWN_ACTIONS.add( "GoTo" );
        KNOWN_ACTIONS.add( "GoToR" );
        KNOWN_ACTIONS.add( "GoToE" );
        KNOWN_ACTIONS.add( "Launch" );
        KNOWN_ACTIONS.add( "Thread" );
        KNOWN_ACTIONS.add( "URI" );
        KNOWN_ACTIONS.add( "Sound" );
        KNOWN_ACTIONS.add( "Movie" );
        KNOWN_ACTIONS.add( "Hide" );
        KNOWN_ACTIONS.add( "Named" );
        KNOWN_ACTIONS.add( "SubmitForm" );
        KNOWN_ACTIONS.add( "ResetForm" );
        KNOWN_ACTIONS.add( "ImportData" );
        KNOWN_ACTIONS.add( "JavaScript" );
        KNOWN_ACTIONS.add( "SetOCGState" );
        KNOWN_ACTIONS.add( "Rendition" );
        KNOWN_ACTIONS.add( "Trans" );
        KNOWN_ACTIONS.add( "GoTo3DView" );
    }
    
    private final String type;
    
    /**
     * This stays null when the dictionary has no Next entry.
     */
    private PDFObject next;
    
    /**
     * Constructor
     * 
     * @param type the type of action to store
     */
    public PDFAction( String type )
    {
        this.type = type;
    }
    
    /**
     * Return an PDFAction for the given action PDFobject
     * 
     * @param actionObj the action PDF object
     * @param root PDF root object
     * @return action or null
     * @throws PDFParseException if action is not valid
     */
    @Nullable
    public static PDFAction getAction( PDFObject actionObj, PDFObject root ) throws PDFParseException
    {
        // A missing /S entry is logged and yields null rather than a PDFParseException.
        PDFObject typeObj = actionObj.getDictRef( "S" );
        if (typeObj == null) {
            PDFParser.LOGGER.error( "No action type in object: " + actionObj );
            return null;
        }
        
        PDFAction action;
        String type = typeObj.getStringValue();
        // Type names are matched exactly and case-sensitively.
        if( type.equals( "GoTo" ) ) {
            action = new GoToAction( actionObj, root );
        } else if( type.equals( "URI" ) ) {
            action = new UriAction( actionObj );
        } else {
            // Known but unsupported types are logged only at debug level, and unknown ones at
            // error level. Both cases return null, so callers must expect null for any type other
            // than GoTo or URI.
            if (KNOWN_ACTIONS.contains( type )) {
                // known action types that are not supported
                PDFParser.LOGGER.debug( "PDF Action type not supported: " + type );
            } else {
                PDFParser.LOGGER.error( "Unknown PDF action type: " + type );
            }
            return null;
        }
        
        // Next is kept as the raw object and is not parsed into a PDFAction here, so any chained
        // actions stay unresolved.
        PDFObject nextObj = actionObj.getDictRef( "Next" );
        if (nextObj != null) {
            action.setNext( nextObj );
        }
        
        return action;
    }

    /**
     * Get the type of this action common values are GoTo or URI
     * @return the action type
     */
    public String getType()
    {
        return this.type;
    }

    /**
     * The next action or sequence of actions that shall be performed after the action represented by this dictionary
     * @return the next action PDF object
     */
    public PDFObject getNext()
    {
        return next;
    }

    /**
     * The next action or sequence of actions that shall be performed after the action represented by this dictionary
     * @param next PDF object representing the next action
     */
    public void setNext( PDFObject next)
    {
        this.next = next;
    }

    
}
