package context;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Capture non-binary with CharArrayWriter
 * and binary responses with MyServletOutputStream
 */
public class ResponseWrapper extends HttpServletResponseWrapper {
    public final static String ACU_HEADER_BEGIN = "<!--ACUASPECT:";
    public final static String ACU_HEADER_END = "-->";
    public final static String ACU_HEADER_SEPARATOR = "|";

    private boolean getOutputStreamCalled = false;
    private boolean getWriterCalled = false;
    private boolean alreadySent = false;
    private CharArrayWriter myTextWriter;
    private MyServletOutputStream myBinaryStream;
    private HttpServletResponse origResp;
    
    public ResponseWrapper(HttpServletResponse response) {
        super(response);
        origResp = response;
        debug("ResponseWrapper created");
    }
    
    /**
     * Capture non-binary data with CharArrayWriter...
     * @return PrintWriter
     */
    @Override
    public PrintWriter getWriter() {
        debug("getWriter()");
        getWriterCalled = true;
        if (myTextWriter == null)
            myTextWriter = new CharArrayWriter();
        return new PrintWriter(myTextWriter);
    }
    
    /**
     * Capture binary output with MyServletOutputStream
     * @return ServletOutputStream
     * @throws IOException 
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        getOutputStreamCalled = true;
        debug("getOutputStream()");
        if (myBinaryStream == null)
            myBinaryStream = new MyServletOutputStream();
        return myBinaryStream;
    }
    
    /**
     * Get the real OutputStream, to be used when sending the response
     * @return ServletOutputStream
     * @throws IOException 
     */
    private ServletOutputStream getOriginalOutputStream() throws IOException {
        return this.origResp.getOutputStream();
    }
    
    /**
     * Call this method YOURSELF before returning from doFilter()
     * @return (Boolean)success
     * @throws IOException 
     */
    public boolean sendResponse() throws IOException {
        
        if (alreadySent) {
            debug("sendResponse(): alreadySent");
            return true;
        }
        
        if (getOutputStreamCalled) {
            debug("sendResponse(): binary");
            
            // with OutputStream
            ServletOutputStream out = getOriginalOutputStream();
            
            if (WebAppContext.isSpring() == WebAppContext.SPRING.FOUND) {
                ThreadContext tc = WebAppContext.getThreadContextByThreadId();
                if (tc != null) {

                    // we have a ThreadContext, send this first
                    int acuStringLen = tc.toAcunetixString().getBytes().length;
                    int originalLen = this.myBinaryStream.toByteArray().length;
                    this.origResp.setContentLength(acuStringLen + originalLen);
                    out.write(tc.toAcunetixString().getBytes());
                }
            }
            
            // Send binary response to original OutputStream
            out.write(myBinaryStream.toByteArray());
            out.close();
            alreadySent = true;
        } else if (getWriterCalled) {
            debug("sendResponse(): non-binary");
            
            // with Writer
            assert myTextWriter != null;
            debug("sendResponse(): myTextWriter is " + myTextWriter.size() + " bytes long");
            debug("sendResponse(): contentType is " + this.getContentType());
            
            // Retrieve ThreadContext stored for the current thread id
            ThreadContext tc = WebAppContext.getThreadContextByThreadId();
            
            // Send text response to original Writer
            PrintWriter originalWriter = this.origResp.getWriter();
            String originalHTML = myTextWriter.toString();
            CharArrayWriter modifiedWriter = new CharArrayWriter();
            if (tc != null)
                modifiedWriter.write(tc.toAcunetixString());
            modifiedWriter.write(originalHTML);
            String modified = modifiedWriter.toString();
            // In bytes of the response's encoding, set before the body is written
            this.origResp.setContentLength(modified.getBytes(this.origResp.getCharacterEncoding()).length);
            originalWriter.write(modified);
            originalWriter.close();
            alreadySent = true;
        } else {
            debug("sendResponse(): wrapper not used (nothing written?)...");
            return false;
        }
        return true;
    }
    
    private void debug(final String msg) {
        WebAppContext.debug("ResponseWrapper(" + this.toString() + "): " + msg);
    }
}
