package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

/**
 * A PDFCmd is a stored command inside the PDFRenderer toolbox. It holds a single
 * command to carry out when rendering to the targer output.
 */
public abstract class PDFCmd {

    /**
     * Defaults to false, so a drawable is created unless setSkip(true) is called.
     */
    private boolean skipCreateDrawable;

    /**
     * Commands start visible until setIsVisible(false) is called.
     */
    private boolean isVisible = true;

    /**
     * A PDFCmd is always initalized with the command-specific information.
     * @param renderer PDF renderer
     */
    public abstract void execute(PDFRenderer renderer);

    /**
     * Create a string representation of the object
     * @return string of the object
     */
    @Override
    public String toString() {
        // Strips a leading "PDF" and a trailing "Cmd", e.g. PDFFillCmd gives Fill. Each affix is
        // removed only once, and subclasses may override this.
        String name = getClass().getSimpleName();
        if (name.startsWith("PDF")) {
            name = name.substring(3);
        }
        if (name.endsWith("Cmd")) {
            name = name.substring(0, name.length() - 3);
        }
        return name;
    }

    /**
     * Flag the element if the creation of the drawable should be skipped.
     * 
     * @param skip true if the creation of the drawable should be skipped.
     */
    public void setSkip(boolean skip) {
        this.skipCreateDrawable = skip;
    }

    /**
     * Indicate if the creation of the drawable should be skipped.
     * 
     * @return true if the creation of the drawable should be skipped.
     */
    public boolean isSkip() {
        return skipCreateDrawable;
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
    
    public boolean isVisible() {
        return isVisible;
    }

}
