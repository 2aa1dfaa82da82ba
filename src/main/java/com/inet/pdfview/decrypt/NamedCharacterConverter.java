/*
 * Replaces character references in a string with the characters they stand for, either numeric
 * ones such as "&#163;" or "&#xA3;" or named ones looked up in a fixed table. The static
 * initializer fills NAMED_CHARS once through addNamedChar, and convert only reads it afterwards.
 * convert walks the text from one '&' to the next ';', copies the plain text between references,
 * decodes each reference it understands and copies every other sequence unchanged.
 */
package com.inet.pdfview.decrypt;

import java.util.HashMap;
import java.util.Map;

/**
 * converts a Unicode escape string like "&#163;" or "&pound;" to its correct
 * character representation.
 */
public class NamedCharacterConverter {
    
    /**
     * Maps a reference name, without '&' and ';', to its character. Lookups are case-sensitive, so
     * "Auml" and "auml" are separate entries. Every value added below is under 0x10000 and fits in
     * one char.
     */
    private static final Map<String, Character> NAMED_CHARS = new HashMap<>();
    static {
        addNamedChar("quot", 0x22);
        addNamedChar("amp", 0x26);
        addNamedChar("lt", 0x3c);
        addNamedChar("gt", 0x3e);
        addNamedChar("nbsp", 0xa0);
        addNamedChar("iexcl", 0xa1);
        addNamedChar("cent", 0xa2);
        addNamedChar("pound", 0xa3);
        addNamedChar("curren", 0xa4);
        addNamedChar("yen", 0xa5);
        addNamedChar("brvbar", 0xa6);
        addNamedChar("sect", 0xa7);
        addNamedChar("uml", 0xa8);
        addNamedChar("copy", 0xa9);
        addNamedChar("ordf", 0xaa);
        addNamedChar("laquo", 0xab);
        addNamedChar("not", 0xac);
        addNamedChar("shy", 0xad);
        addNamedChar("reg", 0xae);
        addNamedChar("macr", 0xaf);
        addNamedChar("deg", 0xb0);
        addNamedChar("plusmn", 0xb1);
        addNamedChar("sup2", 0xb2);
        addNamedChar("sup3", 0xb3);
        addNamedChar("acute", 0xb4);
        addNamedChar("micro", 0xb5);
        addNamedChar("para", 0xb6);
        addNamedChar("middot", 0xb7);
        addNamedChar("cedil", 0xb8);
        addNamedChar("sup1", 0xb9);
        addNamedChar("ordm", 0xba);
        addNamedChar("raquo", 0xbb);
        addNamedChar("frac14", 0xbc);
        addNamedChar("frac12", 0xbd);
        addNamedChar("frac34", 0xbe);
        addNamedChar("iquest", 0xbf);
        addNamedChar("Agrave", 0xc0);
        addNamedChar("Aacute", 0xc1);
        addNamedChar("Acirc", 0xc2);
        addNamedChar("Atilde", 0xc3);
        addNamedChar("Auml", 0xc4);
        addNamedChar("Aring", 0xc5);
        addNamedChar("AElig", 0xc6);
        addNamedChar("Ccedil", 0xc7);
        addNamedChar("Egrave", 0xc8);
        addNamedChar("Eacute", 0xc9);
        addNamedChar("Ecirc", 0xca);
        addNamedChar("Euml", 0xcb);
        addNamedChar("Igrave", 0xcc);
        addNamedChar("Iacute", 0xcd);
        addNamedChar("Icirc", 0xce);
        addNamedChar("Iuml", 0xcf);
        addNamedChar("ETH", 0xd0);
        addNamedChar("Ntilde", 0xd1);
        addNamedChar("Ograve", 0xd2);
        addNamedChar("Oacute", 0xd3);
        addNamedChar("Ocirc", 0xd4);
        addNamedChar("Otilde", 0xd5);
        addNamedChar("Ouml", 0xd6);
        addNamedChar("times", 0xd7);
        addNamedChar("Oslash", 0xd8);
        addNamedChar("Ugrave", 0xd9);
        addNamedChar("Uacute", 0xda);
        addNamedChar("Ucirc", 0xdb);
        addNamedChar("Uuml", 0xdc);
        addNamedChar("Yacute", 0xdd);
        addNamedChar("THORN", 0xde);
        addNamedChar("szlig", 0xdf);
        addNamedChar("agrave", 0xe0);
        addNamedChar("aacute", 0xe1);
        addNamedChar("acirc", 0xe2);
        addNamedChar("atilde", 0xe3);
        addNamedChar("auml", 0xe4);
        addNamedChar("aring", 0xe5);
        addNamedChar("aelig", 0xe6);
        addNamedChar("ccedil", 0xe7);
        addNamedChar("egrave", 0xe8);
        addNamedChar("eacute", 0xe9);
        addNamedChar("ecirc", 0xea);
        addNamedChar("euml", 0xeb);
        addNamedChar("igrave", 0xec);
        addNamedChar("iacute", 0xed);
        addNamedChar("icirc", 0xee);
        addNamedChar("iuml", 0xef);
        addNamedChar("eth", 0xf0);
        addNamedChar("ntilde", 0xf1);
        addNamedChar("ograve", 0xf2);
        addNamedChar("oacute", 0xf3);
        addNamedChar("ocirc", 0xf4);
        addNamedChar("otilde", 0xf5);
        addNamedChar("ouml", 0xf6);
        addNamedChar("divide", 0xf7);
        addNamedChar("oslash", 0xf8);
        addNamedChar("ugrave", 0xf9);
        addNamedChar("uacute", 0xfa);
        addNamedChar("ucirc", 0xfb);
        addNamedChar("uuml", 0xfc);
        addNamedChar("yacute", 0xfd);
        addNamedChar("thorn", 0xfe);
        addNamedChar("yuml", 0xff);
        addNamedChar("OElig", 0x152);
        addNamedChar("oelig", 0x153);
        addNamedChar("Scaron", 0x160);
        addNamedChar("scaron", 0x161);
        addNamedChar("Yuml", 0x178);
        addNamedChar("fnof", 0x192);
        addNamedChar("Alpha", 0x391);
        addNamedChar("alpha", 0x3b1);
        addNamedChar("Beta", 0x392);
        addNamedChar("beta", 0x3b2);
        addNamedChar("Gamma", 0x393);
        addNamedChar("gamma", 0x3b3);
        addNamedChar("Delta", 0x394);
        addNamedChar("delta", 0x3b4);
        addNamedChar("Epsilon", 0x395);
        addNamedChar("epsilon", 0x3b5);
        addNamedChar("Zeta", 0x396);
        addNamedChar("zeta", 0x3b6);
        addNamedChar("Eta", 0x397);
        addNamedChar("eta", 0x3b7);
        addNamedChar("Theta", 0x398);
        addNamedChar("theta", 0x3b8);
        addNamedChar("Iota", 0x399);
        addNamedChar("iota", 0x3b9);
        addNamedChar("Kappa", 0x39a);
        addNamedChar("kappa", 0x3ba);
        addNamedChar("Lambda", 0x39b);
        addNamedChar("lambda", 0x3bb);
        addNamedChar("Mu", 0x39c);
        addNamedChar("mu", 0x3bc);
        addNamedChar("Nu", 0x39d);
        addNamedChar("nu", 0x3bd);
        addNamedChar("Xi", 0x39e);
        addNamedChar("xi", 0x3be);
        addNamedChar("Omicron", 0x39f);
        addNamedChar("omicron", 0x3bf);
        addNamedChar("Pi", 0x3a0);
        addNamedChar("pi", 0x3c0);
        addNamedChar("Rho", 0x3a1);
        addNamedChar("rho", 0x3c1);
        addNamedChar("Sigma", 0x3a3);
        addNamedChar("sigmaf", 0x3c2);
        addNamedChar("sigma", 0x3c3);
        addNamedChar("Tau", 0x3a4);
        addNamedChar("tau", 0x3c4);
        addNamedChar("Upsilon", 0x3a5);
        addNamedChar("upsilon", 0x3c5);
        addNamedChar("Phi", 0x3a6);
        addNamedChar("phi", 0x3c6);
        addNamedChar("Chi", 0x3a7);
        addNamedChar("chi", 0x3c7);
        addNamedChar("Psi", 0x3a8);
        addNamedChar("psi", 0x3c8);
        addNamedChar("Omega", 0x3a9);
        addNamedChar("omega", 0x3c9);
        addNamedChar("thetasym", 0x3d1);
        addNamedChar("upsih", 0x3d2);
        addNamedChar("piv", 0x3d6);
        addNamedChar("forall", 0x2200);
        addNamedChar("part", 0x2202);
        addNamedChar("exist", 0x2203);
        addNamedChar("empty", 0x2205);
        addNamedChar("nabla", 0x2207);
        addNamedChar("isin", 0x2208);
        addNamedChar("notin", 0x2209);
        addNamedChar("ni", 0x220b);
        addNamedChar("prod", 0x220f);
        addNamedChar("sum", 0x2211);
        addNamedChar("minus", 0x2212);
        addNamedChar("lowast", 0x2217);
        addNamedChar("radic", 0x221a);
        addNamedChar("prop", 0x221d);
        addNamedChar("infin", 0x221e);
        addNamedChar("ang", 0x2220);
        addNamedChar("and", 0x2227);
        addNamedChar("or", 0x2228);
        addNamedChar("cap", 0x2229);
        addNamedChar("cup", 0x222a);
        addNamedChar("int", 0x222b);
        addNamedChar("there4", 0x2234);
        addNamedChar("sim", 0x223c);
        addNamedChar("cong", 0x2245);
        addNamedChar("asymp", 0x2248);
        addNamedChar("ne", 0x2260);
        addNamedChar("equiv", 0x2261);
        addNamedChar("le", 0x2264);
        addNamedChar("ge", 0x2265);
        addNamedChar("sub", 0x2282);
        addNamedChar("sup", 0x2283);
        addNamedChar("nsub", 0x2284);
        addNamedChar("sube", 0x2286);
        addNamedChar("supe", 0x2287);
        addNamedChar("oplus", 0x2295);
        addNamedChar("otimes", 0x2297);
        addNamedChar("perp", 0x22a5);
        addNamedChar("sdot", 0x22c5);
        addNamedChar("loz", 0x25ca);
        addNamedChar("lceil", 0x2308);
        addNamedChar("rceil", 0x2309);
        addNamedChar("lfloor", 0x230a);
        addNamedChar("rfloor", 0x230b);
        addNamedChar("lang", 0x2329);
        addNamedChar("rang", 0x232a);
        addNamedChar("larr", 0x2190);
        addNamedChar("uarr", 0x2191);
        addNamedChar("rarr", 0x2192);
        addNamedChar("darr", 0x2193);
        addNamedChar("harr", 0x2194);
        addNamedChar("crarr", 0x21b5);
        addNamedChar("lArr", 0x21d0);
        addNamedChar("uArr", 0x21d1);
        addNamedChar("rArr", 0x21d2);
        addNamedChar("dArr", 0x21d3);
        addNamedChar("hArr", 0x21d4);
        addNamedChar("bull", 0x2022);
        addNamedChar("hellip", 0x2026);
        addNamedChar("prime", 0x2032);
        addNamedChar("oline", 0x203e);
        addNamedChar("frasl", 0x2044);
        addNamedChar("weierp", 0x2118);
        addNamedChar("image", 0x2111);
        addNamedChar("real", 0x211c);
        addNamedChar("trade", 0x2122);
        addNamedChar("euro", 0x20ac);
        addNamedChar("alefsym", 0x2135);
        addNamedChar("spades", 0x2660);
        addNamedChar("clubs", 0x2663);
        addNamedChar("hearts", 0x2665);
        addNamedChar("diams", 0x2666);
        addNamedChar("ensp", 0x2002);
        addNamedChar("emsp", 0x2003);
        addNamedChar("thinsp", 0x2009);
        addNamedChar("zwnj", 0x200c);
        addNamedChar("zwj", 0x200d);
        addNamedChar("lrm", 0x200e);
        addNamedChar("rlm", 0x200f);
        addNamedChar("ndash", 0x2013);
        addNamedChar("mdash", 0x2014);
        addNamedChar("lsquo", 0x2018);
        addNamedChar("rsquo", 0x2019);
        addNamedChar("sbquo", 0x201a);
        addNamedChar("ldquo", 0x201c);
        addNamedChar("rdquo", 0x201d);
        addNamedChar("bdquo", 0x201e);
        addNamedChar("dagger", 0x2020);
        addNamedChar("Dagger", 0x2021);
        addNamedChar("permil", 0x2030);
        addNamedChar("lsaquo", 0x2039);
        addNamedChar("rsaquo", 0x203a);
        addNamedChar("circ", 0x02c6);
        addNamedChar("tilde", 0x02dc);

    }
    
