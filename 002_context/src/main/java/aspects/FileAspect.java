/*
 * Intercepts constructors and class-loader lookups that take a file or resource name as a String
 * and reports that name as a FileEvent to WebAppContext before the call runs. Separate pointcuts
 * cover the one-String forms, the PrintStream, PrintWriter and FileWriter constructors with
 * further parameters, FileOutputStream with an append flag, and RandomAccessFile with a mode. Each
 * pointcut binds only the name. All advice goes through acuFileOpen, which sends only while
 * WebAppContext.shouldProcessHooks() holds, and aspectOf returns a singleton built when the class
 * initialises.
 */
package aspects;

import context.WebAppContext;
import context.events.FileEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * AspectJ pointcuts & aspects for file access
 */
@Aspect
public class FileAspect {

    // Open File Inputstream & Co
        @Pointcut(
        		  value = "(" +
                      "(call(java.io.FileInputStream.new(java.lang.String))" + 
			  		" || (call(java.io.FileOutputStream.new(java.lang.String))" + 
			  		" || (call(java.io.File.new(java.lang.String))" + 
			  		" || (call(java.io.FileReader.new(java.lang.String))" + 
			  		" || (call(java.io.InputStream java.lang.ClassLoader.getResourceAsStream(java.lang.String))" + 
			  		" || (call(java.io.InputStream java.lang.ClassLoader.getSystemResourceAsStream(java.lang.String))" +
			  		" || (call(java.io.PrintStream.new(java.lang.String))" + 
			  		" || (call(java.io.PrintWriter.new(java.lang.String))" + 
			  		" || call(java.io.FileWriter.new(java.lang.String))" + 
			  		" ))))))))" +   		        		  
					" && args (fname)" +  
					")" 
		  , argNames ="fname" )
        void callOpenFile(String fname){};         
        /**
         * Only String parameters match, so calls that pass a File object, such as new
         * FileInputStream(File), are not reported here. new File(String) counts even though it
         * opens nothing.
         */
        @Before(value = "callOpenFile(fname)", argNames = "fname")
        public void beforeOpenFile(String fname, JoinPoint jp){        	
        	// The name is reported exactly as given, so a relative "data/in.txt" stays relative.
        	acuFileOpen(jp, fname);
        }


      // New file Opens with additional parameters
        @Pointcut(
        		  value = "(" +
                     "(call(java.io.PrintStream.new(java.lang.String, ..))" +
					" || (call(java.io.PrintWriter.new(java.lang.String, ..))" + 
					" || call(java.io.FileWriter.new(java.lang.String, ..))" +
		  		   "))" +   		        		  
					" && args (fname, *, ..)" +  
					")" 
		  , argNames ="fname" )
        void callOpenFileWithOtherParams(String fname){};         
        /**
         * args(fname, *, ..) takes at least one further parameter, so the one-argument PrintStream,
         * PrintWriter and FileWriter constructors match only callOpenFile.
         */
        @Before(value = "callOpenFileWithOtherParams(fname)", argNames = "fname")
        public void beforeOpenFileWithOtherParams(String fname, JoinPoint jp){        	
        	// Only the leading String is passed on, and the charset, append flag or other trailing
        	// arguments are not reported.
        	acuFileOpen(jp, fname);
        }

        
        // FileOutputStream, 2 args
        @Pointcut(
        		  value = "(" +
        		          "call(java.io.FileOutputStream.new(java.lang.String, boolean))" +
                          " && args(fname, append)" +  
                          ")",
                  argNames ="fname,append" )
        void callOpenFileOutputStream(String fname, boolean append){}; 
        /**
         * The append flag is bound but not handed to acuFileOpen, so appending and truncating
         * opens reach it the same way.
         */
        @Before(value = "callOpenFileOutputStream(fname, append)", argNames = "fname,append")
        public void beforeOpenFileOutputStream(String fname, boolean append, JoinPoint jp){        	
        	acuFileOpen(jp, fname);
        }

        // RandomAccessFile, 2 args
        @Pointcut(
        		  value = "(" +
        		          "call(java.io.RandomAccessFile.new(java.lang.String, java.lang.String))" +
                          " && args(fname, mode)" +  
                          ")",
                  argNames ="fname,mode" )
        void callOpenFileRandomAccess(String fname, String mode){}; 
        /**
         * The access mode, such as "r" or "rw", is bound but not handed to acuFileOpen, so reads
         * and writes are reported alike.
         */
        @Before(value = "callOpenFileRandomAccess(fname, mode)", argNames = "fname,mode")
        public void beforeOpenFileRandomAccess(String fname, String mode, JoinPoint jp){        	
        	acuFileOpen(jp, fname);
        }

        

    public void acuFileOpen(final JoinPoint jp, final String file) {    	    	
    	// With hooks off, no FileEvent is built and the open goes ahead after just this check.
    	if (WebAppContext.shouldProcessHooks()) {
    		final FileEvent evt = new FileEvent(jp, file);    	
    		// The debug line is written only when send reports that the event went out.
    		if (WebAppContext.send(evt)){
    			debug(" -> sent "+evt);
    		}
    	}
    }
        

    private static void debug(final String msg){
        // The prefix marks these messages as coming from this aspect in WebAppContext's debug
        // output.
        WebAppContext.debug("FileAspect: "+msg);
    }	
    
    /**
     * Keeps the error, if any, thrown while creating the singleton, so that aspectOf can give it
     * as the cause.
     */
    private static Throwable ajc$initFailureCause;
    public static FileAspect ajc$perSingletonInstance;
        
    static {
        try {
            // Any Throwable is caught so that class initialisation still completes, and the
            // instance simply stays null.
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    public static FileAspect aspectOf(){
        // A missing instance becomes NoAspectBoundException carrying the stored failure.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("aspects_FileAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect()
    {
        // Answers without throwing, unlike aspectOf.
        if (ajc$perSingletonInstance != null)
            return true;
        else
            return false;
    }

    private static void ajc$postClinit()
    {
        ajc$perSingletonInstance = (new FileAspect());
    }
    
    
}
