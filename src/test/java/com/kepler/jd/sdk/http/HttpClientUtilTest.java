/*
 * Drives HttpClientUtil.request against an EchoServer and records what reaches the NetCallBck: the
 * code, the text and any extra parameters. It checks that POST sends the parameters as a form body
 * and GET sends them as a query string. Success must give 1000 with the HttpResponse as the first
 * extra. An error status, a refused connection and no network must give -1004, -1002 and -1100,
 * and getErrorMessage must give a message for each.
 */
package com.kepler.jd.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.kepler.jd.Listener.NetCallBck;
import com.kepler.jd.sdk.EchoServer;

import java.net.ServerSocket;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilTest {

	private EchoServer server;
	private Context context;
	private int code;
	private String text;
	private Object[] extra;

	/**
	 * Both branches write the same fields, so each assertion reads whichever callback ran last;
	 * the error branch leaves extra unchanged.
	 */
	private final NetCallBck<Object> callback = new NetCallBck<Object>() {
		@Override
		public boolean onDateCall(int business, String response, Object... param) {
			code = business;
			text = response;
			extra = param;
			return true;
		}

		@Override
		public boolean onErrCall(int business, String response, Object... param) {
			code = business;
			text = response;
			return true;
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new EchoServer();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void call(String url, boolean isPost) {
		HttpRequestParams params = new HttpRequestParams(url);
		params.addParam("q", "a b");
		params.addParam("n", "1");
		HttpClientUtil.request(context, params, isPost, callback);
	}

	@Test
	public void postSendsTheFormAndGetTheQueryString() {
		call(server.url("/echo"), true);
		assertEquals(1000, code);
		// Two spaces: the echo writes an empty query, then the form body as sent, still
		// URL-encoded.
		assertEquals("POST  q=a+b&n=1", text);
		assertTrue(extra[0] instanceof HttpResponse);

		call(server.url("/echo"), false);
		assertEquals(1000, code);
		assertEquals("GET q=a b&n=1 ", text);
	}

	@Test
	public void failuresGiveTheirCodes() throws Exception {
		call(server.url("/status/500"), true);
		assertEquals(-1004, code);
		assertEquals("HTTP/1.1 500 Internal Server Error", text);

		// Binding to port 0 and closing again leaves a port with nothing listening, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		call("http://127.0.0.1:" + closedPort + "/echo", false);
		assertEquals(-1002, code);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the request must stop before it connects.
		shadowOf(cm).setActiveNetworkInfo(null);
		call(server.url("/echo"), true);
		assertEquals(-1100, code);
		for (int each : new int[] { -1004, -1002, -1100 }) {
			assertNotNull(HttpClientUtil.getErrorMessage(each));
		}
	}
}
