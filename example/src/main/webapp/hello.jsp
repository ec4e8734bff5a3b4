<%@ page trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://lanvolor.org/tags/i18n" prefix="i18n" %>
<i18n:contextStart/>
<p><i18n:translate>Hello</i18n:translate>, <i18n:translate>world</i18n:translate></p>
