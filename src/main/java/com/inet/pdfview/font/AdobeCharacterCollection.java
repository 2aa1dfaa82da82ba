package com.inet.pdfview.font;

import javax.annotation.Nullable;

/**
 * The Adobe Character Collections (ACC) that are charset that have a global identifiers.
 *
 */
public enum AdobeCharacterCollection {
    ADOBE_CNS1("Adobe-CNS1", "adobe-CNS1-UCS2.txt"),
    ADOBE_GB1("Adobe-GB1", "adobe-GB1-UCS2.txt"),
    ADOBE_JAPAN1("Adobe-Japan1", "adobe-Japan1-UCS2.txt"),
    ADOBE_KOREA1("Adobe-Korea1", "adobe-Korea1-UCS2.txt");

    private String name;
    private String resourceName;
    private boolean cidMapAlreadyCalculated;
    private PDFFontToUnicodeMap cid2Unicode;

    private AdobeCharacterCollection(String name, String resourceName) {
        this.name = name;
        this.resourceName = resourceName;
    }
    
    /**
     * This is a prefix match, so "Adobe-Japan1-6" and other names with a supplement suffix still
     * match.
     */
    public static @Nullable AdobeCharacterCollection fromName(@Nullable String name) {
        if (name != null ) {
            for( AdobeCharacterCollection acc : values() ) {
                if( name.startsWith( acc.name )) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * Get the to unicode map for the specified type.
     *
     * @return the created map or null on error
     */
    public synchronized PDFFontToUnicodeMap getToUnicodeMap() {
        // The flag is set before the call. If the call returns null or throws, the map stays null
        // for all later calls and is not built again.
        if (!cidMapAlreadyCalculated) {
            cidMapAlreadyCalculated = true;
            cid2Unicode = CidMapFactory.getToUnicodeMap(this);
        }
        return cid2Unicode;
    }

    String getResourceName() {
        return resourceName;
    }
}
