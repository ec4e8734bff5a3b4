package org.lanvolor.web.i18n;

import javax.servlet.jsp.tagext.TagSupport;

public class ContextStart extends TagSupport {
}
