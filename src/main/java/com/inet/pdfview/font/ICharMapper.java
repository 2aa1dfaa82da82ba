package com.inet.pdfview.font;

import javax.annotation.Nonnull;

/**
 * Interface for mapping a character code to a Unicode value and to a character name.
 */
public interface ICharMapper {

    /**
     * Must return a name, never null, for every source code.
     */
    @Nonnull
    public String getCharName(char src);

    public int getUnicodeValue(char src);

    public char getCharCode(String charName);
}
