package aspects;

import context.WebAppContext;
import context.events.ExecEvent;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * One shared instance advises calls to the six Runtime.exec overloads only. ProcessBuilder and
 * other process APIs are not matched and raise no event.
 */
@Aspect
public class ExecAspect {
	
	// definition of a pointcut that match the signature of any Java.lang.Runtime.exec() method call
	@Pointcut(value="(call(java.lang.Process java.lang.Runtime.exec(java.lang.String)) && args(cmd))", argNames="cmd")
	void callExecCmd(String cmd) { }
	
	/**
	 * Runs before the call, so the event is recorded even when exec then throws or the command
	 * never starts.
	 */
	@Before(value="callExecCmd(cmd)", argNames="cmd")
    public void beforeExecCmd(String cmd, JoinPoint joinPoint) {
		acuExecCmd(joinPoint, cmd);
	}
	
	
	// definition of a pointcut that match the signature of any Java.lang.Runtime.exec() method call
	@Pointcut(value="(call(java.lang.Process java.lang.Runtime.exec(java.lang.String[])) && args(cmd))", argNames="cmd")
	void callExecCmdsArray(String[] cmd) { }
	
	@Before(value="callExecCmdsArray(cmd)", argNames="cmd")
    public void beforeExecCmdsArray(String[] cmd, JoinPoint joinPoint) {
		acuExecCmds(joinPoint, cmd);
	}
	
	
	// definition of a pointcut that match the signature of any Java.lang.Runtime.exec() method call
	@Pointcut(value="(call(java.lang.Process java.lang.Runtime.exec(java.lang.String[], java.lang.String[])) && args(cmd, p1))", argNames="cmd,p1")
	void callExecCmdsArrayEnv(String[] cmd, String[] p1) { }
	
	/**
	 * The environment array is bound only to match the signature and is not part of the event.
	 */
	@Before(value="callExecCmdsArrayEnv(cmd, p1)", argNames="cmd,p1")
    public void beforeExecCmdsArrayEnv(String[] cmd, String[] p1, JoinPoint joinPoint) {
		acuExecCmds(joinPoint, cmd);
	}
	
	
	// definition of a pointcut that match the signature of any Java.lang.Runtime.exec() method call
	@Pointcut(value="(call(java.lang.Process java.lang.Runtime.exec(java.lang.String[], java.lang.String[], java.io.File)) && args(cmd, p1,p2))", argNames="cmd,p1,p2")
	void callExecCmdsArrayEnvDir(String[] cmd, String[] p1, File p2) { }
	
	/**
	 * The environment and working directory are ignored. Only the command array is passed on.
	 */
	@Before(value="callExecCmdsArrayEnvDir(cmd, p1, p2)", argNames="cmd,p1,p2")
    public void beforeExecCmdsArrayEnvDir(String[] cmd, String[] p1, File p2, JoinPoint joinPoint) {
		acuExecCmds(joinPoint, cmd);
	}
	
	
	
	// definition of a pointcut that match the signature of any Java.lang.Runtime.exec() method call
	@Pointcut(value="(call(java.lang.Process java.lang.Runtime.exec(java.lang.String, java.lang.String[])) && args(cmd, p1))", argNames="cmd,p1")
	void callExecCmdEnv(String cmd, String[] p1) { }
	
	@Before(value="callExecCmdEnv(cmd, p1)", argNames="cmd,p1")
    public void beforeExecCmdEnv(String cmd, String[] p1, JoinPoint joinPoint) {
		acuExecCmd(joinPoint, cmd);
	}
	
	
	// definition of a pointcut that match the signature of any Java.lang.Runtime.exec() method call
	@Pointcut(value="(call(java.lang.Process java.lang.Runtime.exec(java.lang.String, java.lang.String[], java.io.File)) && args(cmd,p1,p2))", argNames="cmd,p1,p2")
	void callExecCmdArrayEnvDir(String cmd, String[] p1, File p2) { }
	
	@Before(value="callExecCmdArrayEnvDir(cmd, p1, p2)", argNames="cmd,p1,p2")
    public void beforeExecCmdArrayEnvDir(String cmd, String[] p1, File p2, JoinPoint joinPoint) {
		acuExecCmd(joinPoint, cmd);
	}

	
	/** 
	 *  This method is called from the methods above when an exec() operation must be monitored
     */
	public void acuExecCmd(JoinPoint joinPoint, String cmd) {
		ExecEvent evt = new ExecEvent (joinPoint, cmd);
		// add may refuse the event. Only accepted events are logged.
		if (WebAppContext.add(evt)) {
			debug(" -> added " + evt);
		}
	}
	
	
	/** 
	 *  This method is called from the methods above when an execs() operation must be monitored
     */
	public void acuExecCmds(JoinPoint joinPoint, String[] cmd) {
		acuExecCmd (joinPoint, String.join(" ", cmd));
	}
	
	
	private static void debug(String msg) {
		WebAppContext.debug ("ExecAspect: " + msg);
	}
	
	

	/***********************************************************************
	 * DON'T EDIT  BELOW
	 ***********************************************************************/
	
	// ajc$initFailureCause and ajc$perSingletonInstance fields introduced by compiler
	private static Throwable ajc$initFailureCause;
	public static ExecAspect ajc$perSingletonInstance;

	static {
		// An exception while creating the instance is stored rather than thrown, so class loading
		// still succeeds and the cause surfaces later from aspectOf.
		try {
			postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	/**
	 * Throws NoAspectBoundException, carrying the stored cause, when construction failed.
	 * Otherwise it always returns the same instance.
	 */
	public static ExecAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("aspects_ExecAspect",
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
		ajc$perSingletonInstance = new ExecAspect();
	}
	
}
