package com.inet.pdfview.pattern;

/**
 * Marks a {@link java.awt.Paint} that paints a PDF shading whose colours are calculated per pixel from the shading's
 * data (a mesh), not taken from a list of colours.
 */
public interface ShaderPaint {
}
