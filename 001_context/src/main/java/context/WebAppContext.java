/*
 * Keeps one ThreadContext per request thread in a static map keyed by thread id, and decides for
 * each request whether the sensor runs. handleRequest checks the enable and password headers and
 * drops any context left on the thread. It then wraps the response so its output is captured,
 * stores a new context and adds events for the queries named in a header. Later code on the same
 * thread reaches that context through getThreadContextByThreadId or add, and
 * terminateThreadContext removes it. The map is shared by all threads, and each access to it locks
 * on the map itself.
 */
package context;

import context.events.Event;
import context.events.FileQueryEvent;
import context.events.ServerQueryEvent;
import context.events.SpringFileQueryEvent;
import context.tomcat.ContextObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ThreadId Storage about collected Events
 */
public final class WebAppContext {

    private WebAppContext() {};
    
    /**
     * Request attribute name under which moveTCToRequest and fetchTCFromRequest carry a context
     * between threads.
     */
    public static final String ATTR_TC = "AcunetixThreadContext";

    public static final String HTTP_HDR_ACU_ASPECT = "Acunetix-Aspect";
    public static final String HTTP_HDR_ACU_PASSWORD = "Acunetix-Aspect-Password";
    public static final String HTTP_HDR_ACU_ASPECT_QUERIES = "Acunetix-Aspect-Queries";

    public static final String ACUNETIX_PROPERTIES_FILE = "acu.properties";
    public static final String ACUNETIX_PROP_PASSWORD = "password";
    public static final String ACUNETIX_ASPECT_DEF_PASSWORD = "acunetix";
    
    public static final String ACUNETIX_PROP_DEBUG = "acusensor.debug.log";
    public static final String ACUNETIX_PROP_DEBUG_ON = "ON";
    public static final String ACUNETIX_PROP_DEBUG_OFF = "OFF";
    public static final String ACUNETIX_PROP_DEBUG_DEFAULT = ACUNETIX_PROP_DEBUG_OFF;

    /**
     * Not final, because loadProperties replaces this default when acu.properties has a password
     * entry. It is declared above props, so static initialisation sets the default first and the
     * file value then overwrites it.
     */
    public static String ACUNETIX_ASPECT_PASSWORD = ACUNETIX_ASPECT_DEF_PASSWORD;
    public static final String ACUNETIX_ASPECT_ENABLED = "enabled";
    public static final String ACUNETIX_ASPECT_SEPARATOR = ";";

    // Queries
    public static final String ACUNETIX_ASPECT_FILELIST = "filelist";
    public static final String ACUNETIX_ASPECT_ASPECTALERTS = "aspectalerts";

    // Storage of ACUNETIX context keyed by thread IDs
    private static Map<Long, ThreadContext> myStorage = new HashMap<>();
    
    private static Properties props = loadProperties();
    
    /**
     * Computed once at class load from the acusensor.debug.log system property, so changing the
     * property later has no effect.
     */
    private static final boolean debug_output = isDebugSet();

    /**
     * While this is true, moveTCToRequest and fetchTCFromRequest return at once, so contexts are
     * found only by the current thread id.
     */
    private static boolean assumeSingleThread = true;

    public enum SPRING {
        NOT_CHECKED, NOT_FOUND, FOUND
    }

    private static SPRING springStatus = SPRING.NOT_CHECKED;

    public static SPRING isSpring() {

        // Probes only once and keeps the found or not-found result for all later calls.
        // Class.forName resolves through this class's own loader, so Spring counts as present only
        // if that loader can see it.
        if (springStatus == SPRING.NOT_CHECKED) {
            try {
                Class.forName("org.springframework.web.context.WebApplicationContext");
                _debug("Spring Framework detected: org.springframework.web.context.WebApplicationContext");
                springStatus = SPRING.FOUND;
            } catch (ClassNotFoundException e) {
                _debug("Spring Framework not detected, default to normal Tomcat behaviour: " + e.getMessage());
                springStatus = SPRING.NOT_FOUND;
            }
        }

        return springStatus;
    }

    private static boolean isDebugSet() {
        // The match ignores case, so on, On and ON all enable output; an absent property falls
        // back to OFF.
        return ACUNETIX_PROP_DEBUG_ON.equalsIgnoreCase(System.getProperty(ACUNETIX_PROP_DEBUG, ACUNETIX_PROP_DEBUG_DEFAULT));
    }

