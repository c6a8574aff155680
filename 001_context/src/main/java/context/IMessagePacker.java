package context;

import java.util.List;

import org.aspectj.lang.reflect.SourceLocation;

/**
 * Format a sensor response message so that the Acunetix Scanner can read it.
 */
public interface IMessagePacker {
    abstract void addEventLabel(String label);
    abstract void addStringData(String str);
    abstract void addArrayData(List<String> arr);
    abstract void addFileNameAndLineNumber(SourceLocation srcLoc);
    abstract void addEndIdentifier();
    abstract String popEncodedData();
}
