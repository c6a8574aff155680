/*
 * Builds a sensor response as one text stream of length-prefixed fields, then hands it out as a
 * Base64 string wrapped in an HTML comment marker. Each add method appends to the shared
 * StringWriter. A string is written as an eight-digit uppercase hex length followed by the text,
 * an array as a marker, a count and each string, and a record closes with the end identifier.
 * popEncodedData encodes everything appended since construction or the last pop, then starts an
 * empty buffer. The Java version and the reflected encoder are static, so they are worked out once
 * and shared by every instance.
 */
package context;

import context.events.Event;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.aspectj.lang.reflect.SourceLocation;

/**
 * Format a sensor response message so that the Acunetix Scanner can read it.
 */
public class MessagePacker implements IMessagePacker {

    private static final String IDS_SensorResponseBeginTag = "<!--ACUASPECT:";
    private static final String IDS_SensorResponseEndTag = "-->";

    private static final String IDS_StringIdentificator = "s";
    private static final String IDS_ArrayIdentificator = "a";
    private static final String IDS_EndIdentificator = "n";
    /**
     * Zero-padded uppercase hex of width eight, so 4 becomes 00000004 and 255 becomes 000000FF.
     */
    private static final String IDS_NumberFormat = "%08X";

    private StringWriter stringWriter;

    /**
     * Written at the start of each new buffer, laid out as addString would write a four-character
     * word and followed by the end identifier.
     */
    private static final String IDS_PongMessage = "00000004PONG" + IDS_EndIdentificator + "0000000000000000" + IDS_EndIdentificator;

    private static float JVM_VERSION = -1;
    private static Object invoker = null;
    private static Method encodeMethod = null;

    public MessagePacker() {
        stringWriter = new StringWriter();
        stringWriter.append(IDS_PongMessage);

        if (JVM_VERSION == -1) {
            try {
                final String jvm = System.getProperty("java.version");
                debug("java.verion=" + jvm);

                final int firstDot = jvm.indexOf(".");
                final int secondDot = jvm.indexOf(".", firstDot + 1);

                // Keeps only major and minor: 1.8.0_292 gives 1.8, 11.0.2 gives 11.0, and a value
                // with no second dot, such as 17, is parsed whole.
                final String version = secondDot < 0 ? jvm : jvm.substring(0, secondDot);
                JVM_VERSION = Float.parseFloat(version);
                debug("Java version detected: " + JVM_VERSION);
            } catch (NumberFormatException|IndexOutOfBoundsException e) {
                debug("Failed to read Java version");
            }
        }
    }

    private Method getEncoder(final float jvmVersion) {
        try {
            // Newer runtimes use java.util.Base64 and the rest use
            // javax.xml.bind.DatatypeConverter; a version that failed to parse stays -1 and takes
            // the second branch. Both are reached by reflection, so the class compiles without
            // either.
            if (JVM_VERSION >= 1.8) {
                final Class<?> clsBase64 = Class.forName("java.util.Base64");
                final Method getEncoder = clsBase64.getDeclaredMethod("getEncoder");
                // The encoder instance is the receiver for encodeToString; printBase64Binary is
                // static, so invoker can stay null for it.
                invoker = getEncoder.invoke(null);
                final Class<?> clsBase64Encoder = invoker.getClass();
                return clsBase64Encoder.getDeclaredMethod("encodeToString", byte[].class);
            }
            final Class<?> dtcClass = Class.forName("javax.xml.bind.DatatypeConverter");
            return dtcClass.getDeclaredMethod("printBase64Binary", byte[].class);
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException |
                 NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            debug("Failed to load Base64 encoder method");
            return null;
        }
    }

    private String encode(final byte[] bytes) {
        // Base64 encoder is looked up by reflection once and cached
        if (encodeMethod == null) {
            // A null lookup result is not cached, so the lookup is repeated on each call until it
            // succeeds.
            encodeMethod = getEncoder(JVM_VERSION);
        }
        if (encodeMethod != null) {
            try {
                return (String) encodeMethod.invoke(invoker, new Object[] {bytes});
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                debug("Failed to execute Base64 encoder method");
            }
        }
        return null;
    }

    private void addNumber(final int number) {
        stringWriter.append(String.format(IDS_NumberFormat, number));
    }

    private void addString(final String message) {
        // The length counts UTF-16 chars, not bytes, so "abc" is written as 00000003abc.
        addNumber(message.length());
        stringWriter.append(message);
    }

    @Override
    public void addEventLabel(final String label) {
        addString(label);
    }

    @Override
    public void addStringData(final String message) {
        stringWriter.append(IDS_StringIdentificator);
        addString(message);
    }

    @Override
    public void addArrayData(final List<String> messageList) {
        // An empty list writes nothing, not even the array marker; the items x and yz give
        // a00000002 then 00000001x then 00000002yz with no separators.
        if (!messageList.isEmpty()) {
            stringWriter.append(IDS_ArrayIdentificator);
            addNumber(messageList.size());
            for (final String message : messageList) {
                addString(message);
            }
        }
    }

    private void unknownFileNameAndLineNumber() {
        addNumber(0); // FileNameLength
        addNumber(Event.NO_LINE_NUM); // FileNameLine
    }

    @Override
    public void addFileNameAndLineNumber(final SourceLocation srcLocation) {
        if (srcLocation == null) {
            unknownFileNameAndLineNumber();
            return;
        }

        final String fileName = srcLocation.getFileName();
        final int lineNumber = srcLocation.getLine();

        // An empty name is treated like a missing location, so its line number is dropped too.
        if (fileName == null || fileName.isEmpty()) {
            unknownFileNameAndLineNumber();
        } else {
            addString(fileName);
            addNumber(lineNumber);
        }
    }

    @Override
    public void addEndIdentifier() {
        stringWriter.append(IDS_EndIdentificator);
    }

    @Override
    public String popEncodedData() {
        String message = stringWriter.toString();
        debug("Sending to scanner: " + message);

        // Base64 encoding
        if (!message.isEmpty()) {
            // Bytes use the platform default charset. An empty buffer is not encoded and comes out
            // as the begin and end tags with nothing between them.
            message = encode(message.getBytes());
        }

        // Sensor's response wrapping, nothing when the encoder failed
        message = message == null ? "" : IDS_SensorResponseBeginTag + message + IDS_SensorResponseEndTag;
        // The new buffer starts empty, without the pong prefix that the constructor writes.
        stringWriter = new StringWriter();
        return message;
    }

    private static void debug(final String msg) {
        WebAppContext.debug("MessagePacker: " + msg);
    }
}