    /**
     * Load acu.properties and return its values in Properties container
     * @return Properties, empty if the file could not be read
     */
    private static Properties loadProperties() {
        props = new Properties();
        final ClassLoader ldr = WebAppContext.class.getClassLoader();
        // Looks the file up through this class's loader. A missing file leaves the properties
        // empty and the password at its default, and a read error is only logged.
        try (final InputStream inputStream = ldr.getResourceAsStream(ACUNETIX_PROPERTIES_FILE)) {
            if (inputStream != null) {
                props.load(inputStream);
                if (props.containsKey(ACUNETIX_PROP_PASSWORD))
                    ACUNETIX_ASPECT_PASSWORD = props.getProperty(ACUNETIX_PROP_PASSWORD);
            }
        } catch (IOException e) {
            _debug("loadProperties(): " + e.toString());
        }
        return props;
    }
    
    /**
     * @return ThreadContext or null
     */
    public static ThreadContext getThreadContextByThreadId() {
        long threadId = Thread.currentThread().getId();

        synchronized (myStorage)
        {
            if (myStorage.containsKey(threadId))
                return myStorage.get(threadId);
        }
        return null;
    }
    
    /**
     * Creates a ThreadContext based on a HttpRequest/Response
     * @param req
     * @param resp
     * @return ThreadContext
     */
    private static ThreadContext createThreadContext(final HttpServletRequest req, final ResponseWrapper resp) {
        long threadId = Thread.currentThread().getId();
        
        ThreadContext tc = new ThreadContext(threadId, req, resp);

        synchronized (myStorage) {
            myStorage.put(threadId, tc);
        }
        
        _debug("createThreadContext(): Thread added to WebAppContext... (threadId=" + threadId + ")");
        return tc;
    }

    /**
     * Sensor scan is enabled and password ok.
     * @param req HttpServletRequest
     * @return boolean
     */
    private static boolean performScan(final HttpServletRequest req) {
        // Both headers must match exactly and with case. A missing header gives null, which never
        // equals, so the request is not scanned.
        boolean acusensorEnabled = ACUNETIX_ASPECT_ENABLED.equals(req.getHeader(HTTP_HDR_ACU_ASPECT));
        boolean pwMatch = ACUNETIX_ASPECT_PASSWORD.equals(req.getHeader(HTTP_HDR_ACU_PASSWORD));
        if (acusensorEnabled && pwMatch) {
            return true;
        }
        return false;
    }

    private static void processAnyQueries(final HttpServletRequest req, final ThreadContext tc) {
        final ContextObject ctx = new ContextObject(req.getServletContext());
        
        // If request contains extra queries specified by user...
        String queries = req.getHeader(HTTP_HDR_ACU_ASPECT_QUERIES);
        // Split on semicolons with no trimming: filelist;aspectalerts adds a file query event and
        // a server query event. An entry with a space or an unknown name is skipped, and a
        // repeated name adds its event twice.
        if (queries != null) {
            for (final String q : queries.split(ACUNETIX_ASPECT_SEPARATOR)) {
                if (ACUNETIX_ASPECT_FILELIST.equals(q)) {
                    // With Spring present, the Spring file listing is tried first and continue
                    // skips the plain one; if building it throws IllegalStateException, a
                    // FileQueryEvent is added instead.
                    if (isSpring() == SPRING.FOUND) {
                        try {
                            tc.add(new SpringFileQueryEvent(ctx));
                            continue;
                        } catch (IllegalStateException e) {
                            _debug("Spring Framework detected, failed to list files: " + e.getMessage());
                        }
                    }
                    // TODO: Does this work in Spring Framework?
                    tc.add(new FileQueryEvent(ctx));
                }
                else if (ACUNETIX_ASPECT_ASPECTALERTS.equals(q))
                    tc.add(new ServerQueryEvent(ctx));
            }
        }
    }

    /**
     * Check to see if scan is enabled and if so create ThreadContext,
     * wrap HTTP Response with a ResponseWrapper for capturing output
     * and attach TC to Thread.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @return ResponseWrapper or null on errors
     */
    public static ResponseWrapper handleRequest(
            final HttpServletRequest req,
            final HttpServletResponse resp) {

        // Null tells the caller that this request is not scanned and that no context was created.
        if (!performScan(req))  {
            return null;
        }

        // TC already established?
        // E.g. for RequestDispatcher.include() JSP files in separate threads...
        ThreadContext tc = fetchTCFromRequest(req);
        // Reuses the wrapper of a context carried in the request, so nested work shares one
        // captured response.
        if (tc != null)
            return tc.getResponse();

        // Any stragglers?
        tc = getThreadContextByThreadId();
        // A context left from an earlier request on this reused thread would otherwise collect
        // this request's events, so it is dropped first.
        if (tc != null) {
            // We have a little problem... This thread already had a ThreadContext
            // belonging to another HTTP Request. On Tomcat this shouldn't happen
            // normally....
            _debug("handleRequest(): Thread already in WebAppContext"
                    + " (threadId=" + tc.getThreadId() + "), FORGETTING!");
            forgetThread(tc.getThreadId());
        }

        // The context is built around this wrapper, and getResponse later hands this same wrapper
        // back.
        ResponseWrapper wrapper = new ResponseWrapper(resp);
        ThreadContext newTC = createThreadContext(req, wrapper);
        if (newTC != null) {
            // Query events go into the new context before the wrapper is returned, so they are
            // already collected when the response is sent.
            processAnyQueries(req, newTC);
            return wrapper;
        }

        return null;
    }

