package com.inet.report.encode.pdf;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Does the report server's part for the PDF decoder plug-in: loads the plug-in, takes the registered decoder whose
 * magic matches the input file, and draws every page into {@code page-N.png} at 96 dpi.
 * <p>
 * Usage: {@code java -jar target/pdfview-1.0-SNAPSHOT.jar in.pdf outdir}
 */
public class PDFDecoderExample {

    /**
     * Renders the pages of a file.
     *
     * @param args the input file and the output folder
     * @throws IOException if a file can't be read or written
     */
    public static void main( String[] args ) throws IOException {
        // The exit code is 2 for wrong arguments and 1 when no decoder accepts the data.
        if( args.length != 2 ) {
            System.err.println( "Usage: PDFDecoderExample in.pdf outdir" );
            System.exit( 2 );
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        PDFDecoderPlugin plugin = new PDFDecoderPlugin();
        // The plug-in is initialised, then registers its extensions with the manager, so the
        // factory lookup below can find it.
        plugin.init( spm );
        plugin.registerExtension( spm );

        byte[] data = Files.readAllBytes( new File( args[0] ).toPath() );
        // The decoder is chosen by file content through matches, not by file name. The first match
        // wins.
        DecoderFactory factory = spm.get( DecoderFactory.class ).stream().filter( f -> f.matches( data ) ).findFirst().orElse( null );
        if( factory == null ) {
            System.err.println( "No decoder matches " + args[0] );
            System.exit( 1 );
        }
        Decoder2 decoder = factory.createDecoder( data, 0, data.length );
        File outDir = new File( args[1] );
        outDir.mkdirs();
        int pageNumber = 0;
        // The size is read before each draw. Reading it opens the current page, and draw clears it
        // afterwards, so every page gets its own image size.
        do {
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            // BufferedImage rejects sizes below 1, for example the -1 returned when no page is
            // left.
            BufferedImage image = new BufferedImage( Math.max( 1, (int)UnitUtils.twipsToPixels( width ) ),
                                                     Math.max( 1, (int)UnitUtils.twipsToPixels( height ) ), BufferedImage.TYPE_INT_RGB );
            Graphics2D g = image.createGraphics();
            // A TYPE_INT_RGB image starts black, so white paper is painted first.
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
            decoder.draw( g, new PictureProperties( width, height ), 0, 0 );
            g.dispose();
            // Output pages are numbered from 1.
            File file = new File( outDir, "page-" + ++pageNumber + ".png" );
            ImageIO.write( image, "png", file );
            // Twips divided by 20 give points. For example, 11900 becomes 595.0 pt.
            System.out.println( file + ": " + width / 20.0 + " x " + height / 20.0 + " pt" );
        } while( !decoder.isFinished() );
    }
}
