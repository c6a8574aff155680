package aspects;

import context.ResponseWrapper;
import context.WebAppContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.CFlowCounter;

/**
 * This is the aspect attached to the business logic
 */
@Aspect
public class ServiceAspect {
	
	// definizione del pointcut sul servizio JSP indicando i parametri della pagina
	@Pointcut(value="(within(javax.servlet.jsp.HttpJspPage+)) && (execution(public void _jspService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)) && (args(request,response) && !cflow(processServlet(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse))))", argNames="request,response")
	void processJSP(HttpServletRequest request, HttpServletResponse response) { }
	
	/**
	 * The !cflow(processServlet) clause skips a JSP executing inside an advised servlet, so a
	 * forwarded or included page is handled once, by the outer advice.
	 */
	@Around (value="processJSP(req, resp)", argNames="req,resp,thisJoinPoint")
	public Object processJspAround(HttpServletRequest req, HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) throws IOException {
		try {
			debug("before-jsp-process(" + req.getRequestURL() + ")"); 
			
			HttpServletResponse responseToUse = resp;
			// A non-null wrapper replaces the response passed on, so the page writes into the
			// wrapper rather than directly to the container.
			ResponseWrapper wrapperResponse = WebAppContext.handleRequest(req, responseToUse);
			if (wrapperResponse != null) {
				// qui è avvenuta un'intercettazione
				responseToUse = wrapperResponse;
			}
			
			// Questa è la chiamata standard del one-served-method Around
			Object objToReturn = proceedJsp(req, responseToUse, thisJoinPoint);
		    
		    // sendResponse runs only after the page has returned, once everything written to the
		    // wrapper is complete.
		    if (wrapperResponse != null) {
		    	// se il response mi è stato intercettato puo' diventare che ci sia del software
		    	// da fare lato container
		    	wrapperResponse.sendResponse();
		    }
		    
			// Runs last after a normal return. When the advised method throws, sendResponse is not
			// reached and the catch below ends the context.
			WebAppContext.terminateThreadContext();
			
			return objToReturn;
		} catch (Throwable t) {
			// exceptions of the advised method are passed on unchanged
			WebAppContext.terminateThreadContext();
			throw rethrow(t);
		}
	}

	
	
	// definition of a pointcut that match the performance of any Servlet of the WWW page
	@Pointcut(value="(within(javax.servlet.http.HttpServlet+)) && (!within(javax.servlet.jsp.HttpJspPage+)) && ((execution(* javax.servlet.http.HttpServlet.do*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)) || execution(* javax.servlet.http.HttpServlet.service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))) && (!within(javax..*))) && (args(request,response))", argNames="request,response") 
	void processServlet(HttpServletRequest request, HttpServletResponse response) { }	
	
	/**
	 * !within(javax..*) keeps the servlet API's own implementations out, and !within(HttpJspPage+)
	 * leaves pages to processJSP, so each request is advised by one of the two.
	 */
	@Around (value="processServlet(req, resp)", argNames="req,resp,thisJoinPoint")
	public Object processServletAround(HttpServletRequest req, HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) throws IOException {
		try {
			debug("before-servlet-process(" + req.getRequestURL() + ")");
			HttpServletResponse responseToUse = resp;
			ResponseWrapper wrapperResponse = WebAppContext.handleRequest(req, responseToUse);
			if (wrapperResponse != null) {
				// qui è avvenuta un'intercettazione
				responseToUse = wrapperResponse;
			}
			
			// Questa è la chiamata standard del one-served-method Around
			Object objToReturn = proceedServlet(req, responseToUse, thisJoinPoint);
		    
		    if (wrapperResponse != null) {
		    	// se il response mi è stato intercettato puo' diventare che ci sia del software
		    	// da fare lato container
		    	wrapperResponse.sendResponse();
		    }
		    
			WebAppContext.terminateThreadContext();
			
			return objToReturn;
		} catch (Throwable t) {
			// exceptions of the advised method are passed on unchanged
			WebAppContext.terminateThreadContext();
			throw rethrow(t);
		}
	}
	

	private static void debug(String msg) {
		WebAppContext.debug("ServiceAspect: " + msg);
	}
	

	/***********************************************************************
	 * DON'T EDIT  BELOW
	 ***********************************************************************/

	// ajc$cflowCounter$0, ajc$initFailureCause and ajc$perSingletonInstance
	// fields introduced by compiler
	public static CFlowCounter ajc$cflowCounter$0;
	private static Throwable ajc$initFailureCause;
	public static ServiceAspect ajc$perSingletonInstance;

	
	static {
		// Runs outside the try and before the singleton is built. A failure here is not stored in
		// ajc$initFailureCause and fails class initialisation instead.
		preClinit();
		try {
			postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}
	
	
	public static ServiceAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("aspects_ServiceAspect", ajc$initFailureCause);
		} else {
			return ajc$perSingletonInstance;
		}
	}

	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw ((T) x);
	}
	
	public static boolean hasAspect() {
		if (ajc$perSingletonInstance != null) {
			return true;
		} else {
			return false;
		}
	}
	

	//
	// Some interesting point in aspect:
	//
	// - the cut point is not the function but its controlled execution
	// - we need a qualifier: within(pkg.clazz+) in our case
	//


	@SuppressWarnings("all")
	private static void postClinit() {
		ajc$perSingletonInstance = new ServiceAspect();
	}

	private static void preClinit() {
		ajc$cflowCounter$0 = new CFlowCounter();
	}

	
	/**
	 * Arguments go to the closure in the pointcut's order, request then response. Passing a
	 * different response here is how the wrapper reaches the page.
	 */
	final static Object proceedJsp(
			HttpServletRequest req, HttpServletResponse resp,
			ProceedingJoinPoint thisJoinPoint) throws Throwable {
		return thisJoinPoint.proceed(new Object[] { req, resp });
	}

	final static Object proceedServlet(
			HttpServletRequest req, HttpServletResponse resp,
			ProceedingJoinPoint thisJoinPoint) throws Throwable {
		return thisJoinPoint.proceed(new Object[] { req, resp });
	}

}
