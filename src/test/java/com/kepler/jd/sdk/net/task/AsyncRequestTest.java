/*
 * Robolectric tests that send AsyncRequest calls to a local EchoServer and check the body the
 * ResponseCallback receives and that it runs on the main looper. The callback hands its result to
 * the test through the response and onMainThread fields, which bodyOf reads after polling. JUnit
 * builds a fresh instance per test, and the server is created before and stopped after each one.
 */
package com.kepler.jd.sdk.net.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kepler.jd.sdk.EchoServer;
import com.kepler.jd.sdk.net.Response;
import com.kepler.jd.sdk.net.ResponseCallback;

import java.io.UnsupportedEncodingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncRequestTest {

	private EchoServer server;
	private Response response;
	private boolean onMainThread;

	/** Posts "中文" in GB2312, set before the task runs. */
	static class PostRequest extends AsyncRequest {
		PostRequest(String url) {
			super(url);
		}

		@Override
		protected void prepare() {
			method = "post";
			try {
				body = "中文".getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			super.prepare();
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new EchoServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The listener is set only after the request is built, so delivery must still reach it. Each
	 * 10 ms the main looper is idled because Robolectric runs callbacks posted there only then.
	 * After 20 s the loop gives up and the assertions run.
	 */
	private String bodyOf(AsyncRequest request) throws InterruptedException {
		response = null;
		request.setListener(new ResponseCallback() {
			@Override
			public void onResponse(Response r) {
				onMainThread = Looper.myLooper() == Looper.getMainLooper();
				response = r;
			}
		});
		long deadline = System.currentTimeMillis() + 20000;
		while (response == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(onMainThread);
		return response.getBody();
	}

	@Test
	public void getAndPostAnswersReachTheListenerOnTheMainThread() throws Exception {
		assertEquals("GET 名=值 ", bodyOf(new AsyncRequest(server.url("/echo?%E5%90%8D=%E5%80%BC"))));
		assertEquals("POST  中文", bodyOf(new PostRequest(server.url("/echo"))));
	}

	@Test
	public void aCookieSetAfterTheRequestIsMadeIsSent() throws Exception {
		AsyncRequest request = new AsyncRequest(server.url("/echo"));
		// Setting the cookie 500 ms after construction shows the header is read when the request
		// is sent, not when it is built.
		Thread.sleep(500); // the caller does other work before it sets the cookie
		request.setCookie("k=v");
		assertEquals("GET  k=v ", bodyOf(request));
	}

	@Test
	public void malformedUrlAndNon200GiveAnEmptyBody() throws Exception {
		// A URL with no scheme and a 500 status still call the listener, each with an empty body.
		assertEquals("", bodyOf(new AsyncRequest("no scheme")));
		assertEquals("", bodyOf(new AsyncRequest(server.url("/status/500"))));
	}
}
