package context;

import java.util.List;

import org.aspectj.lang.reflect.SourceLocation;

/**
 * Format a batch of sensor events so that the agent can read it.
 */
public interface IMessagePacker {
    abstract void addEventLabel(String label);
    abstract void addStringData(String str);
    abstract void addArrayData(List<String> arr);
    abstract void addFileNameAndLineNumber(SourceLocation srcLoc);
    abstract List<String> addFileNameAndLineNumber(SourceLocation srcLoc, StackTraceElement[] stack);
    abstract void addEndIdentifier();
    abstract void addSensorVersion();
    abstract String popEncodedData();
    abstract void setScanId(String scanId);
}
