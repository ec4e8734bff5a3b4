/*
 * A JSP body tag that swaps its body text for the entry keyed by that exact text in the session
 * map "i18n.transmap", keeping the original body when there is no map or no non-empty translation.
 */
package org.lanvolor.web.i18n;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Translate extends BodyTagSupport {
    
    public int doAfterBody() throws JspException {
        String body = this.bodyContent.getString();
        HttpSession session = this.pageContext.getSession();
        HashMap tmap = (HashMap)session.getAttribute("i18n.transmap");
        if (tmap != null) {
            String tVal = (String)tmap.get(body);
            if (tVal != null && tVal.length()>0) {
                try {
                    this.bodyContent.clearBody();
                    this.bodyContent.write(tVal);
                } catch (Exception e) {
                }
            }
        }
        try {
            // Both branches must reach this write to the enclosing writer, or the tag would print
            // nothing.
            this.bodyContent.writeOut(getPreviousOut());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }
}
