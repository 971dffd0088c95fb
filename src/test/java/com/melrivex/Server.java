package com.melrivex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server on the loopback address with fixed replies, for the tests' downloads. */
public class Server implements AutoCloseable {
	private final HttpServer server;

	public Server() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	public String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	/** Answers GET and HEAD for the path with this status, body and header name-value pairs. */
	public void serve(String path, final int status, final byte[] body, final String... headers) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				for (int i = 0; i < headers.length; i += 2) {
					exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
				}
				if (exchange.getRequestMethod().equals("HEAD")) {
					exchange.getResponseHeaders().add("Content-Length", Integer.toString(body.length));
					exchange.sendResponseHeaders(status, -1);
				} else {
					exchange.sendResponseHeaders(status, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
