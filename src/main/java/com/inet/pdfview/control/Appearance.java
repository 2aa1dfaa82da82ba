package com.inet.pdfview.control;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One appearance of an annotation's /AP dictionary (/N normal, /R rollover or /D down): a single form XObject, or a
 * dictionary of states that the annotation's /AS selects.
 */
public class Appearance {

    private final List<AppearanceState> states = new ArrayList<>();

    /**
     * Reads an appearance.
     *
     * @param type the kind of appearance: N, R or D
     * @param appearance the value of the /AP entry: a stream or a dictionary of state names to streams
     * @throws PDFParseException if the appearance can't be read
     */
    public Appearance( char type, PDFObject appearance ) throws PDFParseException {
        // A single stream gets a state with a null name, which getState returns for any /AS value.
        if( appearance.getType() == PDFObject.STREAM ) {
            states.add( new AppearanceState( null, appearance ) );
        } else {
            for( Map.Entry<String, PDFObject> state : appearance.getDictionary().entrySet() ) {
                // Values may be references. Entries that don't resolve to a stream are skipped, so
                // states can hold fewer entries than the dictionary.
                PDFObject form = state.getValue().dereference();
                if( form.getType() == PDFObject.STREAM ) {
                    states.add( new AppearanceState( state.getKey(), form ) );
                }
            }
        }
    }

    /**
     * Returns the states.
     *
     * @return the states, one without name if the appearance is a single stream
     */
    public List<AppearanceState> getStates() {
        return states;
    }

    /**
     * Returns the state that an annotation state selects.
     *
     * @param stateName the /AS value of the annotation, can be null
     * @return the state of that name; the only state of a single stream whatever the name; null if there is none
     */
    public AppearanceState getState( String stateName ) {
        // The first match wins. An unnamed state matches any name. A null stateName matches only
        // an unnamed state.
        for( AppearanceState state : states ) {
            String name = state.getStateSelector().getStateName();
            if( name == null || name.equals( stateName ) ) {
                return state;
            }
        }
        return null;
    }
}
