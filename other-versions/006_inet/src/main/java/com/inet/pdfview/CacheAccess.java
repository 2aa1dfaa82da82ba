package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.font.FontGenerationListener;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;

/**
 * 
 * This interface is implemented by a version of the pdf reader that support caching.
 *
 */
public interface CacheAccess extends FontGenerationListener {
    
    Object putImage( SerializableImage image );
    
    SerializableImage getImage( Object cacheIdentifier );
    
    Font deriveFont( Font font, HashMap<TextAttribute, Object> attribs );

}
