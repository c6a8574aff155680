package context;

import context.events.Event;
import context.events.FileQueryEvent;
import context.events.ServerQueryEvent;
import context.events.SpringFileQueryEvent;
import context.tomcat.ContextObject;
import context.tomcat.RequestObject;
import context.tomcat.ResponseObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marks the threads that serve a scan request, and queues their events
 * for the EventConsumer, which delivers them to the agent.
 */
public final class WebAppContext {

    private WebAppContext() {};

    public static final String HTTP_HDR_ACU_ASPECT = "Acunetix-Aspect";
    public static final String HTTP_HDR_ACU_PASSWORD = "Acunetix-Aspect-Password";
    public static final String HTTP_HDR_ACU_ASPECT_QUERIES = "Acunetix-Aspect-Queries";

    public static final String ACUNETIX_PROPERTIES_FILE = "acu.properties";
    public static final String ACUNETIX_PROP_PASSWORD = "password";
    public static final String ACUNETIX_PROP_AGENTURL = "agenturl";
    public static final String ACUNETIX_ASPECT_DEF_PASSWORD = "acunetix";
    
    public static final String ACUNETIX_PROP_DEBUG = "acusensor.debug.log";
    public static final String ACUNETIX_PROP_DEBUG_ON = "ON";
    public static final String ACUNETIX_PROP_DEBUG_OFF = "OFF";
    public static final String ACUNETIX_PROP_DEBUG_DEFAULT = ACUNETIX_PROP_DEBUG_OFF;

    // The version in 002_context's pom
    public static final String ACUNETIX_SENSOR_VERSION = "1.0.0";

    public static String ACUNETIX_ASPECT_PASSWORD = ACUNETIX_ASPECT_DEF_PASSWORD;
    // Where EventConsumer delivers the events, null when acu.properties has none
    public static String ACUNETIX_AGENTURL = null;
    public static final String ACUNETIX_ASPECT_ENABLED = "enabled";
    public static final String ACUNETIX_ASPECT_SEPARATOR = ";";

    // Queries
    public static final String ACUNETIX_ASPECT_FILELIST = "filelist";
    public static final String ACUNETIX_ASPECT_ASPECTALERTS = "aspectalerts";

    private static final boolean debug_output = isDebugSet();

    private static Properties props = loadProperties();

    // Ids of the threads serving a scan request
    private static final Set<Long> scanThreads = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    private static volatile boolean hooksEnabled = true;

    private static final EventConsumer consumer = startConsumer();

    public enum SPRING {
        NOT_CHECKED, NOT_FOUND, FOUND
    }

    private static SPRING springStatus = SPRING.NOT_CHECKED;

    public static SPRING isSpring() {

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
        return ACUNETIX_PROP_DEBUG_ON.equalsIgnoreCase(System.getProperty(ACUNETIX_PROP_DEBUG, ACUNETIX_PROP_DEBUG_DEFAULT));
    }

    /**
     * Load acu.properties and return its values in Properties container
     * @return Properties, empty if the file could not be read
     */
    private static Properties loadProperties() {
        props = new Properties();
        final ClassLoader ldr = WebAppContext.class.getClassLoader();
        try (final InputStream inputStream = ldr.getResourceAsStream(ACUNETIX_PROPERTIES_FILE)) {
            if (inputStream != null) {
                props.load(inputStream);
                if (props.containsKey(ACUNETIX_PROP_PASSWORD))
                    ACUNETIX_ASPECT_PASSWORD = props.getProperty(ACUNETIX_PROP_PASSWORD);
                ACUNETIX_AGENTURL = props.getProperty(ACUNETIX_PROP_AGENTURL);
            }
        } catch (IOException e) {
            _debug("loadProperties(): " + e.toString());
        }
        return props;
    }

    private static EventConsumer startConsumer() {
        final EventConsumer eventConsumer = new EventConsumer();
        final Thread thread = new Thread(eventConsumer, "EventConsumer");
        thread.setDaemon(true);
        thread.start();
        return eventConsumer;
    }

    /**
     * Sensor scan is enabled and password ok.
     * @param req RequestObject
     * @return boolean
     */
    private static boolean performScan(final RequestObject req) {
        boolean acusensorEnabled = ACUNETIX_ASPECT_ENABLED.equals(req.getHeader(HTTP_HDR_ACU_ASPECT));
        boolean pwMatch = ACUNETIX_ASPECT_PASSWORD.equals(req.getHeader(HTTP_HDR_ACU_PASSWORD));
        return acusensorEnabled && pwMatch;
    }

    private static void processAnyQueries(final RequestObject req) {
        final ContextObject ctx = req.getServletContext();

        // If request contains extra queries specified by user...
        String queries = req.getHeader(HTTP_HDR_ACU_ASPECT_QUERIES);
        if (queries != null) {
            for (final String q : queries.split(ACUNETIX_ASPECT_SEPARATOR)) {
                if (ACUNETIX_ASPECT_FILELIST.equals(q)) {
                    if (isSpring() == SPRING.FOUND) {
                        try {
                            send(new SpringFileQueryEvent(ctx));
                            continue;
                        } catch (IllegalStateException e) {
                            _debug("Spring Framework detected, failed to list files: " + e.getMessage());
                        }
                    }
                    send(new FileQueryEvent(ctx));
                }
                else if (ACUNETIX_ASPECT_ASPECTALERTS.equals(q))
                    send(new ServerQueryEvent(ctx));
            }
        }
    }

    /**
     * Marks the current thread as serving a scan request when scan is enabled
     * and the password ok, and answers its queries; otherwise unmarks it.
     * @param req RequestObject
     * @param resp ResponseObject
     */
    public static void handleRequest(final RequestObject req, final ResponseObject resp) {
        final long threadId = Thread.currentThread().getId();
        if (!performScan(req)) {
            scanThreads.remove(threadId);
            return;
        }
        scanThreads.add(threadId);
        _debug("handleRequest(): scan request " + req.getURLFromRequest() + " (threadId=" + threadId + ")");
        processAnyQueries(req);
    }

    /**
     * @return hooks on, and the current thread serves a scan request
     */
    public static boolean shouldProcessHooks() {
        return hooksEnabled && scanThreads.contains(Thread.currentThread().getId());
    }

    public static void enableHooks(final boolean enable) {
        _debug("enableHooks(" + enable + ")");
        hooksEnabled = enable;
    }

    /**
     * Queues the event for the EventConsumer
     * @return false when the queue is full
     */
    public static boolean send(final Event event) {
        return consumer.getQueue().offer(event);
    }

    private static void _debug(final String msg) {
        debug("WebAppContext." + msg);
    }

    public static void debug(final String msg) {
        if (debug_output) {
            System.out.print("[Acunetix-debug] ");
            System.out.println(msg);
        }
    }
}
