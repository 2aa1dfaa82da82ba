/*
 * Renderer command that, on execution, reports a switch between structure elements to the parser
 * listener: it first closes every node in the end path, then opens every node in the start path,
 * each in list order.
 */
package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.structure.StructureTreeNode;

import java.util.List;

import javax.annotation.Nonnull;

public class PDFSwitchStructureElement extends PDFCmd {

    /**
     * Nodes whose elements are ended, in list order.
     */
    @Nonnull
    private List<StructureTreeNode> endPath;

    /**
     * Nodes whose elements are started after all ends, in list order.
     */
    @Nonnull
    private List<StructureTreeNode> startPath;

    @Nonnull
    private StructureTreeNode node;

    public PDFSwitchStructureElement( @Nonnull StructureTreeNode node, @Nonnull List<StructureTreeNode> endPath,
            @Nonnull List<StructureTreeNode> startPath )
    {
        this.node = node;
        this.endPath = endPath;
        this.startPath = startPath;
    }

    @Override
    public void execute( PDFRenderer state )
    {
        ParserListener listener = state.getParserListener();
        // Without a listener the command does nothing.
        if( listener == null )
        {
            return;
        }
        if( endPath.size() > 0 )
        {
            endPath.forEach( n -> listener.endStructureElement( n.getType() ) );
        }
        if( startPath.size() > 0 )
        {
            // Each started element carries its node's type, language, alt text and actual text.
            startPath.forEach(
                    n -> listener.startStructureElement( n.getType(), n.getLanguage(), n.getAlt(), n.getActualText() ) );
        }
    }

}
