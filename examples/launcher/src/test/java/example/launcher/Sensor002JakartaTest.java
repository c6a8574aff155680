/*
 * Runs the 002 sensor jar in an embedded Tomcat 10 with the jakarta example app. A local listener
 * is started first so the sensor has somewhere to deliver batches. The single test sends a scan
 * with "filelist" and checks the delivered events.
 */
package example.launcher;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 002 sensor in the jakarta example app on Tomcat 10, through the jakarta advices.
 */
public class Sensor002JakartaTest {

    private static HttpServer agent;
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        // The listener is started before Tomcat so that it is already up when the app first sends
        // events.
        agent = Scan.listen("../jakarta-app/target/jakarta-app");
        tomcat = Launcher.start(0, new File("../../002_context/target/002_context.jar"), "../jakarta-app/target/jakarta-app");
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // The listener is stopped last, with no delay, after Tomcat can no longer send.
        agent.stop(0);
    }

    @Test
    public void servletScanDeliversParametersAndFilelist() throws Exception {
        List<String> events = Scan.delivered("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                + "/jakarta-app/example?name=bob&tag=a", "filelist");
        assertTrue(events.toString(), events.contains("Var_Access[GET, name]") && events.contains("Var_Access[GET, tag]"));
        // The file list is the first delivered event.
        String files = events.get(0);
        assertTrue(files, files.startsWith("File_List[") && files.contains("/example") && files.contains("index.jsp"));
    }
}
