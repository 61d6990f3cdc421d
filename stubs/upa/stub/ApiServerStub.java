// A stand-in for the scoring API server, which can't be had here. It undoes the client's packing
// with the project's own ApiUtil and SignatureUtil and answers, packed the same way, with what it
// decoded from the request. Usage: port serverKeyFile clientPubFile [pkcs12Keystore [password]]
package upa.stub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import upa.crypto.SignatureUtil;
import upa.net.ApiUtil;

public class ApiServerStub {

	private final HttpServer server;

	/** Listens on 127.0.0.1 (port 0: any free one); with a keystore it serves HTTPS. */
	public ApiServerStub(int port, PrivateKey serverKey, PublicKey clientKey, String keystore, String password) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer(exchange.getRequestURI().getPath(), form, serverKey, clientKey).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String answer(String path, String form, PrivateKey serverKey, PublicKey clientKey) {
		Map<String, String> post = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				post.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		// the query is "payload|signature", encrypted with our public key and remapped
		String query = post.getOrDefault("query", "");
		String[] signed = ApiUtil.decrypt(ApiUtil.remapCodeForward(query), serverKey).split("\\|(?=[^|]*$)");
		JSONObject answer = new JSONObject();
		if (signed.length != 2) {
			answer.put("error_code", 10001);
			answer.put("data", "query can't be decrypted");
		} else if (!SignatureUtil.verify(signed[0], signed[1], clientKey)) {
			answer.put("error_code", 10002);
			answer.put("data", "signature doesn't verify");
		} else {
			JSONObject payload = JSONObject.fromObject(signed[0]);
			Map<String, Object> decoded = new LinkedHashMap<String, Object>();
			decoded.put("path", path);
			decoded.put("reqParam", payload.get("reqParam"));
			decoded.put("outputType", payload.get("outputType"));
			decoded.put("developmentId", post.get("developmentId"));
			decoded.put("debugMode", post.get("debugMode"));
			decoded.put("md5Flag", post.get("md5Flag"));
			String content = JSONArray.fromObject(Collections.singletonList(decoded)).toString();
			answer.put("error_code", 0);
			answer.put("data", packed(content, serverKey, clientKey));
		}
		return answer.toString();
	}

	/** content signed by signer, then "content|signature" encrypted for the client and remapped. */
	public static String packed(String content, PrivateKey signer, PublicKey clientKey) {
		String signature = SignatureUtil.toHex(SignatureUtil.sign(content, signer));
		return ApiUtil.remapCodeBackward(ApiUtil.encrypt(content + "|" + signature, clientKey));
	}

	public static void main(String[] args) throws Exception {
		PrivateKey serverKey = ApiUtil.parsePrivateKey(Files.readString(Path.of(args[1])));
		PublicKey clientKey = ApiUtil.parsePublicKey(Files.readString(Path.of(args[2])));
		String keystore = args.length > 3 ? args[3] : null;
		String password = args.length > 4 ? args[4] : "changeit";
		ApiServerStub stub = new ApiServerStub(Integer.parseInt(args[0]), serverKey, clientKey, keystore, password);
		System.out.println("API server stand-in listening on " + (keystore == null ? "http" : "https") + "://127.0.0.1:" + stub.getPort() + "/");
	}
}
