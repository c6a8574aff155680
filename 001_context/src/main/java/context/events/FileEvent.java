package context.events;

import org.aspectj.lang.JoinPoint;

/**
 * Represents access to a file.
 */

public class FileEvent extends StringEvent {

    /**
     * Labelled "File_Open"; the path is sent exactly as given.
     */
    public FileEvent(JoinPoint joinPoint, String path) {
        super(joinPoint, "File_Open", path);
    }
}
