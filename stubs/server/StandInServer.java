/*
 * Stand-in for the app's backend (https://api.example and its other host names). It serves the
 * commands the app sends under /sessions/, /appglobals/, /Users/, /Posts/ and /Pages/ over HTTPS
 * on 127.0.0.1, in the app's JSON envelope, from state kept in memory while it runs (starting from
 * the catalogue, users and posts in data.json).
 *
 * Usage: java -cp <classes>:<org.json jar> StandInServer <keystore.p12> <storepass> <data.json> [port]
 * Prints "StandInServer ready on <port>" once it listens; runs until killed. Requests are logged to
 * stderr.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class StandInServer
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("usage: StandInServer <keystore.p12> <storepass> <data.json> [port]");
			System.exit(2);
		}
		char[] pass = args[1].toCharArray();
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;

		Backend backend = new Backend(new JSONObject(Files.readString(Path.of(args[2]), StandardCharsets.UTF_8)));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0]))
		{
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> Handle(backend, ex));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();

		System.out.println("StandInServer ready on " + port);
		System.out.flush();
	}

	private static void Handle(Backend backend, HttpExchange ex) throws IOException
	{
		long start = System.nanoTime();
		int status = 200;
		JSONObject reply;
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!method.equals("GET") && !method.equals("POST"))
			{
				status = 405;
				reply = Backend.ErrorReply("Method not allowed", 1000);
			}
			else
			{
				Map<String, String> params = ParseParams(ex.getRequestURI().getRawQuery());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (method.equals("POST") && body.length > 0 && type != null && type.toLowerCase().contains("x-www-form-urlencoded"))
				{
					for (Map.Entry<String, String> e : ParseParams(new String(body, StandardCharsets.UTF_8)).entrySet())
						params.putIfAbsent(e.getKey(), e.getValue());
				}
				String[] parts = path.split("/");
				String area = parts.length > 1 ? parts[1] : "";
				String command = parts.length > 2 ? parts[2] : "";
				reply = backend.Handle(area, command, params);
				if (reply == null)
				{
					status = 404;
					reply = Backend.ErrorReply("Not found: " + path, 1000);
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			reply = Backend.ErrorReply("Server error: " + e, 1000);
		}

		JSONObject err = reply.optJSONObject("Error");
		System.err.println(method + " " + path + (err == null ? " ok" : " -> " + err.optInt("ErrorCode") + " " + err.optString("ErrorMessage")));

		reply.put("ServerInfo_ProcessTimeInMs", (System.nanoTime() - start) / 1000000);
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	/**
	 * Form decoding of name=value pairs ('+' is a space, %XX is UTF-8), except for the session Key:
	 * it is raw Base64, so its '+' stays a '+'.
	 */
	static Map<String, String> ParseParams(String raw)
	{
		Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (raw == null || raw.isEmpty())
			return params;
		for (String pair : raw.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = Decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(name, name.equalsIgnoreCase("Key") ? Decode(value.replace("+", "%2B")) : Decode(value));
		}
		return params;
	}

	private static String Decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}
}
