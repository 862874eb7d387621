/*
 * AdServerStub: a stand-in for the ad server, not the real service. It answers the library's
 * requests on 127.0.0.1 from what each request carries: ads for the client ids it is started
 * with, their creative pages, click reports and consent reports.
 *
 * Start it with: java stubs/AdServerStub.java [port] [client id ...]
 * and point the library at it with -Dtad.server=http://127.0.0.1:<port>
 */
package com.skplanet.tad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AdServerStub {

	private final HttpServer server;
	private final Set<String> clientIds;
	/** Clicks counted per answer's token */
	private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
	private volatile String termsFlag;
	/** Seconds a banner stays before the library asks again */
	private final int exposureTime;

	public AdServerStub(int port, int exposureTime, String... clientIds) throws IOException {
		this.clientIds = new HashSet<>(Arrays.asList(clientIds));
		this.exposureTime = exposureTime;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ad", this::ad);
		server.createContext("/creative", this::creative);
		server.createContext("/click", this::click);
		server.createContext("/agreement", this::agreement);
		server.start();
	}

	/** The address to give the library as its tad.server setting */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The clicks reported on the tokens this stand-in gave out */
	public int clicks() {
		return clicks.values().stream().mapToInt(Integer::intValue).sum();
	}

	/** The consent flags last reported, or null */
	public String termsFlag() {
		return termsFlag;
	}

	private void ad(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String clientId = query.get("client_id");
		if (!clientIds.contains(clientId)) {
			reply(exchange, 204, null, "");
			return;
		}
		String slotNo = query.get("slot_no");
		String bypass = UUID.randomUUID().toString();
		clicks.put(bypass, 0);
		String url = address() + "/creative?client_id=" + clientId + "&slot_no=" + slotNo;
		String resolution = "2".equals(slotNo) ? "320x50" : "100x100";
		String color = "true".equals(query.get("test_mode")) ? "#FFE0B2" : "#E3F2FD";
		reply(exchange, 200, "application/json", "{\"c_url\":\"" + url + "\",\"c_data\":{\"resolution\":\""
				+ resolution + "\",\"backfill_color\":\"" + color + "\"},\"c_exposure_time\":\""
				+ exposureTime + "\",\"x_bypass\":\"" + bypass + "\"}");
	}

	private void creative(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		reply(exchange, 200, "text/html", "<html><body>Ad for " + query.get("client_id")
				+ ", slot " + query.get("slot_no") + "<br>"
				+ "<button onclick=\"mraid.expand()\">expand</button>"
				+ "<button onclick=\"mraid.resize(300, 250)\">resize</button>"
				+ "<button onclick=\"mraid.close()\">close</button>"
				+ "<button onclick=\"mraid.open(location.href)\">open</button>"
				+ "</body></html>");
	}

	private void click(HttpExchange exchange) throws IOException {
		String bypass = query(exchange).get("bypass");
		if (bypass == null || clicks.computeIfPresent(bypass, (token, count) -> count + 1) == null) {
			reply(exchange, 404, null, "");
			return;
		}
		reply(exchange, 200, "text/plain", "ok");
	}

	private void agreement(HttpExchange exchange) throws IOException {
		termsFlag = query(exchange).get("terms_flag");
		reply(exchange, 200, "text/plain", "ok");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		if (status != 204) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		String[] clientIds = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] { "demo-client" };
		AdServerStub stub = new AdServerStub(port, 15, clientIds);
		System.out.println("Ad server stand-in on " + stub.address() + " for " + Arrays.toString(clientIds));
	}
}
