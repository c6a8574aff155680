/*
 * Runs the 002 sensor jar in an embedded Tomcat with the javax and Spring apps, with a local
 * listener started first to receive the batches the sensor delivers. The tests share one server
 * and listener for the whole class. Scan.delivered sends a scan request and returns the events
 * from the delivered batch. A plain request must then deliver nothing.
 */
package example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 002 sensor in the javax example apps, woven at load time, delivering to a listener at the
 * apps' agenturl.
 */
public class Sensor002Test {

    private static HttpServer agent;
    private static Tomcat tomcat;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The listener must be up before Tomcat starts so deliveries from the first request are
        // received.
        agent = Scan.listen("../javax-app/target/javax-app");
        tomcat = Launcher.start(0, new File("../../002_context/target/002_context.jar"),
                "../javax-app/target/javax-app", "../spring-app/target/spring-app");
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        agent.stop(0);
    }

    @Test
    public void servletScanDeliversEveryHookOnceAndPlainRequestNothing() throws Exception {
        String file = new File(System.getProperty("java.io.tmpdir"), "sensor-example.txt").getPath();
        // containsAll does not check order or duplicates; the repeated File_Open count is checked
        // separately below.
        List<String> events = Scan.delivered(base + "/javax-app/example?name=bob&tag=a");
        assertTrue(events.toString(), events.containsAll(Arrays.asList("Var_Access[GET, name]", "Var_Access[GET, tag]",
                "Sql_Query[SELECT COUNT(*) FROM users WHERE name = ?, database=h2, java.sql.Connection.prepareStatement(String)]",
                "Sql_Query[SELECT name FROM users, , ]", "File_Open[acu.properties]",
                "Sys_Command[echo string]", "Sys_Command[echo array]", "Sys_Command[echo builder]",
                "Sys_Command[sensor-example-missing]")));
        // FileOutputStream, FileInputStream, FileReader, RandomAccessFile, File, and PrintWriter,
        // FileWriter, PrintStream with and without further arguments
        assertEquals(12, Collections.frequency(events, "File_Open[" + file + "]"));

        // A request without scan headers: no batch may arrive on the queue within two seconds, and
        // poll returns null on timeout.
        Scan.get(base + "/javax-app/example?name=bob");
        assertNull(Scan.batches.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void jspScan() throws Exception {
        List<String> events = Scan.delivered(base + "/javax-app/index.jsp?name=bob");
        // Unlike the 001 JSP test, this one requires exactly these two events in this order.
        assertEquals(Arrays.asList("Var_Access[GET, name]",
                "File_Open[" + new File("../javax-app/target/javax-app/index.jsp").getCanonicalPath() + "]"), events);
    }

    @Test
    public void springFilelistGivesEndpoints() throws Exception {
        List<String> events = Scan.delivered(base + "/spring-app/hello?name=bob", "filelist");
        assertTrue(events.toString(), events.get(0).contains("/spring-app/users/{id:java.lang.Long}")
                && events.get(0).contains("/spring-app/roles/{role:example.spring.UserController$Role}")
                && events.get(0).contains("/spring-app/hello"));
        // The Spring request's own parameter read is delivered along with the file list.
        assertTrue(events.contains("Var_Access[GET, name]"));
    }
}
