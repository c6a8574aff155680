package example.launcher;

import context.ResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Scan requests, and the sensor's packed events read back as "label[data, ...]".
 */
class Scan {

    static final String BEGIN = ResponseWrapper.ACU_HEADER_BEGIN;
    static final String PONG = "00000004PONGn0000000000000000n";

    static String get(String url, String... headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The events of the comment in front of a body, after its PONG. */
    static List<String> comment(String body) {
        return events(body.substring(BEGIN.length(), body.indexOf(ResponseWrapper.ACU_HEADER_END)));
    }

    static List<String> events(String base64) {
        String text = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        if (!text.startsWith(PONG)) {
            throw new AssertionError(text);
        }
        List<String> events = new ArrayList<>();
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
                    pos[0]--;
                    string(text, pos); // file name and line
                    number(text, pos);
                }
            }
            events.add(label + data);
        }
        return events;
    }

    private static int number(String text, int[] pos) {
        pos[0] += 8;
        return Integer.parseInt(text.substring(pos[0] - 8, pos[0]), 16);
    }

    private static String string(String text, int[] pos) {
        int length = number(text, pos);
        pos[0] += length;
        return text.substring(pos[0] - length, pos[0]);
    }
}
