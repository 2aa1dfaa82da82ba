/*
 * Opens a PDF either from a file on disk or from a random-access source, by wrapping it in a
 * buffer and building a PDFFile from that buffer, a display name and an optional user password. An
 * IOException raised while doing so is rethrown as a PDFParseException.
 */
package com.inet.pdfview;

import com.inet.pdfview.data.FileBuffer;
import com.inet.pdfview.data.RandomAccessBuffer;
import com.inet.pdfview.error.PDFParseException;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;

/**
 * The class is the main entry point for parsing a PDFFile.
 */
public class PDFMainParser {

    public static PDFFile parseFile( File file, boolean createPageImages, boolean showPageImages ) throws PDFParseException {
        // Passes a null user password to the overload below.
        return parseFile( file, createPageImages, showPageImages, null );
    }

    public static PDFFile parseFile( File file, boolean createPageImages, boolean showPageImages, String userPassword ) throws PDFParseException {
        try {
            // Only the file's name, not its path, is given to the PDFFile as its name.
            return new PDFFile( new FileBuffer( file ), file.getName(), userPassword );
        } catch( IOException ex ) {
            throw PDFParseException.create( ex );
        }
    }

    public static PDFFile parseFile( RandomAccessRead source, String filename, boolean createPageImages, boolean showPageImages, String userPassword ) throws PDFParseException {
        try {
            // The caller supplies the name here, since a plain source has none of its own.
            return new PDFFile( new RandomAccessBuffer( source ), filename, userPassword );
        } catch( IOException ex ) {
            throw PDFParseException.create( ex );
        }
    }

}
