package com.weldero.connectivity.etx.core;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlHelper {

    public static String STYLE_ATTR = "style";
    public static String class_fmt = ".%s {%s}";

    /**
     * the assumption here is that the html passed in is a fragment of html, not a full document.
     * 
     * this method parse the html and change all inline style attributes to generated class name attributes. the classes
     * are inserted into a inline style element inside this fragment.
     * 
     * @param html
     *            the source html string stands for input code fragment
     * @param classPrefix
     *            the class name prefix used to generate class name
     * @param nonce
     *            the nonce placed on the generated style element
     * @return the html string with all style converted into style class in a embedded style block
     */
    public static String convertInlineStylesToClasses(String html, String classPrefix, String nonce) {
        if (null == html || html.isEmpty()) {
            return html;
        }

        try {
            // Jsoup wraps the fragment in html/head/body. Only the body is written back below.
            Document document = Jsoup.parse(html);
            Elements elements = document.getAllElements();
            // Numbering restarts on every call. For example, prefix "m" gives m1, m2. Fragments
            // shown on one page therefore need different prefixes, or their classes collide.
            int i = 0;

            //style block
            boolean hasStyleAttr = false;
            StringBuffer sb = new StringBuffer();
            // The nonce on the style block lets it pass a Content-Security-Policy style-src nonce
            // check.
            sb.append("<style type=\"text/css\" nonce=\"" + nonce + "\">\n");
            sb.append("<!--\n");

            for (Element element : elements) {
                String style = element.attr(STYLE_ATTR);
                if (null == style || style.isEmpty()) {
                    continue;
                }

                i++;
                hasStyleAttr = true;

                String className = classPrefix + i;
                String styleClass = String.format(class_fmt, className, style.replaceAll("[{}<>]", ""));
                sb.append(styleClass);
                sb.append("\n");
                element.removeAttr(STYLE_ATTR);
                element.addClass(className);
            }

            if (!hasStyleAttr) {
                // Without any style attribute, the input comes back as it was, not re-serialized
                // by Jsoup.
                return html;
            } else {
                sb.append("-->\n");
                sb.append("</style>\n");
                String body = document.body().toString();
                // body.toString() includes the body tags themselves, so they are stripped to leave
                // only the fragment.
                body = body.replace("<body>", "");
                body = body.replace("</body>", "");
                sb.append(body);
                return sb.toString();
            }
        } catch (Exception e) {
        }

        // Reached only after a parse or rewrite exception, which returns the input unchanged.
        return html;
    }
}
