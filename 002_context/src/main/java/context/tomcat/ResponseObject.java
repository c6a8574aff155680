package context.tomcat;

import javax.servlet.http.HttpServletResponse;

/**
 * javax and jakarta compatiblity object for the HttpServletResponse
 */
public class ResponseObject {
    /**
     * Each instance sets only one of these fields.
     */
    HttpServletResponse oldResponse = null;
    jakarta.servlet.http.HttpServletResponse newResponse = null;

    public ResponseObject(HttpServletResponse resp)
    {
        this.oldResponse = resp;
    }

    public ResponseObject(jakarta.servlet.http.HttpServletResponse resp)
    {
        this.newResponse = resp;
    }
}
