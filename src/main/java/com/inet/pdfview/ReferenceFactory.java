package com.inet.pdfview;

import java.lang.ref.SoftReference;

/**
 * Creates the references through which the cross reference table caches the objects it has read. The references are
 * soft, so that the garbage collector can drop objects of large files; they are read again when needed.
 */
class ReferenceFactory {

    /**
     * Creates a reference to an object.
     *
     * @param obj the object, can be null
     * @return a {@link java.lang.ref.Reference} to the object
     */
    static Object createReference( PDFObject obj ) {
        // Callers must check get() for null, because a soft reference can be cleared whenever
        // memory runs short.
        return new SoftReference<>( obj );
    }
}
