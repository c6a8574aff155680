/*
 * Test helpers that send scan requests with the enabling and password headers, then decode the
 * sensor's packed output. A payload is a fixed PONG prefix followed by events. Each event is a
 * length-prefixed label, then 's' strings, 'a' arrays and file-and-line entries, closed by 'n'.
 * All lengths and counts are eight hex digits. Batches posted to the listener land in one shared
 * static queue, which delivered clears before each request.
 */
package example.launcher;

import static context.WebAppContext.ACUNETIX_ASPECT_ENABLED;
import static context.WebAppContext.HTTP_HDR_ACU_ASPECT;
import static context.WebAppContext.HTTP_HDR_ACU_ASPECT_QUERIES;
import static context.WebAppContext.HTTP_HDR_ACU_PASSWORD;
import static org.junit.Assert.assertEquals;

import context.ResponseWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scan requests, and the sensor's packed events read back as "label[data, ...]": from the comment
 * in front of a body (001), or from the batches delivered to a listener at the app's agenturl (002).
 */
class Scan {

    static final String BEGIN = ResponseWrapper.ACU_HEADER_BEGIN;
    /**
     * The fixed start of every decoded payload; events checks for it and parses from just after
     * it.
     */
    static final String PONG = "00000004PONGn0000000000000000n";
    static final BlockingQueue<String> batches = new LinkedBlockingQueue<>();

    static String get(String url, String... headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // headers alternates names and values, so it needs an even length.
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        // getInputStream throws for an error status, so a failed request fails the caller.
        try (InputStream in = con.getInputStream()) {
            return new String(read(in), StandardCharsets.UTF_8);
        }
    }

    static String scan(String url, String... queries) throws IOException {
        // With no queries the joined header is an empty string, which matches no query.
        return get(url, HTTP_HDR_ACU_ASPECT, ACUNETIX_ASPECT_ENABLED, HTTP_HDR_ACU_PASSWORD, "sensor-example",
                HTTP_HDR_ACU_ASPECT_QUERIES, String.join(";", queries));
    }

    /** The events of the comment in front of a body, after its PONG. */
    static List<String> comment(String body) {
        // The base64 between BEGIN and ACU_HEADER_END is decoded like a delivered batch.
        return events(body.substring(BEGIN.length(), body.indexOf(ResponseWrapper.ACU_HEADER_END)));
    }

    /** Listens where the app's acu.properties sends the batches. */
    static HttpServer listen(String app) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(app + "/WEB-INF/classes/acu.properties")) {
            props.load(in);
        }
        // Binds the loopback port taken from the app's agenturl, so the sensor's posts reach this
        // listener.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                new URL(props.getProperty("agenturl")).getPort()), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                batches.add(new String(read(in), StandardCharsets.US_ASCII));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The events of the batches that a scan request causes, each batch ending with the sensor version. */
    static List<String> delivered(String url, String... queries) throws Exception {
        batches.clear();
        scan(url, queries);
        List<String> events = new ArrayList<>();
        // Waits up to 10 s for the first batch, then stops once 1 s passes with none, since one
        // request can produce several batches.
        for (String batch = batches.poll(10, TimeUnit.SECONDS); batch != null; batch = batches.poll(1, TimeUnit.SECONDS)) {
            List<String> batchEvents = events(batch);
            // Each batch must end with the version event, which is dropped from the result.
            assertEquals("sv[1.0.0]", batchEvents.remove(batchEvents.size() - 1));
            events.addAll(batchEvents);
        }
        return events;
    }

    static List<String> events(String base64) {
        String text = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        if (!text.startsWith(PONG)) {
            throw new AssertionError(text);
        }
        List<String> events = new ArrayList<>();
        // A one-element array acts as a cursor that number and string advance.
        int[] pos = {PONG.length()};
        while (pos[0] < text.length()) {
            String label = string(text, pos);
            List<String> data = new ArrayList<>();
            for (char c; (c = text.charAt(pos[0]++)) != 'n'; ) {
                if (c == 's') {
                    data.add(string(text, pos));
                } else if (c == 'a') {
                    for (int i = number(text, pos); i > 0; i--) {
                        data.add(string(text, pos));
                    }
                } else {
                    // Any other char is the first hex digit of a file-name length, so the cursor
                    // steps back one char before reading the name and line number.
                    pos[0]--;
                    string(text, pos); // file name and line
                    number(text, pos);
                }
            }
            // For example, "00000009File_Opens0000000A/etc/hosts" followed by 'n' gives
            // "File_Open[/etc/hosts]".
            events.add(label + data);
        }
        return events;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private static int number(String text, int[] pos) {
        pos[0] += 8;
        // Eight hex digits, so "0000000A" is 10; the cursor moves past them first.
        return Integer.parseInt(text.substring(pos[0] - 8, pos[0]), 16);
    }

    private static String string(String text, int[] pos) {
        int length = number(text, pos);
        pos[0] += length;
        return text.substring(pos[0] - length, pos[0]);
    }
}
