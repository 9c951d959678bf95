/*
 * Tests HttpConnection against an in-process loopback server that echoes each request's path and
 * query, so a test can check the URI actually sent by reading the first body line. All tests share
 * the server, which is started once before them and stopped after. The tests cover URL updates,
 * query building with and without refresh, parameter encoding, a 404, and unparsable URLs.
 */
package dt.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpConnectionTest {

	private static HttpServer server;
	private static String base;

	// Answers with the request URI it got (path and query), and 404 for /missing.
	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system choose a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static String get(HttpConnection conn) throws Exception {
		// Only one line is read, since the echoed URI contains no line break.
		return conn.doGET().readLine();
	}

	@Test
	void getReadsTheBody() throws Exception {
		HttpConnection conn = new HttpConnection(base + "/hello");
		assertTrue(conn.createConnection());
		assertEquals("/hello", get(conn));
		conn.disconnect();
	}

	@Test
	void updateURLPointsAtTheNewAddressAndKeepsTheOldOnAMalformedOne() throws Exception {
		HttpConnection conn = new HttpConnection(base + "/old");
		assertTrue(conn.updateURLAndRefreshConnection(base + "/new"));
		// The malformed update returns false and leaves the connection on /new, as the GET below
		// confirms.
		assertFalse(conn.updateURLAndRefreshConnection("not a url"));
		assertEquals("/new", get(conn));
	}

	@Test
	void addQueryStringParameterAppendsAndRefreshesOnlyWhenAsked() throws Exception {
		HttpConnection conn = new HttpConnection(base + "/p");
		conn.createConnection();
		assertTrue(conn.addQueryStringParameter("a", "1", false));
		// Without refresh the request still goes to the old URL, so a=1 only appears after the
		// next refreshing call.
		assertEquals("/p", get(conn));
		assertTrue(conn.addQueryStringParameter("b", "2", true));
		assertEquals("/p?a=1&b=2", get(conn));
		assertTrue(conn.addQueryStringParameter("c d", "3&e=4#f", true));
		// A space becomes '+', and '&', '=' and '#' are percent-encoded so they stay inside the
		// value instead of splitting or ending the query.
		assertEquals("/p?a=1&b=2&c+d=3%26e%3D4%23f", get(conn));
	}

	@Test
	void addFirstQueryStringParameterReplacesTheQuery() throws Exception {
		HttpConnection conn = new HttpConnection(base + "/p?a=1&b=2");
		// The existing a=1&b=2 query is dropped, not appended to.
		assertTrue(conn.addFirstQueryStringParameter("c", "3", true));
		assertEquals("/p?c=3", get(conn));
		assertTrue(conn.addFirstQueryStringParameter("d e", "5=6", true));
		assertEquals("/p?d+e=5%3D6", get(conn));
	}

	@Test
	void getOfA404ThrowsAndReportsTheError() {
		HttpConnection conn = new HttpConnection(base + "/missing");
		conn.createConnection();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// System.err is captured to check the printed message, and restored in finally so later
		// tests keep the real stream.
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		try {
			assertThrows(IOException.class, conn::doGET);
		} finally {
			System.setErr(oldErr);
		}
		assertTrue(err.toString(StandardCharsets.UTF_8).contains("ERRO: Ocorreu um erro ao executar o método GET."));
	}

	@Test
	void addingParametersWithoutAURLThrows() {
		HttpConnection conn = new HttpConnection("not a url");
		// Both methods throw with the same message when the connection was built from a string
		// that is not a URL.
		Exception add = assertThrows(Exception.class, () -> conn.addQueryStringParameter("a", "1", true));
		Exception first = assertThrows(Exception.class, () -> conn.addFirstQueryStringParameter("a", "1", true));
		assertEquals("ERRO: A URL não foi definida.", add.getMessage());
		assertEquals("ERRO: A URL não foi definida.", first.getMessage());
	}
}
