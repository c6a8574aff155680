package context.events;

import context.tomcat.RequestObject;

import org.aspectj.lang.JoinPoint;

/**
 * A variable is being accessed within the scope of a Servlet.
 */
public class ParameterEvent extends StringListEvent {



	/**
   	 * Creates an Event, and records details about the join point and call stack which triggered the event.
   	 *
   	 * @param joinPoint
   	 * @param req
   	 * @param name
   	 */
	public ParameterEvent(JoinPoint joinPoint, RequestObject req, String name) {
        	super(joinPoint, "Var_Access");

		// Either GET or POST var (ensure it's in upper case)...
        String method = (req.getMethod() == null) ? "POST" : req.getMethod().toUpperCase();
        switch (method) {
            case "GET":
                break;
            case "POST":
                // Anything sent as a query string with a POST method is GET, regardless of the method.
                String queryStr = req.getQueryString();
                // A key of the query string, so for name "id" a query with only "userid=" doesn't
                // count.
                if ((queryStr != null) && ("&" + queryStr).contains("&" + name + "=")) {
                    method = "GET";
                }
                break;
            // Any other method is reported as POST, so the first entry is always GET or POST.
            default:
                // Any method other than GET is POST.
                assert method.equals("PUT");
                method = "POST";
                break;
        }
        // Order is fixed: method first, then the variable name.
        strings.add(method);
        strings.add(name);
    }

}
