package com.raldebex.paris.utils;

/**
 * Turns the HTML of feed entries into plain text. Entities are left for StringUtils.unescapeHTML.
 */
public class Html2Text {

    /**
     * Drops scripts, styles, comments and tags; line breaks, paragraphs and list items end a line,
     * and runs of spaces shrink to one.
     */
    public static String htmlText(String html) {
        return html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?s)<!--.*?-->", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|li|h[1-6])\\s*>", "\n")
                .replaceAll("<[^>]*>", "")
                .replaceAll("[ \\t\\r\\f]+", " ")
                .replaceAll(" ?\n ?", "\n")
                .trim();
    }

    /**
     * Removes the CDATA markers around (or inside) the text and keeps its content.
     */
    public static String stripCDATA(String text) {
        return text.replace("<![CDATA[", "").replace("]]>", "");
    }
}
