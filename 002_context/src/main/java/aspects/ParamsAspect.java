/*
 * Reports each read of a named HTTP request parameter as a ParameterEvent before the read happens.
 * Pointcuts cover getParameter and getParameterValues on both the javax.servlet and
 * jakarta.servlet HttpServletRequest types. Each binds the parameter name and the target request,
 * wraps the request in a RequestObject and passes both to acuParam. acuParam sends only while
 * WebAppContext.shouldProcessHooks() holds, and aspectOf returns a singleton created when the
 * class initialises.
 */
package aspects;

import context.WebAppContext;
import context.events.ParameterEvent;
import context.tomcat.RequestObject;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * AspectJ pointcuts & aspects for Params
 */
@Aspect
public class ParamsAspect {

    // getParameter
        @Pointcut(
        		  value = "(" +
        		          "call( java.lang.String javax.servlet.http.HttpServletRequest.getParameter(java.lang.String) )" +
                          " && args(paramName) && target(req) " +
                          ")",
                  argNames ="paramName,req" )	
        void callGetParameter(String paramName, final HttpServletRequest req){}; 
        /**
         * target(req) binds the request whose getParameter is called.
         */
        @Before(value = "callGetParameter(param, req)", argNames = "param,req")
        public void beforeGetParameter(String param, final HttpServletRequest req, JoinPoint jp){        	
        	// A new RequestObject is built on every call, before the hook check in acuParam, so
        	// this allocation happens even when hooks are off.
        	acuParam(jp, new RequestObject(req), param);
        }
        
    // getParameterValues
        @Pointcut(
        		  value = "(" +
        		          "call(java.lang.String[] javax.servlet.http.HttpServletRequest.getParameterValues(java.lang.String)) && args(param) && target(req)" +
                           ")",
                  argNames ="param,req" )	
        void callGetParameterValues(String param, final HttpServletRequest req){}; 
        /**
         * getParameterValues takes the same path as getParameter, with just the name and request
         * bound.
         */
        @Before(value = "callGetParameterValues(param, req)", argNames = "param,req")
        public void beforeGetParameterValues(String param, final HttpServletRequest req, JoinPoint jp){        	
        	acuParam(jp, new RequestObject(req), param);
        }
    
    
    /********* Servlet API > 4.0 ************/
    // getParameter
        @Pointcut(
                value = "(" +
                        "call( java.lang.String jakarta.servlet.http.HttpServletRequest.getParameter(java.lang.String) )" +
                        " && args(paramName) && target(req) " +
                        ")",
                        argNames ="paramName,req" )	
        void callGetParameter10(String paramName, final jakarta.servlet.http.HttpServletRequest req){}; 
        /**
         * This mirrors the javax pointcut for the jakarta.servlet request type, so reads are seen
         * under either servlet API. RequestObject is built from both request types.
         */
        @Before(value = "callGetParameter10(param, req)", argNames = "param,req")
        public void beforeGetParameter10(String param, final jakarta.servlet.http.HttpServletRequest req, JoinPoint jp){        	
            acuParam(jp, new RequestObject(req), param);
        }
     
        // getParameterValues
        @Pointcut(
                value = "(" +
                        "call(java.lang.String[] jakarta.servlet.http.HttpServletRequest.getParameterValues(java.lang.String)) && args(param) && target(req)" +
                        ")",
                        argNames ="param,req" )	
        void callGetParameterValues10(String param, final jakarta.servlet.http.HttpServletRequest req){}; 
        @Before(value = "callGetParameterValues10(param, req)", argNames = "param,req")
        public void beforeGetParameterValues10(String param, final jakarta.servlet.http.HttpServletRequest req, JoinPoint jp){        	
            acuParam(jp, new RequestObject(req), param);
        }
        
    // ################ Params pointcuts actions

    public void acuParam(final JoinPoint jp, final RequestObject req, final String paramName) {    	    	
    	// With hooks off, no ParameterEvent is created, though the RequestObject already exists.
    	if (WebAppContext.shouldProcessHooks()) {
    		final ParameterEvent evt = new ParameterEvent(jp, req, paramName);    	
    		// The event is logged only when send returns true.
    		if (WebAppContext.send(evt)){
    			debug(" -> sent "+evt);
    		}
    	}
    }

    private static void debug(final String msg){
        // The prefix marks these messages as coming from this aspect in WebAppContext's debug
        // output.
        WebAppContext.debug("ParamAspect: "+msg);
    }	
    
    /**
     * Holds the error thrown while creating the singleton, if any, for aspectOf to report.
     */
    private static Throwable ajc$initFailureCause;
    public static ParamsAspect ajc$perSingletonInstance;
        
    static {
        try {
            // Any Throwable is caught so that class initialisation still succeeds, and a failure
            // shows up later through aspectOf.
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    public static ParamsAspect aspectOf(){
        // An unset instance leads to NoAspectBoundException, with the stored failure attached as
        // the cause.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("aspects_ParamsAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect()
    {
        // Checks for the instance without the exception path of aspectOf.
        if (ajc$perSingletonInstance != null)
            return true;
        else
            return false;
    }

    private static void ajc$postClinit()
    {
        ajc$perSingletonInstance = (new ParamsAspect());
    }
    
    
}
