/*
 * Runs the 001 sensor jar inside an embedded Tomcat that serves the javax and Spring example apps,
 * then checks what a scan request returns compared with a plain one. Tomcat starts once for the
 * class and is torn down once after all tests, so the tests share one server and one base URL.
 * Each test sends a request through Scan, splits the sensor's output into event strings, and
 * checks which events appear and in what form, including the extra "filelist" and "aspectalerts"
 * sections and a request with a wrong password.
 */
package example.launcher;

import static context.WebAppContext.ACUNETIX_ASPECT_ENABLED;
import static context.WebAppContext.HTTP_HDR_ACU_ASPECT;
import static context.WebAppContext.HTTP_HDR_ACU_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import context.ResponseWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 001 sensor in the example apps, woven at load time, answering in front of the body.
 */
public class Sensor001Test {

    /**
     * Saved before start() overwrites the system property, because the property is JVM-wide and
     * later test classes would otherwise see "17".
     */
    private static final String javaVersion = System.getProperty("java.version");
    private static Tomcat tomcat;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // A version without dots, as a general-availability release gives, e.g. "17"
        System.setProperty("java.version", "17");
        // Port 0 lets the OS pick a free port, so the real port has to be read back from the
        // connector on the next line.
        tomcat = Launcher.start(0, new File("../../001_context/target/001_context.jar"),
                "../javax-app/target/javax-app", "../spring-app/target/spring-app");
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        // The server is stopped before it is destroyed, and the java.version property is restored
        // only after that.
        tomcat.destroy();
        System.setProperty("java.version", javaVersion);
    }

    @Test
    public void servletScanGetsEveryEventKindAndPlainRequestNone() throws Exception {
        // The plain fetch comes first and is the reference: a scan of the same URL must end with
        // exactly this body. The tag value is percent-encoded non-ASCII text.
        String plain = Scan.get(base + "/javax-app/example?name=bob&tag=%C3%A9");
        String body = Scan.scan(base + "/javax-app/example?name=bob&tag=%C3%A9");
        assertTrue(body.startsWith(Scan.BEGIN));
        // The sensor's block comes before the app's body, which follows the header-end marker
        // unchanged.
        assertTrue(body.endsWith(ResponseWrapper.ACU_HEADER_END + plain));
        // The same temp-directory path is expected in the File_Open event.
        String file = new File(System.getProperty("java.io.tmpdir"), "sensor-example.txt").getPath();
        // assertEquals on the list checks order and count: both query parameters in query order,
        // two SQL statements, two file opens and two commands.
        assertEquals(Arrays.asList("Var_Access[GET, name]", "Var_Access[GET, tag]",
                "Sql_Query[CREATE TABLE IF NOT EXISTS users(name VARCHAR(64)), database=h2, java.sql.Statement.execute(String)]",
                "Sql_Query[SELECT COUNT(*) FROM users WHERE name = ?, database=h2, java.sql.Connection.prepareStatement(String)]",
                "File_Open[" + file + "]", "File_Open[acu.properties]",
                "Sys_Command[echo string]", "Sys_Command[echo array]"), Scan.comment(body));
    }

    @Test
    public void jspScan() throws Exception {
        // contains rather than equals, so other events the JSP produces do not fail the test; the
        // JSP's open is reported under its canonical path.
        List<String> events = Scan.comment(Scan.scan(base + "/javax-app/index.jsp?name=bob"));
        assertTrue(events.contains("Var_Access[GET, name]"));
        assertTrue(events.contains("File_Open[" + new File("../javax-app/target/javax-app/index.jsp").getCanonicalPath() + "]"));
    }

    @Test
    public void filelistGivesFilesAndMappingsOrSpringEndpoints() throws Exception {
        // With "filelist" requested, the file list is the first event.
        String files = Scan.comment(Scan.scan(base + "/javax-app/example", "filelist")).get(0);
        assertTrue(files, files.startsWith("File_List[") && files.contains("/example") && files.contains("index.jsp"));
        assertFalse(files, files.contains("WEB-INF"));
        // For the Spring app the list holds endpoints with typed path variables, such as a nested
        // enum written with '$'.
        List<String> spring = Scan.comment(Scan.scan(base + "/spring-app/hello?name=bob", "filelist", "aspectalerts"));
        assertTrue(spring.toString(), spring.get(0).contains("/spring-app/users/{id:java.lang.Long}")
                && spring.get(0).contains("/spring-app/roles/{role:example.spring.UserController$Role}")
                && spring.get(0).contains("/spring-app/hello"));
        assertTrue(spring.contains("Var_Access[GET, name]") && spring.toString().contains("Aspect_Alerts[ws.info="));
    }

    @Test
    public void aspectalertsGivesServerFacts() throws Exception {
        String alerts = Scan.comment(Scan.scan(base + "/javax-app/index.jsp", "aspectalerts")).get(0);
        // The Aspect_Alerts event starts with the server info, which must be a Tomcat 9 release.
        assertTrue(alerts, alerts.startsWith("Aspect_Alerts[ws.info=Apache Tomcat/9.") && alerts.contains("java.version="));
    }

    @Test
    public void wrongPasswordLeavesBodyUnchanged() throws Exception {
        // With a wrong password the response is only the controller's output: "bob" gives 3 chars
        // and the temp directory exists.
        String body = Scan.get(base + "/spring-app/hello?name=bob", HTTP_HDR_ACU_ASPECT, ACUNETIX_ASPECT_ENABLED,
                HTTP_HDR_ACU_PASSWORD, "wrong");
        assertEquals("name 3 chars, tmp true", body);
    }
}
