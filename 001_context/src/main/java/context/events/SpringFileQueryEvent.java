package context.events;

import context.tomcat.ContextObject;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.springframework.beans.BeansException;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Queries all endpoints the web application exposes through Spring request mappings.
 * Generates an event containing a string list, with path variables annotated by their types.
 */

public class SpringFileQueryEvent extends StringListEvent {


	public SpringFileQueryEvent(ContextObject ctx) {
    	// Uses the same "File_List" label as FileQueryEvent, so the scanner sees both the same
    	// way.
    	super(null, "File_List");

    	WebApplicationContext ap = ctx.getSpringAppContext();
    	// With no Spring root context this throws rather than sending an empty list.
    	if (ap == null) {
    		throw new IllegalStateException("Failed to get Web Application Context");
    	}

    	try {
    		RequestMappingHandlerMapping rmhm = ap.getBean(RequestMappingHandlerMapping.class);

    		Map<RequestMappingInfo, HandlerMethod> handlerMethods = rmhm.getHandlerMethods();
    		Map<String, String> nameToTypeMap = new HashMap<String, String>();

    		for (RequestMappingInfo reqMapInfo : handlerMethods.keySet()) {
    			HandlerMethod handlerMethod = handlerMethods.get(reqMapInfo);
    			// The map is reused for each handler and cleared so path variables never carry
    			// over from the previous handler.
    			nameToTypeMap.clear();
    			for (MethodParameter param : handlerMethod.getMethodParameters()){
    				for (Annotation annotation : param.getParameterAnnotations()) {
    					if (annotation instanceof PathVariable) {
    						Class<?> pathVarType = param.getParameterType();
    						//skip the datatype for Map (for now -> covers matrix variables)
    						if (!Map.class.isAssignableFrom(pathVarType)) {
    							String pathVarTypeName = pathVarType.getName();
    							String pathVarName = ((PathVariable) annotation).name();
    							// With no name in the annotation, the variable takes the parameter's name
    							if (pathVarName.isEmpty()) {
    								param.initParameterNameDiscovery(new DefaultParameterNameDiscoverer());
    								pathVarName = param.getParameterName();
    							}
    							nameToTypeMap.put(pathVarName, pathVarTypeName);
    						}
    					}
    				}
    			}

    			Set<String> patterns = reqMapInfo.getPatternsCondition().getPatterns();
    			// Every endpoint is prefixed with the context path, e.g. "/app" + "/users".
    			String url = ctx.getContextPath();
    			for (String endpoint: patterns) {
    				try {
    					// Empty patterns are not listed at all.
    					if (!endpoint.isEmpty()) {
    						for (String param :nameToTypeMap.keySet()) {
    							// For example, "/users/{id}" with id of type java.lang.Long
    							// becomes "/users/{id:java.lang.Long}". The name goes into the
    							// regex unescaped; the replacement is taken literally, "$" of a
    							// nested type included.
    							endpoint = endpoint.replaceFirst("\\{" + param +"\\}", Matcher.quoteReplacement("{" + param + ":" + nameToTypeMap.get(param) +"}"));
    						}
    						strings.add(url + endpoint);
    					}
    				} catch (PatternSyntaxException e) {
    					// If a name breaks the regex, the endpoint is still listed, including any
    					// replacements made before the failure.
    					strings.add(url + endpoint);
    				}
    			}
    		}

    	} catch (BeansException e) {
    		// A failed bean lookup is rethrown unchecked, so no partial list is sent.
    		throw new IllegalStateException(e);
    	}
    }

}
