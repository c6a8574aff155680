package aspects;

import context.WebAppContext;
import context.events.FileEvent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Only the String-name overloads are matched. Constructors taking a File or a FileDescriptor raise
 * no event.
 */
@Aspect
public class FileAspect {

	// definition of a combined pointcut that match the signature of any String-based method call
	// for opening a File or a stream on a file 
	@Pointcut(value="((call(java.io.FileInputStream.new(java.lang.String)) || (call(java.io.FileOutputStream.new(java.lang.String)) || (call(java.io.File.new(java.lang.String)) || (call(java.io.FileReader.new(java.lang.String)) || (call(java.io.InputStream java.lang.ClassLoader.getResourceAsStream(java.lang.String)) || (call(java.io.InputStream java.lang.ClassLoader.getSystemResourceAsStream(java.lang.String)))))))) && args(fname))", argNames="fname")
	void callOpenFile(String fname) { }
	
	/**
	 * Fires before construction, so a name is recorded even when the open then fails. new
	 * File(name) counts although it opens nothing, and ClassLoader resource names are not
	 * filesystem paths.
	 */
	@Before(value="callOpenFile(fname)", argNames="fname")
    public void beforeOpenFile(String fname, JoinPoint joinPoint) {
        acuFileOpen(joinPoint, fname);
	}
	
	
	// definition of a pointcut for opening a File or a stream on a file of type java.io.FileOutputStream
	@Pointcut(value="(call(java.io.FileOutputStream.new(java.lang.String, boolean)) && args(fname, append))", argNames="fname,append")
	void callOpenFileOutputStream (String fname, boolean append) { }
	
	/**
	 * The append flag does not change the event.
	 */
	@Before(value="callOpenFileOutputStream(fname, append)", argNames="fname,append")
    public void beforeOpenFileOutputStream (String fname, boolean append, JoinPoint joinPoint) {
        acuFileOpen(joinPoint, fname);
	}
	
	
	// definition of a pointcut that match the signature of any java.io.RandomAccessFile() construction
	@Pointcut(value="(call(java.io.RandomAccessFile.new(java.lang.String, java.lang.String)) && args(fname, mode))", argNames="fname,mode")
	void callOpenFileRandomAccess(String fname, String mode) { }
	
	/**
	 * The access mode is ignored, so read-only and read-write opens are recorded alike.
	 */
	@Before(value="callOpenFileRandomAccess(fname, mode)", argNames="fname,mode")
    public void beforeOpenFileRandomAccess(String fname, String mode, JoinPoint joinPoint) {
        acuFileOpen(joinPoint, fname);
	}
	
	
	
	/** 
	 *  This method is called for all events controlled by this aspect
     */
	public void acuFileOpen(JoinPoint joinPoint, String file) {
	
		FileEvent evt = new FileEvent (joinPoint, file);
		// Only events that add accepts are logged.
		if (WebAppContext.add(evt)) {
			debug(" -> added " + evt);
		}
	}
	
	
	private static void debug(String msg) {
		WebAppContext.debug ("FileAspect: " + msg);
	}
	
	

	/***********************************************************************
	 * DON'T EDIT  BELOW
	 ***********************************************************************/

	// ajc$initFailureCause and ajc$perSingletonInstance fields introduced by compiler
	private static Throwable ajc$initFailureCause;
	public static FileAspect ajc$perSingletonInstance;

	static {
		// A construction failure is stored, not thrown, and reported by aspectOf.
		try {
			postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}
	
	public static FileAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("aspects_FileAspect",
					ajc$initFailureCause);
		} else {
			return ajc$perSingletonInstance;
		}
	}

	public static boolean hasAspect() {
		if (ajc$perSingletonInstance != null) {
			return true;
		} else {
			return false;
		}
	}

	private static void postClinit() {
		ajc$perSingletonInstance = new FileAspect();
	}

	
}
