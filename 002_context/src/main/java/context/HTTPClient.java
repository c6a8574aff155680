package context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

class HTTPClient {

	public void send(MessagePacker packer){
		try {
			final String payload = packer.popEncodedData();
			CustomHTTPS https = CustomHTTPS.getInstance();
			int serverCode = https.makePOSTRequest(payload);
			_debug("CustomHTTPS.makePOSTRequest() SC=" + serverCode);
			// Only status 200 counts as delivered. Any other code or any exception falls through
			// and turns hooks off with WebAppContext.enableHooks(false).
			if (serverCode == HttpURLConnection.HTTP_OK) return; //means we successfully sent the report to the server
		} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
			_debug(e.getMessage());
		}

		//If we arrived here, it means there was an error sending to the server
		WebAppContext.enableHooks(false);
	}

	private static void _debug(String msg) {
		WebAppContext.debug("HTTPClient: " + msg);
	}
}
