package com.kepler.jd.sdk.net;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.kepler.jd.sdk.net.Response.HeaderKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpTransport {

	private BaseRequest request;

	public HttpTransport(BaseRequest request) {
		this.request = request;
	}

	public Response execute() {
		URL url = null;
		String urlString = request.getUrl();
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			// This result carries null headers, unlike the other results, which carry a map.
			return new Response("", null, 2000);
		}

		// The POST check comes before the scheme check, so a POST to an https URL uses the plain
		// opener; URL.openConnection still picks the connection class from the scheme.
		if ("post".equals(request.getMethod())) {
			return readResponse(openPostConnection(url, request.getBody(),
					new HashMap<String, String>()));
		}

		if (!TextUtils.isEmpty(urlString)
				&& urlString.startsWith("https://"))
			return readSecureResponse(openSecureConnection(url));
		return readResponse(openConnection(url));
	}

	/**
	 * Returns null on failure; readResponse then throws when calling it, and that gives status
	 * 404.
	 */
	protected HttpURLConnection openConnection(URL url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			if (request != null && request.getCookie() != null)
				connection.setRequestProperty("Cookie", request.getCookie());

		} catch (Exception ex) {
			connection = null;
		}
		return connection;
	}

	/**
	 * getOutputStream connects, and the whole body is written before this returns. A null body
	 * throws, so the method returns null and the read gives 404.
	 */
	protected HttpURLConnection openPostConnection(URL url, byte[] params,
			Map<String, String> headerFields) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			if (request != null && request.getCookie() != null)
				connection.setRequestProperty("Cookie", request.getCookie());
			connection.setRequestMethod("POST");
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());
			out.write(params);
			out.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (connection != null)
				connection.disconnect();
			connection = null;
		}
		return connection;
	}

	/**
	 * Only status 200 yields a body; other codes give 2002 with an empty header map.
	 */
	protected Response readResponse(HttpURLConnection connection) {
		// 返回结果包括mime、字符编码、响应代码以及响应数据。
		Map<HeaderKey, String> responseHeaders = new HashMap<HeaderKey, String>();

		try {
			int responseCode = connection.getResponseCode();

			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				InputStream inputStream = connection.getInputStream();
				String mimeString = connection.getContentType();
				responseHeaders.put(HeaderKey.MIME, mimeString);
				String encodingString = connection.getContentEncoding();
				responseHeaders.put(HeaderKey.ENCODING, encodingString);
				byte[] data = readAll(inputStream);
				String str = decodeString(data);
				return new Response(str, responseHeaders, 1000);
			default:
				return new Response("", responseHeaders, 2002);
			}
		} catch (Exception ex) {
			// Also covers a null connection from the openers. Headers captured before the failure
			// stay in the map.
			return new Response("", responseHeaders, 404);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Builds a new TLS context on every call and opens the connection with it.
	 */
	@SuppressLint("TrulyRandom")
	protected HttpsURLConnection openSecureConnection(URL url) {
		HttpsURLConnection connection = null;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			context.init(null, null, new SecureRandom());
			SSLSocketFactory ssf = context.getSocketFactory();
			// This is a process-wide static setting, so it applies to every later
			// HttpsURLConnection in the app, not only this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(ssf);
			connection = (HttpsURLConnection) url.openConnection();
			if (request != null && request.getCookie() != null)
				connection.setRequestProperty("Cookie", request.getCookie());
		} catch (Exception ex) {
			connection = null;
		}

		return connection;
	}

	@SuppressLint("TrulyRandom")
	protected Response readSecureResponse(HttpsURLConnection connection) {
		Map<HeaderKey, String> responseHeaders = new HashMap<HeaderKey, String>();
		try {
			connection.setDoInput(true);
			connection.connect();
			String mimeString = connection.getContentType();
			responseHeaders.put(HeaderKey.MIME, mimeString);
			String encodingString = connection.getContentEncoding();
			responseHeaders.put(HeaderKey.ENCODING, encodingString);
			byte[] data = readAll(connection.getInputStream());
			String str = decodeString(data);
			return new Response(str, responseHeaders, 1000);
		} catch (Exception ex) {
			return new Response("", responseHeaders, 404);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads in 1024-byte chunks until end of stream, e.g. 2500 bytes arrive as 1024, 1024 and 452.
	 * The input stream is left for the caller, here closed through disconnect.
	 */
	public byte[] readAll(InputStream inputStream) throws Exception {
		ByteArrayOutputStream output = null;
		try {
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			return output.toByteArray();
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (Exception ex) {
				}
		}
	}

	public String decodeString(byte[] data) throws UnsupportedEncodingException {
		// The charset is fixed and ignores the ENCODING header captured above.
		return new String(data, "GB2312");
	}

}
