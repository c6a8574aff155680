/*
 * Serializes scanner events into one text buffer of 8-digit hex lengths and counts, each followed
 * by its data, with an "n" closing each record. Every buffer starts with a fixed pong record.
 * popEncodedData appends sensor-version and scan-id records, Base64-encodes the whole text and
 * resets the buffer for the next batch. The Java version and the Base64 encoder method are
 * resolved reflectively and cached in static fields shared by all instances.
 */
package context;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.reflect.SourceLocation;

public class MessagePacker implements IMessagePacker {
	private static final String IDS_StringIdentificator = "s";	// string data item info
	private static final String IDS_ArrayIdentificator = "a";	// array data item info
	private static final String IDS_EndIdentificator = "n"; 	// end-of-line character

	// 4 bytes (8 hex digits) used for numbers
	private static final String IDS_NumberFormat = "%08X";

	/**
	 * Laid out like a record: length 4, the label, an end mark, then sixteen zero digits for an
	 * absent file name and line number, and an end mark.
	 */
	private static final String IDS_PongMessage = "" 
							+ "00000004" // Length
							+ "PONG"	 // PING-PONG
							+ "n"		 // end-of-event
							+ "0000000000000000"
							+ "n";	 	 // end-of-event

	private static final int NO_FILENAME = 0;
	private static final int NO_LINE_NUM = 0;
	/**
	 * -1 means not yet parsed or parsing failed. While it stays -1, each constructor parses again.
	 */
	private static float JVM_VERSION = -1;
	private static Object invoker = null;
	private static Method encodeMethod = null;

	private StringWriter stringWriter;

	private String scanId;

	public MessagePacker() {
		if (JVM_VERSION == -1) {
			try {
				String jvm = System.getProperty("java.version"); 
				debug("java.verion=" + jvm);
				int firstDot = jvm.indexOf(".");
				int secondDot = firstDot > 0 ? jvm.indexOf(".", firstDot + 1) : -1;
				// Keeps major.minor: "11.0.2" gives "11.0", which parses to 11.0. A version with
				// no dot, such as "17", is parsed whole. A version like "9-ea" fails, and the
				// value stays -1.
				String version = secondDot > 0 ? jvm.substring(0, secondDot) : jvm;
				JVM_VERSION = Float.parseFloat(version);
				debug("Java version detected: " + JVM_VERSION);
			}catch (NumberFormatException | IndexOutOfBoundsException e) {
				debug("Failed to read Java version");
			}
		}
		reset();
	}

