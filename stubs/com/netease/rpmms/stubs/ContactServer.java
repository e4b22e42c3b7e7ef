/*
 * Each exchange runs one synchronized sync call, so concurrent requests never interleave, and
 * server ids come from one counter shared by all accounts. Lines with fewer than seven fields are
 * skipped, and a contact whose server id is unknown gets a new id. The answer lists contacts
 * sorted by server id, with names re-encoded and numbers and emails passed through as received.
 */
package com.netease.rpmms.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the contact server that the phone book syncs with, which is outside this code. It
 * keeps each account's contacts (server id, version, name, numbers, emails) in memory and answers
 * POST /sync?account=ID, one exchange a sync. Each line of the request is a changed contact:
 * client id, server id, version, deleted (1 or 0), name, numbers, emails, the fields URL-encoded
 * and tab-separated, the numbers and emails comma-separated. A deleted contact is removed; any
 * other is stored, with a new server id when it has none, and its version raised. The answer is
 * every contact of the account: server id, version, the client id that sent it in this exchange
 * (0 for none), name, numbers, emails.
 * Start: mvn -B -q test-compile && java -cp target/test-classes com.netease.rpmms.stubs.ContactServer 8099
 */
public class ContactServer {
	private final Map<String, Map<Long, String[]>> mAccounts = new ConcurrentHashMap<String, Map<Long, String[]>>();
	private long mNextId = 1;
	private HttpServer mServer;

	public static void main(String[] args) throws IOException {
		int port = new ContactServer().start(Integer.parseInt(args[0]));
		System.out.println("contact server on 127.0.0.1:" + port);
	}

	/** Listens on the loopback port (0 for any free one) and returns the port. */
	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/sync", exchange -> {
			String account = exchange.getRequestURI().getQuery().replace("account=", "");
			byte[] answer = sync(account, read(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString(StandardCharsets.UTF_8);
	}

	private static String field(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private synchronized String sync(String account, String request) {
		Map<Long, String[]> contacts = mAccounts.computeIfAbsent(account, a -> new TreeMap<Long, String[]>());
		Map<Long, String> senders = new TreeMap<Long, String>();
		for (String line : request.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length < 7) {
				continue;
			}
			long serverId = Long.parseLong(f[1]);
			if ("1".equals(f[3])) {
				contacts.remove(serverId);
				continue;
			}
			String[] old = contacts.get(serverId);
			if (old == null) {
				serverId = mNextId++;
			}
			long version = old == null ? 1 : Long.parseLong(old[0]) + 1;
			contacts.put(serverId, new String[] { String.valueOf(version), field(f[4]), f[5], f[6] });
			senders.put(serverId, f[0]);
		}
		StringBuilder answer = new StringBuilder();
		for (Map.Entry<Long, String[]> e : contacts.entrySet()) {
			String[] c = e.getValue();
			answer.append(e.getKey()).append('\t').append(c[0]).append('\t')
					.append(senders.getOrDefault(e.getKey(), "0")).append('\t')
					.append(URLEncoder.encode(c[1], StandardCharsets.UTF_8)).append('\t')
					.append(c[2]).append('\t').append(c[3]).append('\n');
		}
		return answer.toString();
	}
}
