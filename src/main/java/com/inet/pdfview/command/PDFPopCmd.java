package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

/**
 * Command for restoring the last pushed graphics state.
 */
public class PDFPopCmd extends PDFCmd {

    @Override
    public void execute( PDFRenderer renderer )
    {
        // Restores the state saved by the matching earlier PDFPushCmd.
        renderer.pop();
    }
    
}
