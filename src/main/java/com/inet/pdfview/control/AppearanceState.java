package com.inet.pdfview.control;

import com.inet.pdfview.PDFObject;

/**
 * One appearance of an annotation: the form XObject drawn for one appearance state.
 */
public class AppearanceState {

    private final StateSelector selector;

    private final PDFObject     formObj;

    /**
     * Creates a state.
     *
     * @param stateName the name of the state, null if the appearance has only one
     * @param formObj the form XObject of the state
     */
    AppearanceState( String stateName, PDFObject formObj ) {
        // Only a single-stream appearance passes a null name here. Dictionary keys always give a
        // name.
        this.selector = new StateSelector( stateName );
        this.formObj = formObj;
    }

    /**
     * Returns what selects this state.
     *
     * @return the selector
     */
    public StateSelector getStateSelector() {
        return selector;
    }

    /**
     * Returns the form XObject that draws this state.
     *
     * @return the appearance stream
     */
    public PDFObject getFormObj() {
        return formObj;
    }

    /**
     * The annotation state (the /AS value) that selects an appearance state.
     */
    public static class StateSelector {

        private final String stateName;

        /**
         * Private, so only AppearanceState creates selectors, one per state.
         */
        private StateSelector( String stateName ) {
            this.stateName = stateName;
        }

        /**
         * Returns the name of the state.
         *
         * @return the name, null if the appearance has only one state
         */
        public String getStateName() {
            return stateName;
        }
    }
}