    /**
     * Casting to char keeps only the low 16 bits, so a code point above 0xffff would be stored
     * wrongly; every call above stays below that.
     */
    private static void addNamedChar(String name, int chr) {
        NAMED_CHARS.put(name, (char) chr);
    }
    
    /**
     * Convert the code to the correct Unicode characters.
     * 
     * @param text the text with numeric or named character references, can be null
     * @return the converted text, or the given text if there is nothing to convert
     */
    public static String convert(String text) {
        // Null and empty input are returned as they are, so callers may pass null.
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Without any '&' there can be no reference, and the same String instance is returned
        // without building a copy.
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }
        // If no ';' follows the first '&', nothing can be decoded; for example "a & b" is returned
        // unchanged here.
        int pos = text.lastIndexOf(';');
        if (pos < amp) {
            return text;
        }
        // From here on, pos marks the start of text not yet copied; amp is the current '&'.
        pos = 0;
        StringBuilder result = new StringBuilder();
        while (amp >= 0) {
            // Copies the plain text between the previous reference and this '&'.
            result.append(text, pos, amp);
            // pos now holds the ';' that closes the candidate reference. It is never smaller than
            // amp, because the search starts at amp.
            pos = text.indexOf(';', amp);
            if (pos < 0) {
                // no further terminator, the rest is copied unchanged
                pos = amp;
                break;
            }
            // a bare '&' before the reference is copied unchanged
            int last = text.lastIndexOf('&', pos);
            // last is at least amp, because text[amp] is '&'. In "A & B &lt;", amp is 2, pos is 9
            // and last is 6, so "& B " is copied and only "&lt;" is decoded.
            result.append(text, amp, last);
            amp = last;
            // Needs at least two characters between '&' and ';'. "&lt;" gives pos-amp = 3 and
            // passes, while "&;" and "&a;" fail and are copied unchanged.
            if (pos > amp && (pos-amp)>2) {
                char c0 = text.charAt(amp+1);
                if (c0=='#') {
                    try {
                        // Only a lowercase 'x' selects hex. "&#X41;" falls to the decimal branch,
                        // where parseInt fails, so it is kept unchanged.
                        if (text.charAt(amp+2)=='x') {
                            // An empty or non-hex body such as "&#x;" throws
                            // NumberFormatException. A code point that appendCodePoint rejects
                            // throws IllegalArgumentException. The catch below handles both.
                            result.appendCodePoint(Integer.parseInt(text.substring(amp+3, pos), 16));
                        } else {
                            // Decimal body between "&#" and ';'; for example "&#163;" gives 163
                            // (0xa3), which is appended as one char.
                            int value = Integer.parseInt(text.substring(amp+2, pos));
                            if (value>0xffff) {
                                // surrogate pair: high surrogate first, then low surrogate
                                value -= 0x10000;
                                // For "&#128512;" the value is 0x1f600, which becomes 0xf600 after
                                // the subtraction. The high part is 0xd800 | 0x3d = 0xd83d and the
                                // low part is 0xdc00 | 0x200 = 0xde00.
                                result.append((char) (0xd800 | (value >> 10)));
                                result.append((char) (0xdc00 | (value & 0x3ff)));
                            } else {
                                result.append((char) value);
                            }
                        }
                        // Searching from pos, the ';', finds the same '&' as searching from pos+1.
                        // The post-increment then moves pos past the ';' so the terminator is not
                        // copied. If no '&' follows, amp becomes -1 and the loop ends.
                        amp = text.indexOf('&', pos++);
                        continue;
                    } catch (Exception e) {
                        // not a valid number, the sequence is kept unchanged
                    }
                } else {
                    // The name is everything between '&' and ';', so "&amp;" looks up "amp". Names
                    // with spaces or other characters simply miss the table.
                    String name = text.substring(amp+1, pos);
                    Character chr = NAMED_CHARS.get(name);
                    if (chr!=null) {
                        // Worked case: in "a &amp; b" the output so far is "a ", '&' is appended
                        // here, and pos moves to 7. The tail " b" is added after the loop, giving
                        // "a & b".
                        result.append(chr.charValue());
                        amp = text.indexOf('&', pos++);
                        continue;
                    }
                }
            }
            // Reached for any reference that was not decoded. It copies from '&' up to, but not
            // including, the ';'. pos stays on the ';', so the next copy at the top of the loop,
            // or the tail copy after it, includes that ';'.
            result.append(text, amp, pos);
            // The search resumes at the ';', so an '&' inside an undecoded sequence is never
            // revisited, which avoids an endless loop.
            amp = text.indexOf('&', pos);
        }
        // Copies the remaining tail. That is everything from the last unmatched '&' after a break,
        // the text after the last ';' after a decoded reference, or the ';' itself and what
        // follows after an undecoded one.
        if (pos<text.length()) {
            result.append(text.substring(pos, text.length()));
        }
        // A fresh string is built even when nothing was decoded, once the input has a '&' followed
        // somewhere by a ';'.
        return result.toString();
    }
}
