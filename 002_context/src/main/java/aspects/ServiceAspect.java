/*
 * Intercepts request handling in servlets and compiled JSP pages, under both the javax and the
 * jakarta servlet APIs. Four mirrored pointcut and around-advice pairs each wrap the live request
 * and response in RequestObject and ResponseObject, pass them to WebAppContext.handleRequest, and
 * only then let the original method run. The JSP pointcuts exclude any call made inside the
 * control flow of the matching servlet pointcut, so a request is not handed over a second time
 * from a page reached through an advised servlet. The proceed helpers pass on every exception from
 * the advised code unchanged, checked ones included.
 */
package aspects;

import context.WebAppContext;
import context.tomcat.RequestObject;
import context.tomcat.ResponseObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ServiceAspect {
	
	/**
	 * This is a catch for JSP files compiled through Servlet
	 */
    @Pointcut( "(within(javax.servlet.jsp.HttpJspPage+) && "
			+ "(execution(public void _jspService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)) && "
			+ "(args(request,response)) && !cflow(processServlet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))))")
	 void processJSP(final HttpServletRequest request, final HttpServletResponse response) {
	    }

	/**
	 * Runs handleRequest before the page body executes, so whatever it sets up is already in place
	 * while _jspService runs. The return value is whatever proceed yields.
	 */
	@Around(value = "processJSP(req,resp)")
	public Object processJSPAround(final HttpServletRequest req, final HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) throws IOException {
		debug("before-jsp-process("+req.getRequestURL()+")");

		handleRequest(new RequestObject(req), new ResponseObject(resp));
		return proceedJSP(req, resp, thisJoinPoint);
	}

	/**
	 * Catching Throwable is required because proceed declares it. rethrow hands the same object
	 * back out, so callers of _jspService see the original IOException, servlet exception or error
	 * rather than a wrapper.
	 */
	public static Object proceedJSP(final HttpServletRequest req, final HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) {
		try {
			return thisJoinPoint.proceed();
		} catch (Throwable e) {
			// rethrow never returns normally. The throw keyword only tells the compiler that the
			// method ends here.
			throw rethrow(e);
		}
	}
	
	/** Same as processJSP, but for the jakarta.servlet API
	 */
    @Pointcut( "(within(jakarta.servlet.jsp.HttpJspPage+) && "
			+ "(execution(public void _jspService(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)) && "
			+ "(args(request,response)) && !cflow(processServlet10(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse))))")
	 void processJSP10(final jakarta.servlet.http.HttpServletRequest request, final jakarta.servlet.http.HttpServletResponse response) {
	    }

	/**
	 * Same sequence as the javax JSP advice, for pages built on the jakarta.servlet API.
	 */
	@Around(value = "processJSP10(req,resp)")
	public Object processJSP10Around(final jakarta.servlet.http.HttpServletRequest req, final jakarta.servlet.http.HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) throws IOException {
		debug("before-jsp-process("+req.getRequestURL()+")");
		
		handleRequest(new RequestObject(req), new ResponseObject(resp));
		return proceedJSP10(req, resp, thisJoinPoint);
	}

	public static Object proceedJSP10(final jakarta.servlet.http.HttpServletRequest req, final jakarta.servlet.http.HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) {
		try {
			return thisJoinPoint.proceed();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * This is a catch for servlets that end with do* or service
	 */
	@Pointcut(value = 
					"((within(javax.servlet.http.HttpServlet+) && "
					+ "(!within(javax.servlet.jsp.HttpJspPage+) && ((execution(* javax.servlet.http.HttpServlet.do*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)) || "
					+ "execution(* javax.servlet.http.HttpServlet.service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse))) && !within(javax..*)))) && "
					+ "(args(request,response)))")
	void processServlet(HttpServletRequest request, HttpServletResponse response) {
	}
    
	/**
	 * Matches do* and service executions in user subclasses of HttpServlet. Classes under javax
	 * and JSP pages are excluded, so the container's own dispatch methods are not advised.
	 */
	@Around(value = "processServlet(req,resp)")
	public Object processServletAround(final HttpServletRequest req, final HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) throws IOException {
		debug("before-servlet-process("+req.getRequestURL()+")");
		
		handleRequest(new RequestObject(req), new ResponseObject(resp));
		return proceedServlet(req, resp, thisJoinPoint);
	}

	public static Object proceedServlet(final HttpServletRequest req, final HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) {
		try {
			return thisJoinPoint.proceed();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/** Same as processServlet, but for Jakarta servlets
	 */
	@Pointcut(value = 
					"((within(jakarta.servlet.http.HttpServlet+) && "
					+ "(!within(jakarta.servlet.jsp.HttpJspPage+) && ((execution(* jakarta.servlet.http.HttpServlet.do*(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)) || "
					+ "execution(* jakarta.servlet.http.HttpServlet.service(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse))) && !within(jakarta..*)))) && "
					+ "(args(request,response)))")
	void processServlet10(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
	}
    
	/**
	 * Jakarta counterpart of the servlet advice. Classes under jakarta and jakarta JSP pages are
	 * excluded by its pointcut.
	 */
	@Around(value = "processServlet10(req,resp)")
	public Object processServlet10Around(final jakarta.servlet.http.HttpServletRequest req, final jakarta.servlet.http.HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) throws IOException {
		debug("before-servlet-process("+req.getRequestURL()+")");
		
		handleRequest(new RequestObject(req), new ResponseObject(resp));
		return proceedServlet10(req, resp, thisJoinPoint);
	}

	public static Object proceedServlet10(final jakarta.servlet.http.HttpServletRequest req, final jakarta.servlet.http.HttpServletResponse resp, ProceedingJoinPoint thisJoinPoint) {
		try {
			return thisJoinPoint.proceed();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Every advice funnels through here, so changing what happens per request only needs
	 * WebAppContext.handleRequest.
	 */
	private void handleRequest(RequestObject req, ResponseObject resp) {
		WebAppContext.handleRequest(req, resp);
	}
	
	private void debug(String msg) {
		WebAppContext.debug("ServiceAspect: " + msg);
	}

	// Rethrows any throwable from the advised code without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so nothing is checked at runtime. Because T is
		// inferred as an unchecked type at the call sites, no throws clause is needed, yet the
		// original checked exception still propagates.
		throw (T) thrown;
	}
	
}
