/*
 * Lazily creates one shared client bound to the agent address held in WebAppContext and posts
 * string payloads to it as UTF-8, returning the HTTP status code. It uses the default SSL socket
 * factory and hostname verifier.
 */
package context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class CustomHTTPS {
	private final SSLSocketFactory sf;
	private final HostnameVerifier hostnameVerifier;
	private static final int SC_NO_URL = -1;
	private final URL url;
	/**
	 * Created on the first getInstance call and reused afterwards. If construction throws, it
	 * stays null and the next call tries again.
	 */
	private static CustomHTTPS singleInstance = null;

	/**
	 * A null address is reported as MalformedURLException, so callers handle it alongside a badly
	 * formed address.
	 */
	private CustomHTTPS(String addr) throws KeyManagementException, NoSuchAlgorithmException, MalformedURLException {
		if (addr == null) {
			throw new MalformedURLException("new CustomHTTPS cannot be creates, agent url is null");
		}
		// Uses the JVM's default SSL context and default hostname verifier, so certificate and
		// host checks are the standard ones.
		SSLContext sc = SSLContext.getDefault();
		hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		sf = sc.getSocketFactory();
		url = new URL(addr);
	}

	public static CustomHTTPS getInstance() throws KeyManagementException, NoSuchAlgorithmException, MalformedURLException {
		if (singleInstance == null) {
			singleInstance = new CustomHTTPS(WebAppContext.ACUNETIX_AGENTURL);
		}
		return singleInstance;
	}

	public int makePOSTRequest(String payload) throws IOException {

		if (url == null) {
			return SC_NO_URL;
		}
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Only an https address yields an HttpsURLConnection. For plain http the factory and
		// verifier are not applied.
		if (con instanceof HttpsURLConnection) {
			HttpsURLConnection httpsCon = (HttpsURLConnection) con;
			httpsCon.setSSLSocketFactory(sf);
			httpsCon.setHostnameVerifier(hostnameVerifier);
		}
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		byte[] input = payload.getBytes("utf-8");
		os.write(input);

		// Reads the response body to its end before closing. For a 4xx or 5xx status,
		// getInputStream throws IOException, which reaches the caller instead of a returned code.
		while (con.getInputStream().read() != -1)
			;
		con.getInputStream().close();
		con.disconnect();

		return con.getResponseCode();
	}
}
