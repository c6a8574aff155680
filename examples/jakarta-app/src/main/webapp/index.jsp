<%@ page contentType="text/html" %>
<% String name = request.getParameter("name");
   String[] tags = request.getParameterValues("tag");
   java.io.File self = new java.io.File(application.getRealPath("/index.jsp")); %>
<html><body>name <%= name == null ? 0 : name.length() %> chars, <%= tags == null ? 0 : tags.length %> tags, page <%= self.length() %> bytes</body></html>
