/*
 * Tells the renderer's parser listener that untagged content begins or ends, as chosen by the flag
 * given at construction, and does nothing when there is no listener.
 */
package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.ParserListener;

public class PDFUntaggedContentCommand extends PDFCmd
{

    private final boolean start;

    public PDFUntaggedContentCommand( boolean start)
    {
        this.start = start;
    }

    @Override
    public void execute( PDFRenderer state )
    {
        ParserListener listener = state.getParserListener();
        if( listener == null )
        {
            return;
        }

        if (start)
        {
            listener.startUntaggedContent();
        }
        else
        {
            listener.endUntaggedContent();
        }
    }
}
