package com.inet.pdfview.command;

import com.inet.pdfview.PDFGroup;
import com.inet.pdfview.PDFRenderer;

/**
 * used in the command pattern: Saves the current drawing state (all drawing variables) and save the current state, which is a push-command,
 * on the clipDepth stack. Such a PDFPushPDFForm should have a corresponding PDFPopPDFForm at the same level.
 */
public class PDFPushFormCmd extends PDFCmd {

    private final PDFGroup group;

    /**
     * Creates a new {@code PDFPushFormCmd}.
     * 
     * @param group the {@code PDFGroup}
     */
    public PDFPushFormCmd( PDFGroup group )
    {
        // Stored as given, with no null check, and handed to the renderer on every execute.
        this.group = group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( PDFRenderer renderer )
    {
        // Pair with a PDFPopFormCmd at the same depth.
        renderer.pushForm( group );
    }
}
