<%-- Stands in for the application's sign-in service: opens a session for the given user name and
     default format, with no password, and prints the session key. --%>
<%@ page trimDirectiveWhitespaces="true" import="org.lanvolor.webtools.RightsAndRoles" %>
<%= RightsAndRoles.getInstance().openSession(new RightsAndRoles.User(request.getParameter("user"), request.getParameter("format"))) %>