	private Method getEncoder(float jvmVersion) {
	
		try {
			// Reads the static field, not the parameter. Newer runtimes such as 11 or 17 store the
			// java.util.Base64 encoder object in invoker. Otherwise, including -1, the static
			// DatatypeConverter method is used and invoker stays null.
			if (JVM_VERSION >= 1.8) {
				Class<?> clsBase64 = Class.forName("java.util.Base64");
				Method getEncoder = clsBase64.getDeclaredMethod("getEncoder");
				
				invoker = getEncoder.invoke(null);
				Class<?> clsBase64Encoder = invoker.getClass();
				return clsBase64Encoder.getDeclaredMethod("encodeToString", new Class<?>[] { byte[].class });
			} else {
				Class<?> dtcClass = Class.forName("javax.xml.bind.DatatypeConverter");
				return dtcClass.getDeclaredMethod("printBase64Binary", new Class<?>[] { byte[].class });
			}
		} catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
				| SecurityException | IllegalArgumentException e) {
			debug("Failed to load Base64 encoder method");
		}
		return null;
	}

	private String encode(byte[] bytes) {
		// Cached after the first successful lookup. A failed lookup leaves it null, so the lookup
		// is retried on each call and encode returns null.
		if (encodeMethod == null) {
			encodeMethod = getEncoder(JVM_VERSION);
		}
		if (encodeMethod != null) {
			try {
				return (String) encodeMethod.invoke(invoker, new Object[] { bytes });
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				debug("Failed to execute Base64 encoder method");
			}
		}
		return null;
	}
	
	private void addNumber(int number) {
		// Zero-padded, uppercase, two's complement for negatives: 5 becomes 00000005 and -1
		// becomes FFFFFFFF.
		stringWriter.append(String.format(IDS_NumberFormat, number));
	}

	private void addString(String message) {
		// The length counts UTF-16 chars, not bytes, so "PONG" becomes 00000004PONG.
		addNumber(message.length());
		stringWriter.append(message);
	}

	@Override
	public void addEventLabel(String label) {
		addString(label);
	}

	@Override
	public void addStringData(String message) {
		// The marker goes before the length: "ab" becomes s00000002ab, and null becomes s00000000.
		stringWriter.append(IDS_StringIdentificator);
		if (message == null) {
			message = "";
		}
		addString(message);
	}

	@Override
	public void addArrayData(List<String> messageList) {
		stringWriter.append(IDS_ArrayIdentificator);
		// For example, ["x"] becomes a00000001 followed by 00000001x. Null elements are written as
		// empty strings.
		addNumber(messageList.size());
		for (String message : messageList) {
			addString(message == null ? "" : message);
		}
	}

	private void unknownFileNameAndLineNumber() {
		addNumber(NO_FILENAME);
		addNumber(NO_LINE_NUM);
	}

	@Override
	public void addFileNameAndLineNumber(SourceLocation srcLocation) {
		addFileNameAndLineNumber(srcLocation, null);
	}

	@Override
	public List<String> addFileNameAndLineNumber(SourceLocation srcLocation, StackTraceElement[] stack) {
		// A missing location or an empty file name both write two zero numbers. The stack list is
		// returned only when a stack is given, otherwise null.
		if (srcLocation != null) {
			String fileName = srcLocation.getFileName();
			int lineNumber = srcLocation.getLine();
			if (fileName == null || fileName.isEmpty()) {
				unknownFileNameAndLineNumber();
			} else {
				addString(fileName);
				addNumber(lineNumber);
			}
		} else {
			unknownFileNameAndLineNumber();
		}

		if (stack != null) {
			return processStack(stack);
		}

		return null;
	}

	@Override
	public void addEndIdentifier() {
		stringWriter.append(IDS_EndIdentificator);
	}

	@Override
	public void addSensorVersion() {
		addEventLabel("sv");
		addStringData(WebAppContext.ACUNETIX_SENSOR_VERSION);
		unknownFileNameAndLineNumber();
		addEndIdentifier();
	}

	public void addScanId() {
		// Writes no record when no scan id has been set.
		if (scanId != null) {
			addEventLabel("scan-id");
			ArrayList<String> data = new ArrayList<String>();
			data.add(scanId);
			addArrayData(data);
			unknownFileNameAndLineNumber();
			addEndIdentifier();
		}
	}

	@Override
	public String popEncodedData() {
		// These run on every pop, so each message ends with the version record and, if set, the
		// scan-id record after the queued events.
		addSensorVersion();
		addScanId();

		String message = stringWriter.toString();
		debug("Sending to scanner: " + message);
		if (message.isEmpty() == false) {
			// getBytes uses the platform default charset. The result is null when no Base64
			// encoder could be loaded.
			message = encode(message.getBytes());
		}

		// Runs after the text is read, so the next batch again starts from the pong prefix alone.
		reset();

		return message;
	}

	private static void debug(String msg) {
		WebAppContext.debug("MessagePacker: " + msg);
	}

	private void reset() {
		stringWriter = new StringWriter();
		stringWriter.append(IDS_PongMessage);
	}

	/**
	 * Searching from index 1, skips past the first run of ".aj" frames. For files [A, B, X.aj,
	 * Y.aj, C], topAJ=2 and bottomAJ=4, so only C onward is kept. With no ".aj" frame, or one that
	 * runs to the end, bottomAJ stays 0 and every frame is kept.
	 */
	private List<String> processStack(StackTraceElement[] stack) {
		int topAJ = 0, bottomAJ = 0;
		for (int i = 1; i < stack.length; i++) {
			if (String.valueOf(stack[i].getFileName()).endsWith(".aj")) {
				topAJ = i;
				break;
			}
		}
		for (int i = topAJ; i < stack.length; i++) {
			if (!String.valueOf(stack[i].getFileName()).endsWith(".aj")) {
				bottomAJ = i;
				break;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = bottomAJ; i < stack.length; i++) {
			sb.append("    ").append(stack[i].getClassName()).append(":")
				.append(stack[i].getLineNumber()).append(":")
				.append(stack[i].getMethodName())
				.append("()\n");
		}
		// All kept frames go into one string, one "    Class:line:method()" line per frame.
		List<String> filtered = new ArrayList<>(3);
		filtered.add(sb.toString());
		return filtered;
	}

	@Override
	public void setScanId(String scanId) {
		this.scanId = scanId;
	}
}
