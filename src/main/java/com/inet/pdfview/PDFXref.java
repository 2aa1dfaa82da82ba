package com.inet.pdfview;

/**
 * An indirect reference to a PDF object: its object number and generation. Usable as a map key.
 */
public class PDFXref {

    /**
     * Object number of the reference.
     */
    private final int id;

    private final int generation;

    /**
     * Creates a reference.
     *
     * @param id the object number
     * @param generation the generation number
     */
    public PDFXref( int id, int generation ) {
        this.id = id;
        this.generation = generation;
    }

    /**
     * Returns the object number.
     *
     * @return the object number
     */
    public int getID() {
        return id;
    }

    /**
     * Returns the generation number.
     *
     * @return the generation number
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Both numbers must match: the same object number with another generation is a different
        // object.
        return obj instanceof PDFXref other && other.id == id && other.generation == generation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which compares exactly these two fields; for example 12 0 R
        // hashes to 12 * 31 + 0 = 372.
        return id * 31 + generation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Written in PDF indirect reference syntax, for example "12 0 R".
        return id + " " + generation + " R";
    }
}
