/*
 * Decodes entities match by match. Names are looked up in a table built once when the class loads,
 * and numeric forms are parsed as decimal or hex code points.
 */
package com.raldebex.paris.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the HTML entities left in feed texts.
 */
public class StringUtils {

    /**
     * Group 1 is the text between & and ;, for example "eacute" or "#233". The digit limits keep
     * parsed values within int range.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]*);");
    private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

    static {
        // The Latin-1 entities stand for the characters 160 to 255, in this order.
        String[] latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
                + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
                + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
                + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
                + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
                + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");
        for (int i = 0; i < latin1.length; i++) {
            // Index 0, nbsp, maps to 160, and index 73, eacute, maps to 233.
            NAMES.put(latin1[i], 160 + i);
        }
        String[] others = ("quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 "
                + "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 "
                + "bull 8226 hellip 8230 euro 8364 trade 8482").split(" ");
        for (int i = 0; i < others.length; i += 2) {
            // Read in pairs of name and code, for example "quot 34" puts quot at 34, so the list
            // must keep an even length.
            NAMES.put(others[i], Integer.valueOf(others[i + 1]));
        }
    }

    /**
     * Replaces named (&amp;eacute;) and numeric (&amp;#233;, &amp;#xE9;) entities by their
     * characters; unknown names stay as they are.
     */
    public static String unescapeHTML(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            Integer c;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                // "#xE9" parses "E9" in base 16, giving 233.
                c = Integer.valueOf(e.substring(2), 16);
            } else if (e.startsWith("#")) {
                c = Integer.valueOf(e.substring(1));
            } else {
                // Case-sensitive: Eacute and eacute map to different characters, and an unknown
                // name gives null.
                c = NAMES.get(e);
            }
            // A value above the largest code point also keeps the entity's text, and a value above
            // 0xFFFF becomes a surrogate pair.
            String replacement = c != null && Character.isValidCodePoint(c) ? new String(Character.toChars(c)) : m.group();
            // Quoting keeps a $ or \ in the replacement from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Adds the text after the last entity.
        m.appendTail(sb);
        return sb.toString();
    }
}
