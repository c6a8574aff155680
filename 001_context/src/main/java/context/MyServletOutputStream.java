/*
 * Collects every byte written to this servlet output stream in memory instead of sending it, so
 * that toByteArray can return them all at once.
 */
package context;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Keeps what is written, to be sent later by ResponseWrapper
 */
public class MyServletOutputStream extends ServletOutputStream {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void write(final int b) {
        buffer.write(b);
    }

    @Override
    public boolean isReady() {
        // Writes only go to memory and never block, so the stream always reports ready.
        return true;
    }

    @Override
    public void setWriteListener(final WriteListener writeListener) {
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
