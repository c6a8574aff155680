package context;

import context.events.Event;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The events collected while one thread serves one scan request.
 */
public class ThreadContext {

    private long threadId;
    private final HttpServletRequest request;
    private final ResponseWrapper response;

    // Each event is kept once, in order of arrival
    private final Set<Event> events = new LinkedHashSet<>();

    public ThreadContext(final long threadId, final HttpServletRequest req, final ResponseWrapper resp) {
        this.threadId = threadId;
        this.request = req;
        this.response = resp;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(final long threadId) {
        this.threadId = threadId;
    }

    public ResponseWrapper getResponse() {
        return response;
    }

    /**
     * @return false when an equal event is already held
     */
    public synchronized boolean add(final Event event) {
        return events.add(event);
    }

    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    public String getRequestURL() {
        return request.getRequestURL().toString();
    }

    /**
     * Packs every event for the scanner
     * @return the sensor response comment
     */
    public synchronized String toAcunetixString() {
        final MessagePacker packer = new MessagePacker();
        for (final Event event : events) {
            event.sendtoScanner(packer);
        }
        return packer.popEncodedData();
    }
}
