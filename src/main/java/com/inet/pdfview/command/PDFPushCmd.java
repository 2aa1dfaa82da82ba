package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

/**
 * Save the current drawing state (all drawing variables) and save the current state, which is a push-command,
 * on the clipDepth stack. Such a PDFPushPDFForm should have a corresponding PDFPopPDFForm at the same level.
 * 
 */
public class PDFPushCmd extends PDFCmd {

    @Override
    public void execute( PDFRenderer renderer )
    {
        // Every push needs a matching PDFPopCmd later at the same level.
        renderer.push();
    }
}
