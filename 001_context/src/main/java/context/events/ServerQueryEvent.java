/*
 * Builds a list of key=value strings describing the servlet container, the web application version
 * and the host operating system and Java runtime, under the label Aspect_Alerts.
 */
package context.events;

import context.tomcat.ContextObject;

/**
 * Queries the server and runtime for details to send to the scanner.
 */

public class ServerQueryEvent extends StringListEvent {

    public ServerQueryEvent(ContextObject ctx) {
        // With no join point, the event has no signature or source location.
        super(null, "Aspect_Alerts");
        strings.add("ws.info="+ctx.getServerInfo());
        strings.add("webapp.version="+ctx.getMajorVersion()+"."+ctx.getMinorVersion());
        strings.add("webapp.effective_version="+ctx.getEffectiveMajorVersion()+"."+
                ctx.getEffectiveMinorVersion());
        // An unset property gets appended as the text null.
        strings.add("os.arch="+System.getProperty("os.arch"));
        strings.add("os.name="+System.getProperty("os.name"));
        strings.add("os.version="+System.getProperty("os.version"));
        strings.add("java.vendor="+System.getProperty("java.vendor"));
        strings.add("java.version="+System.getProperty("java.version"));
    }
}
