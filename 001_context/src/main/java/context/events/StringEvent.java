/*
 * Base for events that carry one string. It sends that string to the packer. Equality and hashing
 * use the concrete class, the label and the string, so a ThreadContext set keeps one copy of each.
 */
package context.events;

import context.IMessagePacker;

import java.util.Objects;

import org.aspectj.lang.JoinPoint;

/**
 * An event whose payload is a single string.
 */
public abstract class StringEvent extends Event {

    protected String string;

    public StringEvent(JoinPoint joinPoint, String label, String string) {
        super(joinPoint, label);
        this.string = string;
    }

    @Override
    public void sendtoScanner(IMessagePacker packer) {
        sendtoScanner(packer, string);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), eventLabel, string);
    }

    @Override
    public boolean equals(Object obj) {
        // The classes must match exactly, not through instanceof, so two subclasses with the same
        // label and string stay distinct.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        StringEvent other = (StringEvent) obj;
        return Objects.equals(eventLabel, other.eventLabel) && Objects.equals(string, other.string);
    }

    @Override
    public String toString() {
        return eventLabel + "(" + string + ")";
    }
}
