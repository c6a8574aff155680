package context.events;

import context.IMessagePacker;
import context.WebAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.SourceLocation;

/**
 * An abstract class representing a security-relevant event occurring within user code (i.e. something that an
 * attacker might want to tamper with).
 */

public abstract class Event {



	protected String joinPointSignature;
    protected String stackSnippet;
    protected String eventLabel;
    protected SourceLocation srcLocation;

    /**
     * Creates an Event, and records details about the join point and call stack which triggered the event.
     * @param joinPoint The joinpoint representing the event in the codebase.
     * @param label The label for this event.
     */
    public Event(JoinPoint joinPoint, String label) {
        // The label is always set, but with a null join point (as the query events pass) the
        // signature and source location stay null, and that null location is what sendtoScanner
        // hands to the packer.
        eventLabel = label;
        if (joinPoint != null) {
            joinPointSignature = joinPoint.getSignature().toString();
            srcLocation = joinPoint.getSourceLocation();
        }
        // Get the 'snippet' of the current stack (three frames, skipping the two innermost).
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack != null) {
            processStack(stack);
        }
    }

    /**
     * Leaves every field null, including the label.
     */
    public Event() {
        super();
    }

    /**
     * Sends this event to the scanner.
     * @param packer The packer which we will use to communicate with the scanner.
     * @param msgs A list of messages to send to the scanner with this event.
     */
    protected void sendtoScanner(IMessagePacker packer, List<String> msgs) {
        // Label, data, location, then end identifier make up one message; every overload keeps
        // this order.
        packer.addEventLabel(eventLabel);
        packer.addArrayData(msgs);
        packer.addFileNameAndLineNumber(srcLocation);
        packer.addEndIdentifier();
    }

    protected void sendtoScanner(IMessagePacker packer, Set<String> msgs) {
    	// Copying lets the List overload be reused; message order follows the set's iteration
    	// order.
    	this.sendtoScanner(packer, new ArrayList<String>(msgs));
    }

    /**
     * Sends this event to the scanner with a single String.
     * @param packer The packer which we will use to communicate with the scanner.
     * @param msg A single String to send to the scanner.
     */
    protected void sendtoScanner(IMessagePacker packer, String msg) {
    	packer.addEventLabel(eventLabel);
        packer.addStringData(msg);
        packer.addFileNameAndLineNumber(srcLocation);
        packer.addEndIdentifier();
    }

    /**
     * Sends this message to the scanner.
     * @param packer The packer which we will use to communicate with the scanner.
     */
    public abstract void sendtoScanner(IMessagePacker packer);

    /**
     * Subclasses must define these together, so that equal events also hash equally.
     */
    public abstract int hashCode();
    public abstract boolean equals(Object obj);

    /**
     * Constant 'line number' for events that don't have access to a line number.
     */
    public static final int NO_LINE_NUM = 0;

    /**
     * Generates a snippet for the top portion of the stack.
     * @param stack The current stack trace.
     */
    private void processStack(StackTraceElement[] stack) {
    	final StringBuilder sb = new StringBuilder();
        // Indices 2 to 4 are the three callers above the Event constructor, e.g.
        // "\tFoo.java:42:bar()\n" per frame.
        for (int i=2; i<5; i++) {
            sb.append("\t").append(stack[i].getFileName()).append(":").append(stack[i].getLineNumber())
            .append(":").append(stack[i].getMethodName()).append("()\n");
        }
        stackSnippet = sb.toString();
    }

    protected static void debug(String msg) {
        WebAppContext.debug("Event: " + msg);
    }

}
