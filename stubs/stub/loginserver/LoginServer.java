package stub.loginserver;

import app.vpn.service.AdLoginClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the login and options server, which can't be had here: plain HTTPS on
 * 127.0.0.1 (443 in the tests), answering the way AdLoginClient speaks. It holds only the
 * accounts the run gives it (addAccount), each checked by its MD5 digest in 32 hex digits; its
 * key comes from the PKCS12 file named by the system properties "stub.server.keystore" and
 * "stub.server.keystore.password".
 */
public class LoginServer {

	/** An account: the PWD header it expects and the VPN data it answers with. */
	private static final class Account {
		final String pwd, vpnId, vpnPassword, certText;

		Account(String pwd, String vpnId, String vpnPassword, String certText) {
			this.pwd = pwd; this.vpnId = vpnId; this.vpnPassword = vpnPassword; this.certText = certText;
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Integer> options = new HashMap<>();
	private final HttpsServer server;
	private final ExecutorService executor;
	private int answerCode = 0;

	private LoginServer(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] pass = System.getProperty("stub.server.keystore.password", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.server.address", "127.0.0.1")), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-login-server"); t.setDaemon(true); return t; });
		server.setExecutor(executor);
		server.start();
	}

	/** Starts listening on 127.0.0.1 (or the address "stub.server.address" names) at the port. */
	public static LoginServer start(int port) {
		try {
			return new LoginServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("stub login server could not start on port " + port, e);
		}
	}

	/** Holds an account: login with id and password answers with this VPN data. */
	public synchronized void addAccount(String id, String password, String vpnId, String vpnPassword, String certText) {
		accounts.put(id, new Account(new AdLoginClient().md5Hex(id, password), vpnId, vpnPassword, certText));
	}

	/** Every later answer carries this JSON code (e.g. 503); 0 answers normally again. */
	public synchronized void answerWith(int code) {
		answerCode = code;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String answer;
			if (path.endsWith("userServices/login")) {
				answer = method.equals("POST") ? answer(0, ex, body) : null;
			} else if (path.endsWith("userServices/setVpnOptions")) {
				answer = method.equals("POST") ? answer(1, ex, body) : null;
			} else if (path.endsWith("userServices/getVpnOptions")) {
				answer = method.equals("GET") ? answer(2, ex, body) : null;
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			if (answer == null) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] out = (answer + "\n").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	/** The one-line JSON answer; mode as in AdLoginClient: 0 login, 1 set options, 2 get options. */
	private synchronized String answer(int mode, HttpExchange ex, String body) {
		try {
			JSONObject answer = new JSONObject().put("code", 200);
			String id = ex.getRequestHeaders().getFirst("ID");
			Account account = id == null ? null : accounts.get(id);
			if (answerCode != 0) {
				answer.put("code", answerCode);
			} else if (account == null || !account.pwd.equals(ex.getRequestHeaders().getFirst("PWD")) || !account.pwd.matches("[0-9a-f]{32}")) {
				answer.put("code", 401);
			} else if (mode == 0) {
				answer.put("vpn_id", account.vpnId).put("vpn_pwd", account.vpnPassword).put("cert_txt", account.certText);
			} else if (mode == 2) {
				answer.put("optst", new JSONArray().put(new JSONObject().put("optnum", 1).put("status", options.getOrDefault(id, 1))));
			} else {
				answer.put("code", 400);
				JSONArray sent = new JSONObject(body).getJSONArray("optst");
				for (int i = 0; i < sent.length(); i++) {
					if (sent.getJSONObject(i).getInt("optnum") == 1) {
						options.put(id, sent.getJSONObject(i).getInt("status"));
						answer.put("code", 200);
						break;
					}
				}
			}
			return answer.toString();
		} catch (JSONException e) {
			return "{\"code\":400}";
		}
	}
}
