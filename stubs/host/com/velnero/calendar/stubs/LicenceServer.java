/*
 * Stand-in for the registration server that ServerRegActivity asks (register/checkdb.php?var1=<the
 * encrypted e-mail address>), on loopback: a com.sun.net.httpserver on 127.0.0.1 at a free port.
 * It holds no registrations, so it refuses every check: the first line of its answer is a
 * three-character status, "ERR", and the text "not registered"; the app drops those three
 * characters and hands the rest to GeminiApp.isResponseValid, which refuses it. It keeps the
 * queries it was asked. start() points ServerRegActivity's link (the system property
 * com.velnero.calendar.checkdb) at it.
 */
package com.velnero.calendar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceServer implements HttpHandler {

	public static final String LINK_PROPERTY = "com.velnero.calendar.checkdb";
	private static final String PATH = "/register/checkdb.php";

	/** The var1 values of the checks asked, in order. */
	public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	private LicenceServer() {
	}

	public static LicenceServer start() throws IOException {
		LicenceServer licence = new LicenceServer();
		licence.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		licence.server.createContext(PATH, licence);
		licence.server.start();
		System.setProperty(LINK_PROPERTY, "http://127.0.0.1:" + licence.server.getAddress().getPort() + PATH + "?var1=");
		return licence;
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		queries.add(query != null && query.startsWith("var1=") ? query.substring(5) : "");
		byte[] answer = "ERR not registered\n".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
