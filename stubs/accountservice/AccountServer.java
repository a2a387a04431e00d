/*
 * Stand-in for the account service that the app's registration and password-reset requests reach
 * (RegisterRequest, ResetPasswordRequest). The real service can't be had, so this is a plain
 * server on loopback, built on the JDK's own HTTP server. It answers a form-encoded POST in the
 * form HttpTask parses ("code=1&status=...") from what it was sent: a registration stores the
 * e-mail (or, with require_existing=1, updates one that registered before), and a reset succeeds
 * only for an e-mail that registered.
 *
 * Start: java -cp target/classes accountservice.AccountServer [port]
 */
package accountservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer implements HttpHandler {
	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

	public AccountServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/register.php", this);
		server.createContext("/api/reset.php", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(read(exchange.getRequestBody()));
		String email = form.get("email");
		String answer;
		if (email == null || email.length() == 0) {
			answer = reply(false, "An e-mail address is required.");
		} else if (exchange.getRequestURI().getPath().endsWith("register.php")) {
			if ("1".equals(form.get("require_existing")) && !passwords.containsKey(email)) {
				answer = reply(false, "No registration was found for " + email + ".");
			} else {
				passwords.put(email, form.containsKey("password") ? form.get("password") : "");
				answer = reply(true, "Registered " + email + ".");
			}
		} else if (passwords.containsKey(email)) {
			answer = reply(true, "Your password was sent to " + email + ".");
		} else {
			answer = reply(false, "No registration was found for " + email + ".");
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String reply(boolean success, String status) throws IOException {
		return "code=" + (success ? 1 : 0) + "&status=" + URLEncoder.encode(status, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static Map<String, String> parse(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Account stand-in on " + server.getUrl("/api/register.php") + " and "
			+ server.getUrl("/api/reset.php"));
	}
}
