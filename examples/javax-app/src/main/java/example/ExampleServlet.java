/*
 * A javax.servlet GET handler that exercises many standard calls in one request. It reads
 * parameters, runs a prepared H2 query and sets a row-set command, and opens one temp file through
 * eleven file constructors. It also reads a classpath resource, launches three processes and tries
 * to load a missing native library.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.RowSetProvider;

/**
 * Does with each request what the sensor watches: parameter reads, SQL, file opens and commands.
 */
public class ExampleServlet extends HttpServlet {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
     * persists across requests.
     */
    private static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String name = req.getParameter("name");
        String[] tags = req.getParameterValues("tag");
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("name " + (name == null ? 0 : name.length()) + " chars, tags " + Arrays.toString(tags));
        try {
            Class.forName("org.h2.Driver");
            try (Connection con = DriverManager.getConnection(DB_URL); Statement st = con.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS users(name VARCHAR(64))");
                try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM users WHERE name = ?")) {
                    ps.setString(1, name);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        out.println("users " + rs.getInt(1));
                    }
                }
                // This only sets the row set's command; the command is never executed.
                RowSetProvider.newFactory().createJdbcRowSet().setCommand("SELECT name FROM users");
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new ServletException(e);
        }

        String path = new File(System.getProperty("java.io.tmpdir"), "sensor-example.txt").getPath();
        // The first open truncates the file and none of the later ones write, so the length
        // printed below is 0.
        new FileOutputStream(path).close();
        new FileOutputStream(path, true).close();
        new FileInputStream(path).close();
        new FileReader(path).close();
        new RandomAccessFile(path, "r").close();
        new PrintWriter(path).close();
        new PrintWriter(path, "UTF-8").close();
        new FileWriter(path).close();
        new FileWriter(path, true).close();
        new PrintStream(path).close();
        new PrintStream(path, "UTF-8").close();
        out.println("file " + new File(path).length() + " bytes");
        // acu.properties must be on the app's classpath; without it the stream is null and close
        // throws.
        getClass().getClassLoader().getResourceAsStream("acu.properties").close();

        try {
            // The single-string form is split on whitespace into the command and its argument.
            Runtime.getRuntime().exec("echo string").waitFor();
            Runtime.getRuntime().exec(new String[] {"echo", "array"}).waitFor();
            new ProcessBuilder("echo", "builder").start().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // No such library exists, so the UnsatisfiedLinkError is the normal path, and it is
            // answered in the response.
            System.loadLibrary("sensor-example-missing");
        } catch (UnsatisfiedLinkError e) {
            // getWriter returns the same writer used above, so this line follows the earlier
            // output.
            resp.getWriter().println("no library");
        }
    }
}