    public static boolean terminateThreadContext(ThreadContext tc) {
        
        // Clean up ThreadContext from storage
        if (!tc.isEmpty())
            _debug("terminateThreadContext():"
                    + " Terminating context for: " + tc.getRequestURL()
                    + " (threadId=" + tc.getThreadId() + ")");
        else
            _debug("terminateThreadContext():"
                    + " ThreadContext empty"
                    + " (threadId=" + tc.getThreadId() + ")");

        // False when nothing was stored under the context's thread id any more, for example after
        // moveTCToRequest removed it.
        return forgetThread(tc.getThreadId());
    }
    
    /**
     * Clean up ThreadContext from storage
     * @return success
     */
    public static boolean terminateThreadContext() {
        ThreadContext tc = WebAppContext.getThreadContextByThreadId();
        if (tc == null)
            return false;
        return terminateThreadContext(tc);
    }

    public static boolean add(final Event event, final HttpServletRequest req) {
        ThreadContext tc = getThreadContextByThreadId();
        if (tc == null) {
            // Falls back to a context carried as a request attribute; the result is whatever
            // ThreadContext.add returns.
            tc = fetchTCFromRequest(req);
            if (tc == null)
                return false;
        }
        return tc.add(event);
    }

    public static boolean add(final Event event) {
        ThreadContext tc = getThreadContextByThreadId();

        if (tc == null) {
            _debug("add(): ThreadContext By Thread Id NOT found");
            return false;
        }

        // Unlike the overload that takes a request, this does not pass on the result of
        // ThreadContext.add; true means only that a context was found.
        tc.add(event);
        return true;
    }

    private static boolean forgetThread(long threadId) {
        synchronized (myStorage)
        {
            // True only if an entry existed for the id, so removing the same id twice gives true
            // and then false.
            return myStorage.remove(threadId) != null;
        }
     }

    /**
     * Intermediary to JSP, since they have a different ThreadId
     * than their parent servlet
     * @param req {ServletRequest}
     * @return boolean found
     */
    public static boolean moveTCToRequest(final ServletRequest req) {
        if (assumeSingleThread)
            return false;

        ThreadContext tc = getThreadContextByThreadId();
        if (tc != null) {
            _debug("moveTCToRequest(): ThreadContext By Thread Id found");
            // The context moves into the request attribute and leaves the map, so a thread that
            // later calls fetchTCFromRequest with this request can take it over.
            req.setAttribute(ATTR_TC, tc);
            return forgetThread(tc.getThreadId());
        }
        _debug("moveTCToRequest(): ThreadContext By Thread Id not found");
        return false;

    }

    /**
     * Restore ThreadContext jumping between threads through HttpRequest
     * @param req {HttpServletRequest}
     * @return tc {ThreadContext}
     */
    public static ThreadContext fetchTCFromRequest(final HttpServletRequest req) {
        if (assumeSingleThread)
            return null;

        ThreadContext tc = null;
        Object oldTC = req.getAttribute(ATTR_TC);
        if (oldTC != null) {
            // With assertions off, a value of another type under this name fails at the cast with
            // ClassCastException instead.
            assert oldTC instanceof ThreadContext;
            tc = (ThreadContext) oldTC;
            restoreTC(tc);
        }
        return tc;
    }

    /**
     * Actual restorer
     * @param tc ThreadContext to restore
     * @return boolean success, always true
     */
    private static boolean restoreTC(final ThreadContext tc) {
        long threadId = Thread.currentThread().getId();
        _debug("restoreTC(): Found TC in request attribute, updating thread id from "
                + tc.getThreadId() + " to " + threadId);
        // Both the context's own id and the map key become the current thread, so
        // terminateThreadContext(tc) later removes this entry; any entry under the old id is left
        // untouched here.
        tc.setThreadId(Thread.currentThread().getId());

        synchronized (myStorage) {
            myStorage.put(threadId, tc);
        }
        return true;
    }

    private static void _debug(final String msg) {
        debug("WebAppContext." + msg);
    }

    public static void debug(final String msg) {
        // Writes to standard output only when the debug property was ON at class load.
        if (debug_output) {
            System.out.print("[Acunetix-debug] ");
            System.out.println(msg);
        }
    }
}
