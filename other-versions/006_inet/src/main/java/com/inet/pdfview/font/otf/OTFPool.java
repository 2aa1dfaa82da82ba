package com.inet.pdfview.font.otf;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.FileBuffer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class OTFPool
{
    /**
     * The first argument is the directory being listed, not the entry. Names ending in ".otf" are
     * accepted in any case.
     */
    private static final FilenameFilter OTF_FILTER = (File file, String name) -> {
        return file.isDirectory() && name.toLowerCase().endsWith(".otf");
    };

    /**
     * sfnt version tag that starts OpenType files with CFF outlines.
     */
    public final static byte[] OTF_LABEL = new byte[] { 'O', 'T', 'T', 'O' };

    /**
     * Static, so shared by every pool. A name present in several files maps to the last one
     * scanned.
     */
    private final static Map<String, OTFInfo> fontInfos = new HashMap<String, OTFInfo>();

    /**
     * Initialize the font pool
     * 
     * @param fontDirs the directories where the Open Type are located
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Caller must check it")
    public synchronized void init(String[] fontDirs)
    {
        for (String fontDir : fontDirs)
        {
            if (fontDir == null || fontDir.isEmpty())
            {
                continue;
            }

            if (!fontDir.endsWith("/") && !fontDir.endsWith("\\"))
            {
                // The separator lets fontDir plus the listed name form the file path.
                fontDir = fontDir + "/";
            }

            File fontdir = new File(fontDir);
            // list returns null when the path is not a readable directory; such entries are
            // skipped.
            String[] fontFilePaths = fontdir.list(OTF_FILTER);

            if (fontFilePaths == null)
            {
                continue;
            }

            for (String fontPath : fontFilePaths)
            {
                FileBuffer fb = null;
                fontPath = fontDir + fontPath;
                try
                {
                    fb = new FileBuffer(new File(fontPath));
                    // Reads only the header and table directory; the AWT font is created later, on
                    // demand.
                    OTFInfo fontInfo = readFontInfo(fb, fontPath);
                    if (fontInfo == null)
                    {
                        continue;
                    }
                    List<String> fontNames = fontInfo.getFontNames(fb);
                    for (String fontName : fontNames)
                    {
                        if (fontName != null)
                        {
                            fontInfos.put(fontName, fontInfo);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A bad file is logged and does not stop the scan of the others.
                    PDFParser.LOGGER.error(ex);
                }
                finally
                {
                    if (fb != null)
                    {
                        try
                        {
                            // The buffer is closed even on failure. The file is opened again by
                            // path when its AWT font is created.
                            fb.close();
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * read the font informations needed for the rendering for a Open Type font
     * file
     * 
     * @param fb the FileBuffer
     * @param fontPath the path of the font file
     * @return the OTFInfo
     * @throws IOException in case of a read error
     */
    @Nullable
    private OTFInfo readFontInfo(FileBuffer fb,String  fontPath) throws IOException
    {
        byte[] label = new byte[4];
        fb.get(label);

        if( !Arrays.equals(label, OTF_LABEL))
        {
            if(PDFParser.LOGGER.isDebug()){
                PDFParser.LOGGER.debug("Invalid signature of Open Type font: "+new String(label));
            }
            return null;
        }

        OTFInfo fontInfo = new OTFInfo(fontPath);
        // numTables follows the 4-byte tag. The 6 skipped bytes are searchRange, entrySelector and
        // rangeShift, so table records start at byte 12.
        fontInfo.setNumberTables(fb.getShort());
        fb.position(fb.position() + 6);     // not needed data

        fontInfo.readTableRecords(fb);

        // Files without a CFF table are left out of the pool.
        if (!fontInfo.isType1CFont())
        {
            return null;
        }
        return fontInfo;

    }

    /**
     * Get the font info for a specific font name
     *
     * @param fontName the name of the font
     * 
     * @return the font info
     */
    @Nonnull
    public final synchronized OTFInfo getFontInfo(String fontName)
    {
        // Null when no scanned file declared this name.
        return fontInfos.get(fontName);
    }

}
