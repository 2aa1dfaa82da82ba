/*
 * Replays a fixed sequence of structure-element end and start notifications to the renderer's
 * parser listener while content is rendered. The sequence is given directly or built from two node
 * paths, and in that case all end events for endPath come first, in list order, followed by start
 * events for startPath. This way the elements being left are reported closed before the new ones
 * are reported opened. Executing does nothing when the renderer has no listener.
 */
package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.structure.StructureTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class PDFSwitchStructureElement extends PDFCmd
{

    @Nonnull
    private List<@Nonnull StructureEvent> events;

    public PDFSwitchStructureElement( @Nonnull List<@Nonnull StructureTreeNode> endPath,
                                      @Nonnull List<@Nonnull StructureTreeNode> startPath)
    {
        // The path order is kept exactly as given, so callers must order endPath the way the
        // closing notifications should arrive.
        this( createEvents( endPath, startPath ) );
    }

    public PDFSwitchStructureElement( @Nonnull List<@Nonnull StructureEvent> events)
    {
        // The list is kept as passed and is walked on every execute, so the same events are sent
        // again each time this command runs.
        this.events = events;
    }

    @Override
    public void execute( PDFRenderer state )
    {
        ParserListener listener = state.getParserListener();
        // Without a listener there is no one to tell about structure changes, so the events are
        // skipped rather than buffered.
        if( listener == null )
        {
            return;
        }

        for (StructureEvent event : events)
        {
            if (event.start)
            {
                listener.startStructureElement( event.node.getContext() );
            }
            else
            {
                listener.endStructureElement(event.node.getContext());
            }
        }
    }

    private static @Nonnull List<@Nonnull StructureEvent> createEvents( @Nonnull List<@Nonnull StructureTreeNode> endPath,
                                                                        @Nonnull List<@Nonnull StructureTreeNode> startPath)
    {
        // The capacity is the sum of both path lengths, since exactly one event is added per node.
        List<@Nonnull StructureEvent> events = new ArrayList<>(endPath.size()+startPath.size());

        for(StructureTreeNode node : endPath)
        {
            events.add(StructureEvent.end( node ));
        }
        for(StructureTreeNode node : startPath)
        {
            events.add(StructureEvent.start( node ));
        }
        return events;
    }

    /**
     * One immutable notification: a node plus whether it opens or closes; instances come only from
     * the start and end factories.
     */
    public static class StructureEvent
    {
        @Nonnull
        private final StructureTreeNode node;
        private final boolean start;

        private StructureEvent( @Nonnull StructureTreeNode node, boolean start )
        {
            this.node = node;
            this.start = start;
        }

        public static @Nonnull StructureEvent start( @Nonnull StructureTreeNode node)
        {
            return new StructureEvent(node, true);
        }

        public static @Nonnull StructureEvent end( @Nonnull StructureTreeNode node)
        {
            return new StructureEvent(node, false);
        }
    }
}
