/*
 * A JSP tag that, once per session, copies every entry of the "i18n" resource bundle matching the
 * request locale into a string map under the session attribute "i18n.transmap", where Translate
 * reads it.
 */
package org.lanvolor.web.i18n;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.tagext.TagSupport;

public class ContextStart extends TagSupport {

    // puts the translations for the request's locale, from the "i18n" bundle, into the session
    public int doStartTag() {
        HttpSession session = this.pageContext.getSession();
        // Once the map is stored, a later change of request locale in that session is ignored.
        if (session.getAttribute("i18n.transmap") == null) {
            try {
                // The no-fallback control skips the JVM default locale; if no bundle loads,
                // nothing is stored, so the next page retries.
                ResourceBundle bundle = ResourceBundle.getBundle("i18n", this.pageContext.getRequest().getLocale(),
                        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                HashMap<String, String> tmap = new HashMap<String, String>();
                for (String key : bundle.keySet()) {
                    tmap.put(key, bundle.getString(key));
                }
                session.setAttribute("i18n.transmap", tmap);
            } catch (MissingResourceException e) {
            }
        }
        return SKIP_BODY;
    }
}
