/*
 * Intercepts calls that start a process or load a native library and reports each one as an
 * ExecEvent to WebAppContext before the call runs. Each pointcut matches one Runtime.exec
 * overload, the four load and loadLibrary methods, or ProcessBuilder.start. Its advice reduces the
 * arguments to one command string: arrays are joined with spaces, and a ProcessBuilder's command
 * list is flattened by AspectJUtils. Environment and directory arguments are bound but dropped.
 * Every path ends in acuExecCmd, which builds and sends the event only while
 * WebAppContext.shouldProcessHooks() holds, and aspectOf hands woven code a singleton created when
 * the class initialises.
 */
package aspects;

import context.WebAppContext;
import context.events.ExecEvent;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

import utils.AspectJUtils;

/**
 * AspectJ pointcuts & aspects for process execution and native library loading
 */
@Aspect
public class ExecAspect {

	// ################ Exec pointcuts
	
    // Exec cmd
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.Process java.lang.Runtime.exec(java.lang.String))" +
                          " && args(cmd)" +  
                          ")",
                  argNames ="cmd" )
        void callExecCmd(String cmd){}; 
        /**
         * The call pattern names the exact parameter list, so only Runtime.exec(String) matches
         * here and each other overload needs its own pointcut.
         */
        @Before(value = "callExecCmd(cmd)", argNames = "cmd")
        public void beforeExecCmd(String cmd, JoinPoint jp){        	
        	// The string goes through unchanged, so "ls -l /tmp" becomes the reported command as
        	// written.
        	acuExecCmd(jp, cmd);
        }
    
    // Exec cmds array
        // with Process
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.Process java.lang.Runtime.exec(java.lang.String[]))" +
                          " && args(cmd)" +  
                          ")",
                  argNames ="cmd" )
        void callExecCmdsArray(String[] cmd){}; 
        @Before(value = "callExecCmdsArray(cmd)", argNames = "cmd")
        public void beforeExecCmdsArray(String[] cmd, JoinPoint jp){        	
        	// acuExecCmds joins the elements with single spaces, so {"ls", "-l"} is reported as
        	// "ls -l".
        	acuExecCmds(jp, cmd);
        }
        
        // with Process, array, String[]
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.Process java.lang.Runtime.exec(java.lang.String[], java.lang.String[]))" +
                          " && args(cmd, p1)" +  
                          ")",
                  argNames ="cmd,p1" )
        void callExecCmdsArrayEnv(String[] cmd, String[] p1){}; 
        /**
         * The environment array p1 is bound only to fit the signature, and only the command array
         * reaches the event.
         */
        @Before(value = "callExecCmdsArrayEnv(cmd, p1)", argNames = "cmd,p1")
        public void beforeExecCmdsArrayEnv(String[] cmd, String[] p1, JoinPoint jp){        	
        	acuExecCmds(jp, cmd);
        }
        
        // with Process, array, String[], File
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.Process java.lang.Runtime.exec(java.lang.String[], java.lang.String[], java.io.File))" +
                          " && args(cmd, p1, p2)" +  
                          ")",
                  argNames ="cmd,p1,p2" )
        void callExecCmdsArrayEnvDir(String[] cmd, String[] p1, File p2){}; 
        /**
         * The environment and working directory are dropped, so the event holds just the joined
         * command array.
         */
        @Before(value = "callExecCmdsArrayEnvDir(cmd, p1, p2)", argNames = "cmd,p1,p2")
        public void beforeExecCmdsArrayEnvDir(String[] cmd, String[] p1, File p2, JoinPoint jp){        	
        	acuExecCmds(jp, cmd);
        }
    
        // Exec cmd + Env variable
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.Process java.lang.Runtime.exec(java.lang.String, java.lang.String[]))" +
                          " && args(cmd, p1)" +  
                          ")",
                  argNames ="cmd,p1" )
        void callExecCmdEnv(String cmd, String[] p1){}; 
        @Before(value = "callExecCmdEnv(cmd, p1)", argNames = "cmd,p1")
        public void beforeExecCmdEnv(String cmd, String[] p1, JoinPoint jp){        	
        	// The command is a plain String here, so it needs no joining, and the environment is
        	// not reported.
        	acuExecCmd(jp, cmd);
        }

        // Exec cmd + Env variable + working directory
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.Process java.lang.Runtime.exec(java.lang.String, java.lang.String[], java.io.File))" +
                          " && args(cmd, p1, p2)" +  
                          ")",
                  argNames ="cmd,p1,p2" )
        void callExecCmdArrayEnvDir(String cmd, String[] p1, File p2){}; 
        @Before(value = "callExecCmdArrayEnvDir(cmd, p1, p2)", argNames = "cmd,p1,p2")
        public void beforeExecCmdArrayEnvDir(String cmd, String[] p1, File p2 , JoinPoint jp){        	
        	// This matches exec(String, String[], File), whose command is a single String, so it
        	// goes to acuExecCmd rather than acuExecCmds.
        	acuExecCmd(jp, cmd);
        }
        
        //lib-loading
        @Pointcut(
                value = "(" +
                "(call(void java.lang.Runtime.load(java.lang.String)) || (call(void java.lang.Runtime.loadLibrary(java.lang.String)) "
                + "|| (call(void java.lang.System.load(java.lang.String)) || call(void java.lang.System.loadLibrary(java.lang.String)))))"
                + " && args(fname)" +  
                ")",
        argNames ="fname" )
        void callLoadLib(String fname){}; 
        /**
         * One advice covers Runtime.load, Runtime.loadLibrary, System.load and System.loadLibrary,
         * and it sends the library name or path down the same ExecEvent path as a command, with
         * the JoinPoint passed along as for exec calls.
         */
        @Before(value = "callLoadLib(fname)", argNames = "fname")
        public void beforeLoadLib(String fname, JoinPoint jp){        	
        	acuExecCmd(jp, fname);
        }
        
        // ProcessBuilder
        @Pointcut(
        		value = "(" +
        		 "call(java.lang.Process java.lang.ProcessBuilder.start(..))"
        		 + " && target(pb)" +  
        		")",
        		argNames ="pb")
        void callProcessBuilderStart(final ProcessBuilder pb){}; 
        /**
         * target(pb) binds the builder being started, and start matches with any arguments. Its
         * command is read at call time, so changes made to the builder before start are what get
         * reported.
         */
        @Before(value = "callProcessBuilderStart(pb)", argNames = "pb")
        public void beforeProcessBuilderStart(ProcessBuilder pb, JoinPoint jp){        	
        	acuExecProcessBuilder(jp, pb);
        }
        
        
        
        
    // ################ Exec pointcuts actions

    public void acuExecProcessBuilder(final JoinPoint jp, final ProcessBuilder pb) {
        // With a null builder no event is sent.
        if(pb!=null) {
    	    // pb.command() gives the builder's current argument list, and flattenStringList turns
    	    // it into one string for the shared reporting path.
    	    acuExecCmd(jp, AspectJUtils.flattenStringList(pb.command()));
        }
    }
    
    public void acuExecCmd(final JoinPoint jp, final String cmd) {    	    	
    	// When hooks are off, no event is built or sent, and the intercepted call goes ahead after
    	// just this check.
    	if (WebAppContext.shouldProcessHooks()) {
    		final ExecEvent evt = new ExecEvent(jp, cmd);    	
    		// The event is logged only when send returns true, so an event that is not sent leaves
    		// no debug line.
    		if (WebAppContext.send(evt)){
    			debug(" -> sent "+evt);
    		}
    	}
    }
    
    public void acuExecCmds(final JoinPoint jp, final String[] cmd) {    	
    	// String.join throws NullPointerException for a null array, renders a null element as
    	// "null" and turns an empty array into "".
    	acuExecCmd(jp, String.join(" ", cmd));
    }
        

    private static void debug(final String msg){
        // The prefix marks these messages as coming from this aspect in WebAppContext's debug
        // output.
        WebAppContext.debug("ExecAspect: "+msg);
    }	
    
    /**
     * Keeps whatever the static initialiser threw while creating the singleton, so that aspectOf
     * can report it as the cause.
     */
    private static Throwable ajc$initFailureCause;
    /**
     * The single instance that aspectOf returns. It stays null if creating it failed.
     */
    public static ExecAspect ajc$perSingletonInstance;
        
    static {
        try {
            // Catching Throwable stops class initialisation from failing, and the error is stored
            // for aspectOf to report.
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    public static ExecAspect aspectOf(){
        // If the singleton was never set, this throws NoAspectBoundException with the stored
        // failure as its cause.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("aspects_ExecAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect()
    {
        // Lets callers test for the instance without risking the exception aspectOf throws.
        if (ajc$perSingletonInstance != null)
            return true;
        else
            return false;
    }

    private static void ajc$postClinit()
    {
        ajc$perSingletonInstance = (new ExecAspect());
    }
    
    
}
