/*
 * Base for events that carry a list of strings, which subclasses fill through the protected list.
 * The whole list is sent to the packer. Equality and hashing use the concrete class, the label and
 * the list's contents in order.
 */
package context.events;

import context.IMessagePacker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.aspectj.lang.JoinPoint;

/**
 * An event whose payload is a list of strings.
 */
public abstract class StringListEvent extends Event {

    protected List<String> strings = new ArrayList<String>();

    public StringListEvent(JoinPoint joinPoint, String label) {
        super(joinPoint, label);
    }

    @Override
    public void sendtoScanner(IMessagePacker packer) {
        sendtoScanner(packer, strings);
    }

    @Override
    public int hashCode() {
        // The hash follows the list's contents, so changing the list after the event is stored in
        // a hash set leaves it unfindable there.
        return Objects.hash(getClass(), eventLabel, strings);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        StringListEvent other = (StringListEvent) obj;
        return Objects.equals(eventLabel, other.eventLabel) && Objects.equals(strings, other.strings);
    }

    @Override
    public String toString() {
        return eventLabel + strings;
    }
}
