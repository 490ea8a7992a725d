/*
 * Stand-in for the module update server, which can't be reached here: an HTTP server on 127.0.0.1
 * that answers the update POST at /app/upgrade.action with a moduleList made from the module zips
 * it is handed, and serves those zips under /zips/.
 */
package com.kepler.jd.module.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleUpdateServer {

	private final HttpServer server;
	private final Map<String, JSONObject> modules = new LinkedHashMap<String, JSONObject>();
	private final Map<String, File> zips = new LinkedHashMap<String, File>();
	/** "METHOD path" of each request answered, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public ModuleUpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/upgrade.action", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, new byte[0]);
				return;
			}
			String answer;
			synchronized (this) {
				answer = "{\"moduleList\":" + new JSONArray(modules.values()) + "}";
			}
			send(exchange, 200, answer.getBytes("UTF-8"));
		});
		server.createContext("/zips/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path);
			File zip;
			synchronized (this) {
				zip = zips.get(path);
			}
			if (zip == null || !zip.isFile()) {
				send(exchange, 404, new byte[0]);
			} else {
				send(exchange, 200, Files.readAllBytes(zip.toPath()));
			}
		});
		server.start();
	}

	/** Where the SDK posts its update check (UpdateChecker's httpUrl). */
	public String updateUrl() {
		return base() + "/app/upgrade.action?p=";
	}

	/**
	 * Offers a module in place of any offered under that name. Its md5 is that of the zip's bytes now;
	 * incrementalZip may be null.
	 */
	public synchronized void offer(String name, String version, File zip, File incrementalZip,
			boolean useCache) throws IOException, JSONException {
		JSONObject module = new JSONObject();
		module.put("name", name);
		module.put("version", version);
		module.put("url", serve(name + "-" + version + ".zip", zip));
		module.put("md5", md5(Files.readAllBytes(zip.toPath())));
		if (incrementalZip != null) {
			module.put("incrementalUrl", serve(name + "-" + version + "-incremental.zip", incrementalZip));
			module.put("incrementalMd5", md5(Files.readAllBytes(incrementalZip.toPath())));
		}
		module.put("updateTime", String.valueOf(System.currentTimeMillis()));
		module.put("isUseCache", useCache);
		modules.put(name, module);
	}

	private String serve(String fileName, File zip) {
		zips.put("/zips/" + fileName, zip);
		return base() + "/zips/" + fileName;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
