<%@ page contentType="text/html" %>
<% String name = request.getParameter("name");
   java.io.File self = new java.io.File(application.getRealPath("/index.jsp")); %>
<html><body>name <%= name == null ? 0 : name.length() %> chars, page <%= self.length() %> bytes</body></html>
