/*
 * Stand-in for the agent that receives the 002 sensor's batches: not the real agent, only what
 * lets the sensor deliver. It listens on 127.0.0.1 on the port it is given, answers each POST
 * with 200, and prints each batch decoded from base64.
 *
 * Run: java stubs/agent/Agent.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Agent {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            System.out.println(new String(Base64.getDecoder().decode(body.toByteArray()), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Agent stand-in listening on 127.0.0.1:" + args[0]);
    }
}
