/*
 * Wraps one servlet context, either javax or jakarta, so callers can query it without depending on
 * either API namespace. Each constructor fills one of the two fields, and every getter checks the
 * javax field first and otherwise calls the jakarta one.
 */
package context.tomcat;

import javax.servlet.ServletContext;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * javax and jakarta compatiblity object for the ServletContext and spring application context
 */
public class ContextObject {
    /**
     * Set only by the javax constructor; whether it is non-null decides which path every method
     * takes.
     */
    ServletContext oldCtx = null;
    jakarta.servlet.ServletContext newCtx = null;

    public ContextObject(ServletContext ctx)
    {
        this.oldCtx = ctx;
    }

    public ContextObject(jakarta.servlet.ServletContext ctx)
    {
        this.newCtx = ctx;
    }

    public String getContextPath() {
        // Every getter delegates this way, so a wrapper built around a null context has both
        // fields null and throws NullPointerException here.
        return oldCtx != null ? oldCtx.getContextPath(): newCtx.getContextPath();
    }

    public WebApplicationContext getSpringAppContext() {
        if (this.oldCtx != null) {
            // Spring also returns null when no root web application context is registered in this
            // servlet context.
            return WebApplicationContextUtils.getWebApplicationContext(this.oldCtx);
        } 
        return null; // only looked up for javax contexts
    }

    public String getRealPath(String path) {
        return oldCtx != null ? oldCtx.getRealPath(path): newCtx.getRealPath(path);
    }

    public String getServerInfo() {
        return oldCtx != null ? oldCtx.getServerInfo(): newCtx.getServerInfo();
    }

    public int getMajorVersion() {
        return oldCtx != null ? oldCtx.getMajorVersion(): newCtx.getMajorVersion();        
    }

    public int getMinorVersion() {
        return oldCtx != null ? oldCtx.getMinorVersion(): newCtx.getMinorVersion();
    }

    /**
     * Effective versions come from the web application's deployment descriptor, so they can be
     * lower than the container's versions returned above.
     */
    public int getEffectiveMajorVersion() {
        return oldCtx != null ? oldCtx.getEffectiveMajorVersion(): newCtx.getEffectiveMajorVersion();
    }

    public int getEffectiveMinorVersion() {
        return oldCtx != null ? oldCtx.getEffectiveMinorVersion(): newCtx.getEffectiveMinorVersion();
    }

}
