/*
 * Starts an embedded Tomcat that serves each given directory as a web app at /its-name. One jar is
 * placed in every app's WEB-INF/lib through Tomcat's resource layer, without copying it. main
 * blocks until the server shuts down.
 */
package example.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Starts embedded Tomcat with web apps and a sensor jar:
 * Launcher PORT SENSOR_JAR WEBAPP_DIR...
 * Each web app is served at /DIR_NAME, with the sensor jar in its WEB-INF/lib.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length)).getServer().await();
    }

    public static Tomcat start(int port, File sensorJar, String... webapps) throws IOException, LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        // Creating the connector here makes Tomcat listen on the set port once it starts.
        tomcat.getConnector();
        for (String webapp : webapps) {
            File dir = new File(webapp).getAbsoluteFile();
            Context ctx = tomcat.addWebapp("/" + dir.getName(), dir.getPath());
            WebResourceRoot resources = new StandardRoot(ctx);
            // Pre-resources are consulted before the app's own files; this one maps the single jar
            // file to /WEB-INF/lib/<jar name>.
            resources.addPreResources(new FileResourceSet(resources, "/WEB-INF/lib/" + sensorJar.getName(),
                    sensorJar.getAbsolutePath(), "/"));
            ctx.setResources(resources);
        }
        tomcat.start();
        return tomcat;
    }
}
