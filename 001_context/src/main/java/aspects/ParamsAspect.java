/*
 * Records each HttpServletRequest.getParameter and getParameterValues call as a ParameterEvent in
 * WebAppContext before the call runs. Both before-advices funnel into acuParam, which wraps the
 * target request in a RequestObject and logs only when WebAppContext.add accepts the event. The
 * static initializer creates one aspect instance; aspectOf returns it, or throws
 * NoAspectBoundException carrying the stored cause if creation failed.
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

@Aspect
public class ParamsAspect {


	// definition of a pointcut that match the signature of any HttpServletRequest.getParameter() call
	@Pointcut(value="(call(java.lang.String javax.servlet.http.HttpServletRequest.getParameter(java.lang.String)) && (args(paramName) && target(req)))", argNames="paramName,req")
	void callGetParameter(String paramName,HttpServletRequest req) { }
	
	@Before(value = "callGetParameter(param, req)", argNames="param,req")
	public void beforeGetParameter(String param, HttpServletRequest req, JoinPoint joinPoint) {
		// The request comes from target(req), so the event belongs to the request whose parameter
		// is being read.
		acuParam (joinPoint, req, param);
	}
	
	
	
	// definition of a pointcut that match the signature of any HttpServletRequest.getParameterValues() call
	@Pointcut(value="(call(java.lang.String[] javax.servlet.http.HttpServletRequest.getParameterValues(java.lang.String)) && (args(param) && target(req)))", argNames="param,req")
	void callGetParameterValues(String param,HttpServletRequest req) { }
	
	@Before(value = "callGetParameterValues(param, req)", argNames="param,req")
	public void beforeGetParameterValues(String param, HttpServletRequest req, JoinPoint joinPoint) {
		// Handled like getParameter: only the parameter name is recorded, not the returned values.
		acuParam (joinPoint, req, param);
	}
	
	
	/** 
	 *  questo metodo viene toccato da tutti gli eventi cattutati di questa classe
     */
	public void acuParam(JoinPoint joinPoint,HttpServletRequest req, String paramName) {
		ParameterEvent evt = new ParameterEvent (joinPoint, new RequestObject(req), paramName);
		// The event is built on every call, but the debug line is written only when add returns
		// true.
		if (WebAppContext.add(evt)) {
			debug(" -> added " + evt);
		}
	}
	
	
	private static void debug(String msg) {
		WebAppContext.debug("ParamAspect: " + msg);
	}

	
	
	/**
	 * DON'T EDIT  BELOW
	 */
	// ajc$initFailureCause and ajc$perSingletonInstance fields introduced by
	// compiler
	private static Throwable ajc$initFailureCause;
	public static ParamsAspect ajc$perSingletonInstance;

	static {
		try {
			postClinit();
		} catch (Throwable e) {
			// The failure is stored instead of thrown, so class loading still succeeds and
			// aspectOf reports the cause later.
			ajc$initFailureCause = e;
		}
	}

	public static ParamsAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("aspects_ParamsAspect",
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
		ajc$perSingletonInstance = new ParamsAspect();
	}

}
