package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

/**
 * Command for restoring the last xObject-Form. This command must be in the target in the same depth as the
 * corresponding PDFPushPDFForm.
 *
 * 
 * @see PDFPushFormCmd
 */
public class PDFPopFormCmd extends PDFCmd {

    @Override
    public void execute( PDFRenderer renderer )
    {
        // Must run at the same nesting depth as its PDFPushFormCmd.
        renderer.popForm();
    }
    
}
