package com.kepler.jd.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * A local HTTP server for the tests. /echo answers 200 with "METHOD query " and any "cookie " in GB2312, followed by
 * the request body's own bytes; /status/N answers N.
 */
public class EchoServer {

	private final HttpServer server;

	public EchoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			// The query is URL-decoded, so q=a+b reads back as q=a b. The space after the query is
			// always written, which is why a GET without a body ends in a space.
			answer.write((exchange.getRequestMethod() + " " + (query == null ? "" : URLDecoder.decode(query, "UTF-8")) + " "
					+ (cookie == null ? "" : cookie + " ")).getBytes("GB2312"));
			// Body bytes are appended as received, so a posted form stays encoded, e.g. q=a+b&n=1.
			exchange.getRequestBody().transferTo(answer);
			send(exchange, 200, answer.toByteArray());
		});
		server.createContext("/status/", exchange -> send(exchange,
				Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length())), "failed".getBytes()));
		server.start();
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws IOException {
		// The body length is sent first, as a fixed Content-Length.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
