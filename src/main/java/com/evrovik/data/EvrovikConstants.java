package com.evrovik.data;

/**
 * Text helpers shared by the question WebViews.
 */
public class EvrovikConstants {

    private EvrovikConstants() {
    }

    /**
     * Makes question or option text (HTML with TeX such as \frac or $..$) safe to place inside a
     * single-quoted JavaScript string literal of a "javascript:" URL, e.g.
     * innerHTML='&lt;result&gt;'. The backslashes of the TeX are doubled so that the string literal
     * gives them back unchanged, quotes are escaped, line breaks become \n escapes (a URL cannot
     * carry raw line breaks, and a raw one would end the literal) and % is URL-escaped. null
     * gives "".
     */
    public static String doubleEscapeTeX(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\r':
                    // CRLF becomes a single \n.
                    if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                        i++;
                    }
                    sb.append("\\n");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '%':
                    // The WebView percent-decodes a javascript: URL before running it, so a
                    // literal % (as in TeX's \%) is sent as %25.
                    sb.append("%25");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
