/*
 * Wraps one HTTP request, javax or jakarta, and forwards reads and writes to it, using the javax
 * request whenever that field is set. getURLFromRequest rebuilds the full URL from the request URL
 * and the query string. getServletContext returns a ContextObject of the matching namespace, so
 * callers stay independent of the servlet API in use.
 */
package context.tomcat;

import javax.servlet.http.HttpServletRequest;

/**
 * javax and jakarta compatiblity object for the HttpServletRequest
 */
public class RequestObject {
    HttpServletRequest oldRequest = null;
    jakarta.servlet.http.HttpServletRequest newRequest = null;

    public RequestObject(HttpServletRequest req)
    {
        this.oldRequest = req;
    }

    public RequestObject(jakarta.servlet.http.HttpServletRequest req)
    {
        this.newRequest = req;
    }

    private StringBuffer getRequestURL()
    {
        return oldRequest != null ? oldRequest.getRequestURL():newRequest.getRequestURL();
    }

    public String getQueryString()
    {
        return oldRequest != null ? oldRequest.getQueryString(): newRequest.getQueryString();
    }

    public String getURLFromRequest()
    {
        try {
            StringBuffer requestURL = getRequestURL();
            String queryString = getQueryString();
            if (queryString != null) {
                requestURL.append('?').append(queryString);
            }
            return requestURL.toString();
        } catch (Exception e) {
            return "<error>";
        }
    }

    public String getHeader(String name)
    {
        return oldRequest != null ? oldRequest.getHeader(name):newRequest.getHeader(name);
    }

    public Object getAttribute(String name)
    {
        return oldRequest != null ? oldRequest.getAttribute(name): newRequest.getAttribute(name);
    }

    /**
     * Writes go to the same request that getAttribute reads, so a value set here can be read back
     * through getAttribute.
     */
    public void setAttribute(String name, Object o) {
        if (oldRequest != null) {
            oldRequest.setAttribute(name, o);
        } else {
            newRequest.setAttribute(name, o);
        }
    }

    public ContextObject getServletContext()
    {
        // Builds a new wrapper on each call; the namespace of the wrapped request decides which
        // ContextObject constructor runs.
        return oldRequest != null ? new ContextObject(oldRequest.getServletContext()): new ContextObject(newRequest.getServletContext());
    }

    public String getMethod()
    {
        return oldRequest != null ? oldRequest.getMethod(): newRequest.getMethod();
    }
}
