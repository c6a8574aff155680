/*
 * A jakarta.servlet GET handler that, on each request, reads two parameters, runs a prepared count
 * query against an in-memory H2 database, creates a temp file and runs an external command. It
 * writes short results as plain text.
 */
package example.jakarta;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Does with each request what the sensor watches: parameter reads, SQL, a file open and a command.
 */
public class ExampleServlet extends HttpServlet {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table persists across requests.
     */
    private static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String name = req.getParameter("name");
        String[] tags = req.getParameterValues("tag");
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        // Only the name's length is printed; tags prints as null when the parameter is absent.
        out.println("name " + (name == null ? 0 : name.length()) + " chars, tags " + Arrays.toString(tags));
        try {
            Class.forName("org.h2.Driver");
            try (Connection con = DriverManager.getConnection(DB_URL); Statement st = con.createStatement()) {
                // IF NOT EXISTS lets every request after the first reuse the table.
                st.execute("CREATE TABLE IF NOT EXISTS users(name VARCHAR(64))");
                try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM users WHERE name = ?")) {
                    ps.setString(1, name);
                    try (ResultSet rs = ps.executeQuery()) {
                        // COUNT(*) always yields one row. A null name binds SQL NULL, matches
                        // nothing and gives 0.
                        rs.next();
                        out.println("users " + rs.getInt(1));
                    }
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new ServletException(e);
        }
        String path = new File(System.getProperty("java.io.tmpdir"), "sensor-example.txt").getPath();
        // Opening the stream creates or truncates the file; nothing is written.
        new FileOutputStream(path).close();
        try {
            Runtime.getRuntime().exec(new String[] {"echo", "jakarta"}).waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared.
            Thread.currentThread().interrupt();
        }
    }
}
