/*
 * Runs one scan request end to end against a local HTTP listener at the agent URL. WebAppContext
 * marks the thread, and send queues the events. The EventConsumer thread posts them as base64
 * batches, which the listener decodes into a queue for the test to check. The listener then
 * answers with an error status, and the test waits for the hooks to switch off.
 */
package context;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import context.events.ExecEvent;
import context.events.FileEvent;
import context.tomcat.RequestObject;
import context.tomcat.ResponseObject;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * A scan request's events, delivered by the EventConsumer to a local listener.
 */
public class DeliveryTest {

    private final BlockingQueue<String> batches = new LinkedBlockingQueue<>();
    /**
     * The status the listener answers with; it is volatile because the server thread reads what
     * the test writes.
     */
    private volatile int status = 200;

    private HttpServer listen() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
            }
            batches.add(new String(Base64.getDecoder().decode(body.toByteArray()), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds a dynamic proxy that routes every call to the handler, so the servlet interfaces need
     * no implementation.
     */
    private static <T> T answering(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    public void scanRequestEventsReachTheAgentAndAFailedDeliveryTurnsHooksOff() throws Exception {
        HttpServer server = listen();
        try {
            WebAppContext.ACUNETIX_AGENTURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Map<String, String> headers = new HashMap<>();
            headers.put(WebAppContext.HTTP_HDR_ACU_ASPECT, WebAppContext.ACUNETIX_ASPECT_ENABLED);
            headers.put(WebAppContext.HTTP_HDR_ACU_PASSWORD, WebAppContext.ACUNETIX_ASPECT_DEF_PASSWORD);
            headers.put(WebAppContext.HTTP_HDR_ACU_ASPECT_QUERIES, WebAppContext.ACUNETIX_ASPECT_ASPECTALERTS);
            // Calls that return int answer 4, and all other calls answer "test-server", which
            // shows up below as the server info in the alerts query.
            ServletContext ctx = answering(ServletContext.class,
                    (p, m, a) -> m.getReturnType() == int.class ? 4 : "test-server");
            // getHeader reads from the map; every other call returns ctx, which covers the
            // request's servlet-context lookup.
            HttpServletRequest req = answering(HttpServletRequest.class,
                    (p, m, a) -> m.getName().equals("getHeader") ? headers.get(a[0]) : ctx);

            WebAppContext.handleRequest(new RequestObject(req), new ResponseObject((HttpServletResponse) null));
            assertTrue(WebAppContext.shouldProcessHooks());
            assertTrue(WebAppContext.send(new ExecEvent(null, "ls -l")));
            assertTrue(WebAppContext.send(new FileEvent(null, "/etc/hosts")));

            StringBuilder delivered = new StringBuilder();
            // Events may arrive split over several batches, so the loop keeps reading until the
            // last event sent shows up. A poll that times out returns null and fails on
            // startsWith.
            while (!delivered.toString().contains("/etc/hosts")) {
                String batch = batches.poll(10, TimeUnit.SECONDS);
                assertTrue(batch.startsWith("00000004PONGn0000000000000000n"));
                // Each batch ends with the label sv (length 2) followed by a string of length 5,
                // the sensor version.
                assertTrue(batch.endsWith("00000002svs00000005" + WebAppContext.ACUNETIX_SENSOR_VERSION + "0000000000000000n"));
                delivered.append(batch);
            }
            // A label of 0xD = 13 chars, then an array of 8 items whose first item has 0x13 = 19
            // chars.
            assertTrue(delivered.toString().contains("0000000DAspect_Alertsa0000000800000013ws.info=test-server"));
            assertTrue(delivered.toString().contains("0000000BSys_Commands00000005ls -l"));
            assertTrue(delivered.toString().contains("00000009File_Opens0000000A/etc/hosts"));

            // The batch is still recorded before the 500 answer. The failed delivery must then
            // turn hooks off, which is polled for up to 100 × 50 ms.
            status = 500;
            WebAppContext.send(new ExecEvent(null, "id"));
            assertTrue(batches.poll(10, TimeUnit.SECONDS).contains("0000000BSys_Commands00000002id"));
            for (int i = 0; i < 100 && WebAppContext.shouldProcessHooks(); i++) {
                Thread.sleep(50);
            }
            assertFalse(WebAppContext.shouldProcessHooks());
        } finally {
            server.stop(0);
            // hooksEnabled is static, so it is reset for other tests.
            WebAppContext.enableHooks(true);
        }
    }
}
