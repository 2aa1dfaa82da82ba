package com.inet.pdfview;

import com.inet.pdfview.action.PDFAction;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The node for outlines
 */
public class OutlineNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * The title of the Node
     */
    private String title;

    /**
     * The constructor
     * 
     * @param title the name of the node
     */
    public OutlineNode( String title ) {
        this.title = title;
    }

    /**
     * The action which is in this node or null if no action
     * 
     * @return the action
     */
    public PDFAction getAction() {
        // The cast fails with a ClassCastException if the user object was set to anything but a
        // PDFAction; a node without an action returns null.
        return (PDFAction)getUserObject();
    }

    /**
     * Set action for this node
     * 
     * @param action the action
     */
    public void setAction( PDFAction action ) {
        setUserObject( action );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The tree shows this text as the node label, so the title is shown instead of the
        // action's text.
        return title;
    }

}
