package com.belrevex.open.fastaccess.channel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.belrevex.open.fastaccess.channel.AccessHttpService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

	/** What the test's server received, one entry per request. */
	static class Received {
		String method;
		String query;
		String body;
		/**
		 * Keys are case-insensitive because the JDK server normalizes the case of header names, so
		 * lookups for token and appId work whatever case was sent.
		 */
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}

	static class Callback implements AsyncHttpResponse {
		Integer status;
		String msg;
		boolean dialogShowingInCallback;

		@Override
		public void getMsg(int status, String msg) {
			// Records whether the latest dialog is still visible when the callback runs, so a test
			// can check that it was dismissed first.
			Dialog dialog = ShadowDialog.getLatestDialog();
			this.dialogShowingInCallback = dialog != null && dialog.isShowing();
			this.status = status;
			this.msg = msg;
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Server handler threads append to this list while the test thread reads it, which is why
	 * handle synchronizes the add.
	 */
	private final List<Received> received = new ArrayList<Received>();
	/**
	 * Counts the requests that reach handle; tests reset it to count just the attempts, retries
	 * included, of one call.
	 */
	private final AtomicInteger attempts = new AtomicInteger();
	/**
	 * A cached pool, so a handler sleeping on a delayed answer does not hold up the retry that
	 * follows it.
	 */
	private final ExecutorService handlers = Executors.newCachedThreadPool();
	private HttpServer server;
	private int answerCode = 200;
	private boolean answerWithoutBody;
	private long answerDelayMs = 0;
	/**
	 * With MAX_VALUE, every attempt sleeps answerDelayMs; with 1, only the first attempt after a
	 * reset sleeps, so a retry is answered quickly.
	 */
	private int delayedAttempts = Integer.MAX_VALUE;

	@After
	public void tearDown() {
		// The common headers are a static map that all tests share, so values put in by
		// channelAndTaskHeaders must be removed here.
		AccessHttpService.getHeaders().clear();
		if (server != null) {
			server.stop(0);
		}
		// shutdownNow interrupts any handler still sleeping before a delayed answer.
		handlers.shutdownNow();
	}

	private String start(HttpServer httpServer) throws Exception {
		server = httpServer;
		server.createContext("/", this::handle);
		server.setExecutor(handlers);
		server.start();
		String scheme = server instanceof HttpsServer ? "https" : "http";
		// The server was created with port 0, so the URL uses the port the OS actually bound.
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	private String startHttp() throws Exception {
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	private String startHttps(String keyStoreName) throws Exception {
		KeyStore keyStore = loadKeyStore(keyStoreName);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are set, so the server presents its certificate and requests none from
		// the client.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
		return start(httpsServer);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		// The counter is bumped before any sleep, so a request the client abandons on timeout
		// still counts as an attempt.
		int attempt = attempts.incrementAndGet();
		Received r = new Received();
		r.method = exchange.getRequestMethod();
		// The raw, undecoded query is kept so the sign can be recomputed from exactly what was
		// sent.
		r.query = exchange.getRequestURI().getRawQuery();
		try (InputStream in = exchange.getRequestBody()) {
			r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
			// Only the first value of each header is kept.
			r.headers.put(h.getKey(), h.getValue().get(0));
		}
		synchronized (received) {
			received.add(r);
		}
		try {
			// With delayedAttempts set to 1 and answerDelayMs set to 1500, attempt 1 sleeps 1500
			// ms and attempt 2 answers at once.
			Thread.sleep(attempt <= delayedAttempts ? answerDelayMs : 0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		byte[] answer = (answerWithoutBody ? "" : "answer to " + r.method).getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells the JDK server that no body follows, whereas 0 would mean a chunked
		// body of unknown length.
		exchange.sendResponseHeaders(answerCode, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static KeyStore loadKeyStore(String name) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = HttpTaskTest.class.getResourceAsStream("/" + name)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore;
	}

	private static String certificateBase64(String keyStoreName) throws Exception {
		return Base64.getEncoder().encodeToString(
				loadKeyStore(keyStoreName).getCertificate("server").getEncoded());
	}

	/** Idles the main looper until the callback has run. */
	private static Callback await(Callback callback) throws Exception {
		// A 30 s cap keeps a hung task from blocking the run forever; the assert below then fails
		// instead.
		long deadline = System.currentTimeMillis() + 30000;
		while (callback.status == null && System.currentTimeMillis() < deadline) {
			// The callback is expected on the main looper, which Robolectric only runs when the
			// test idles it here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("callback ran", callback.status != null);
		return callback;
	}

	/** Runs a task as a caller does: built, set up, executed. */
	private Callback run(String url, java.util.function.Consumer<HttpTask> setUp) throws Exception {
		Callback callback = new Callback();
		HttpTask task = new HttpTask(activity, callback).setUrl(url);
		setUp.accept(task);
		// execute comes after setUp, so every setting the lambda makes applies to the request.
		task.execute();
		return await(callback);
	}

	@Test
	public void getReturnsBody() throws Exception {
		String url = startHttp() + "?x=1&y=2";
		Callback callback = run(url, task -> {});
		assertEquals(Integer.valueOf(1), callback.status);
		assertEquals("answer to GET", callback.msg);
		assertEquals("GET", received.get(0).method);
		// The query in the URL must reach the server unchanged, and status 1 carries the answer
		// body.
		assertEquals("x=1&y=2", received.get(0).query);
	}

	/** Puts appId=7 into the channel's common headers and returns token=t1 for setHeaders. */
	private static Map<String, String> channelAndTaskHeaders() {
		// This writes into the shared static map, which is why tearDown clears it.
		AccessHttpService.getHeaders().put("appId", "7");
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("token", "t1");
		return headers;
	}

	@Test
	public void postPutDeleteSendBodyAndHeaders() throws Exception {
		String url = startHttp();
		Map<String, String> headers = channelAndTaskHeaders();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "b");
		params.put("c", "d");
		// POST takes a map while PUT and DELETE take a string; all three must send the same
		// a=b&c=d body, with the map kept in insertion order by LinkedHashMap.
		run(url, task -> task.setPost(true).setParams(params).setHeaders(headers));
		run(url, task -> task.setPut().setParams("a=b&c=d").setHeaders(headers));
		run(url, task -> task.setDELETE().setParams("a=b&c=d").setHeaders(headers));
		String[] methods = { "POST", "PUT", "DELETE" };
		for (int i = 0; i < methods.length; i++) {
			Received r = received.get(i);
			assertEquals(methods[i], r.method);
			assertEquals("a=b&c=d", r.body);
			assertEquals("t1", r.headers.get("token"));
			// appId comes only from the common headers and token only from setHeaders, so the task
			// must merge both sources.
			assertEquals("7", r.headers.get("appId"));
		}
	}

	private static String recomputeSign(Received r) throws Exception {
		// A TreeMap sorts headers and params together by key, for example a, appId, token, z.
		Map<String, String> signMap = new TreeMap<String, String>();
		signMap.put("appId", r.headers.get("appId"));
		signMap.put("token", r.headers.get("token"));
		// The params come from the query when the URL has one and from the body otherwise.
		String params = r.query != null ? r.query : r.body;
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			// Splitting at the first = keeps later ones in the value, so a=eA== gives key a and
			// value eA==.
			signMap.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		StringBuilder signStr = new StringBuilder();
		for (Map.Entry<String, String> e : signMap.entrySet()) {
			signStr.append(signStr.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		// For the GET case the hashed text becomes a=eA==&appId=7&token=t1&z=1 followed by this
		// fixed suffix.
		signStr.append("|12345");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signStr.toString().getBytes(StandardCharsets.UTF_8));
		// %032x on a positive BigInteger gives 32 zero-padded lowercase hex digits, the same form
		// MD5Util produces.
		return String.format("%032x", new BigInteger(1, md5));
	}

	@Test
	public void signMatchesHeadersAndParamsInUrlOrBody() throws Exception {
		String url = startHttp();
		Map<String, String> headers = channelAndTaskHeaders();
		run(url + "?z=1&a=eA==", task -> task.setHeaders(headers));
		run(url, task -> task.setPost(true).setParams("z=1&a=eA==").setHeaders(headers));
		// the first attempt of this one times out, its retry is answered and must be signed anew
		attempts.set(0);
		answerDelayMs = 1500;
		delayedAttempts = 1;
		Callback retried = run(url + "?z=1&a=eA==", task -> task.setTimeout(300, 1000).setRetiesTimes(1).setHeaders(headers));
		assertEquals(Integer.valueOf(1), retried.status);
		// There are four requests: the GET, the POST, and two attempts of the retried GET, and
		// each one must carry a correct sign.
		assertEquals(4, received.size());
		for (Received r : received) {
			assertEquals(recomputeSign(r), r.headers.get("sign"));
		}
	}

	@Test
	public void httpsTrustsOnlyTheAddedCertificateForItsHost() throws Exception {
		String url = startHttps("localhost.p12");
		String localhostCrt = certificateBase64("localhost.p12");
		String otherCrt = certificateBase64("other.p12");
		// Trusting the localhost certificate succeeds, while no certificate, an empty list or
		// another certificate must each end in status 4.
		Callback trusted = run(url, task -> task.setHttps(true).addX509Certificate(localhostCrt));
		assertEquals(Integer.valueOf(1), trusted.status);
		assertEquals("answer to GET", trusted.msg);
		assertEquals(Integer.valueOf(4), run(url, task -> task.setHttps(true)).status);
		assertEquals(Integer.valueOf(4), run(url, task -> task.setHttps(true).addX509Certificate()).status);
		assertEquals(Integer.valueOf(4), run(url, task -> task.setHttps(true).addX509Certificate(otherCrt)).status);
		// Only the trusted run reached the handler; the failing runs break off during the
		// handshake.
		assertEquals(1, received.size());
	}

	@Test
	public void httpsRejectsTrustedCertificateForAnotherHost() throws Exception {
		String url = startHttps("other.p12");
		String otherCrt = certificateBase64("other.p12");
		Callback callback = run(url, task -> task.setHttps(true).addX509Certificate(otherCrt));
		// The certificate is trusted, yet the test expects a failure with status 4 and a message
		// that mentions hostname.
		assertEquals(Integer.valueOf(4), callback.status);
		assertTrue(callback.msg, callback.msg.contains("hostname"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void addX509CertificateRejectsWhatIsNoCertificate() {
		// Input that does not parse as a certificate must throw IllegalArgumentException as soon
		// as it is added, before any request.
		new HttpTask(activity, new Callback()).addX509Certificate("bm90IGEgY2VydGlmaWNhdGU=");
	}

	@Test
	public void failuresGiveTheirStatus() throws Exception {
		int freePort;
		// Binding port 0 and then closing yields a port that is very likely free, so the
		// connection is refused and status 2 results.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		Callback refused = run("http://127.0.0.1:" + freePort + "/api", task -> {});
		assertEquals(Integer.valueOf(2), refused.status);

		String url = startHttp();
		answerCode = 500;
		Callback error = run(url, task -> {});
		// A 500 answer still counts as a reply, giving status 1 with the error body.
		assertEquals(Integer.valueOf(1), error.status);
		assertEquals("answer to GET", error.msg);
		answerWithoutBody = true;
		attempts.set(0);
		// With retries set to 1, an empty 500 answer must still give status 1 and an empty message
		// after a single attempt.
		Callback emptyError = run(url, task -> task.setRetiesTimes(1));
		assertEquals(Integer.valueOf(1), emptyError.status);
		assertEquals("", emptyError.msg);
		assertEquals(1, attempts.get());
		answerWithoutBody = false;

		answerCode = 200;
		answerDelayMs = 1500;
		attempts.set(0);
		// When the answer outlasts the timeouts and no retries are set, the result is status 3
		// after one attempt.
		Callback timeout = run(url, task -> task.setTimeout(300, 1000));
		assertEquals(Integer.valueOf(3), timeout.status);
		assertEquals(1, attempts.get());

		attempts.set(0);
		// setRetiesTimes(2) gives three attempts in all, still ending in status 3.
		Callback retried = run(url, task -> task.setTimeout(300, 1000).setRetiesTimes(2));
		assertEquals(Integer.valueOf(3), retried.status);
		assertEquals(3, attempts.get());
	}

	@Test
	public void progressDialogShowsWhileRunningUnlessTurnedOff() throws Exception {
		String url = startHttp();
		Callback callback = new Callback();
		new HttpTask(activity, callback).setUrl(url).execute();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must already be showing right after execute, before the looper has been
		// idled.
		assertTrue(dialog.isShowing());
		ArrayList<View> shown = new ArrayList<View>();
		// This is the same text RStrings holds under Key_Request_Network.
		dialog.getWindow().getDecorView().findViewsWithText(shown, "正在请求网络，请稍候...", View.FIND_VIEWS_WITH_TEXT);
		assertFalse(shown.isEmpty());
		await(callback);
		// The dialog must already be gone by the time the callback runs.
		assertFalse(callback.dialogShowingInCallback);

		run(url, task -> task.setShowProgressDialog(false));
		// The latest dialog is unchanged, so the second task showed none.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
