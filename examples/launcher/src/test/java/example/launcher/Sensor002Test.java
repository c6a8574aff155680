package example.launcher;

import static context.WebAppContext.ACUNETIX_ASPECT_ENABLED;
import static context.WebAppContext.HTTP_HDR_ACU_ASPECT;
import static context.WebAppContext.HTTP_HDR_ACU_ASPECT_QUERIES;
import static context.WebAppContext.HTTP_HDR_ACU_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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

    static final BlockingQueue<String> batches = new LinkedBlockingQueue<>();
    private static HttpServer agent;
    private static Tomcat tomcat;
    private static String base;

    /** Listens where the app's acu.properties sends the batches. */
    static HttpServer listen(String app) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(app + "/WEB-INF/classes/acu.properties")) {
            props.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                new URL(props.getProperty("agenturl")).getPort()), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
            }
            batches.add(new String(body.toByteArray(), StandardCharsets.US_ASCII));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The events of the batches that a scan request causes, each batch ending with the sensor version. */
    static List<String> scan(String url, String... queries) throws Exception {
        batches.clear();
        Scan.get(url, HTTP_HDR_ACU_ASPECT, ACUNETIX_ASPECT_ENABLED, HTTP_HDR_ACU_PASSWORD, "sensor-example",
                HTTP_HDR_ACU_ASPECT_QUERIES, String.join(";", queries));
        List<String> events = new ArrayList<>();
        for (String batch = batches.poll(10, TimeUnit.SECONDS); batch != null; batch = batches.poll(1, TimeUnit.SECONDS)) {
            List<String> batchEvents = Scan.events(batch);
            assertEquals("sv[1.0.0]", batchEvents.remove(batchEvents.size() - 1));
            events.addAll(batchEvents);
        }
        return events;
    }

    @BeforeClass
    public static void start() throws Exception {
        agent = listen("../javax-app/target/javax-app");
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
        List<String> events = scan(base + "/javax-app/example?name=bob&tag=a");
        assertTrue(events.toString(), events.containsAll(Arrays.asList("Var_Access[GET, name]", "Var_Access[GET, tag]",
                "Sql_Query[SELECT COUNT(*) FROM users WHERE name = ?, database=h2, java.sql.Connection.prepareStatement(String)]",
                "Sql_Query[SELECT name FROM users, , ]", "File_Open[acu.properties]",
                "Sys_Command[echo string]", "Sys_Command[echo array]", "Sys_Command[echo builder]",
                "Sys_Command[sensor-example-missing]")));
        // FileOutputStream, FileInputStream, FileReader, RandomAccessFile, File, and PrintWriter,
        // FileWriter, PrintStream with and without further arguments
        assertEquals(12, Collections.frequency(events, "File_Open[" + file + "]"));

        Scan.get(base + "/javax-app/example?name=bob");
        assertNull(batches.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void jspScan() throws Exception {
        List<String> events = scan(base + "/javax-app/index.jsp?name=bob");
        assertEquals(Arrays.asList("Var_Access[GET, name]",
                "File_Open[" + new File("../javax-app/target/javax-app/index.jsp").getCanonicalPath() + "]"), events);
    }

    @Test
    public void springFilelistGivesEndpoints() throws Exception {
        List<String> events = scan(base + "/spring-app/hello?name=bob", "filelist");
        assertTrue(events.toString(), events.contains("File_List[/spring-app/users/{id:java.lang.Long}, /spring-app/hello]")
                || events.contains("File_List[/spring-app/hello, /spring-app/users/{id:java.lang.Long}]"));
        assertTrue(events.contains("Var_Access[GET, name]"));
    }
}
