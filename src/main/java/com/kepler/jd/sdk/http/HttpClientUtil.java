/*
 * Sends one blocking HTTP GET or POST with Apache HttpClient and reports the outcome through a
 * NetCallBck. request checks connectivity and builds the request from an HttpRequestParams:
 * form-encoded body for POST, query string for GET, plus an optional cookie header. It then gets a
 * fresh client from createClient and maps the outcome to a code: 1000 with the body on status 200,
 * or a negative code for each failure kind. getErrorMessage turns those negative codes into text.
 * Every client is shut down when its call ends, so no connections are shared between calls.
 */
package com.kepler.jd.sdk.http;

import android.content.Context;

import com.kepler.jd.Listener.NetCallBck;
import com.kepler.jd.core.util.NetworkChecks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

	/**
	 * Filled once by the static block below and only read afterwards; codes missing from it, such
	 * as the success code 1000, give null from getErrorMessage.
	 */
	static Map<Integer,String> errorMessages=new HashMap<Integer,String>();
	static{
		errorMessages.put(-1100, "没有网络");
		errorMessages.put(-1000, "UnsupportedEncoding");
		errorMessages.put(-1001, "ClientProtocolException");
		errorMessages.put(-1002, "NetLErr_IOException");
		errorMessages.put(-1003, "NetErr_NetException");
		errorMessages.put(-1004, "NetLinker_Err_Not_200");
		
	}
	
	public static String getErrorMessage(int status){
		return errorMessages.get(status);
	}
	
	/**
	 * Runs the whole exchange on the calling thread. A null params throws inside the try and is
	 * reported as -1003.
	 */
	public static void request(Context context, HttpRequestParams params,
			boolean isPost, NetCallBck netCallBack) {
		// Without a callback nothing happens at all, not even the network check.
		if (netCallBack == null)
			return;
		HttpClient client = null;
		try {

			// Returning here happens before any client exists, so the finally block has nothing to
			// shut down.
			if (!NetworkChecks.isNetworkAvailable(context)) {
				netCallBack.onErrCall(-1100, "网络不通");
				return;
			}

			List<BasicNameValuePair> paramsList = params.getParams();
			HttpUriRequest request;
			if (isPost) {
				HttpPost post = new HttpPost(params.getUrl());
				// A null list sends a POST with no entity; an empty list sends an empty form body.
				if (paramsList != null) {
					post.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
				}
				request = post;
			} else {
				String paramStr = null;
				if (paramsList != null) {
					paramStr = URLEncodedUtils.format(paramsList, "UTF-8");
				}
				// The "?" is added only for a non-empty query, e.g. params a=1 and b=2 give url +
				// "?a=1&b=2", while no params leave the URL unchanged.
				request = new HttpGet(params.getUrl()
						+ (paramStr == null || "".equals(paramStr) ? "" : ("?" + paramStr)));
			}

			if (params.getCookie() != null)
				request.addHeader("cookie", params.getCookie());

			client = createClient(params.isSuccess());
			HttpResponse response = client.execute(request);
			// Redirects are followed, so this tests the final status; anything but exactly 200
			// goes to -1004 with the status line text, e.g. "HTTP/1.1 404 Not Found".
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The callback runs before the finally block, so the connection manager is still
				// open while it runs. An exception thrown by onDateCall also lands in the catches
				// below, and the callback then gets onErrCall too.
				netCallBack.onDateCall(1000,
						EntityUtils.toString(response.getEntity()), response);
			} else {
				netCallBack.onErrCall(-1004, response.getStatusLine()
						.toString());
			}
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException and ClientProtocolException are subclasses of
			// IOException, so they must be caught before it for their own codes to be reachable.
			e.printStackTrace();
			netCallBack.onErrCall(-1000, e.getMessage());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			netCallBack.onErrCall(-1001, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			netCallBack.onErrCall(-1002, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			netCallBack.onErrCall(-1003, e.getMessage());
		}catch (Error e) {
			// Errors such as running out of memory while reading the body share code -1003 with
			// other unexpected exceptions.
			e.printStackTrace();
			netCallBack.onErrCall(-1003, e.getMessage());
		} finally {
			// Shutting down closes the connections of this call's own client.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Both kinds of client get 20000 ms connect and read timeouts and follow redirects. With the
	 * flag set, it registers http on 80 and https on 443 with a thread-safe connection manager. If
	 * any step there throws, it falls back to a default client with the same settings.
	 */
	private static HttpClient createClient(boolean useCustomSchemes) {

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpClientParams.setRedirecting(params, true);

		if (useCustomSchemes) {
			try {
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				KeyStore trustStore = KeyStore
						.getInstance(KeyStore.getDefaultType());
				// A KeyStore must be loaded before use; loading from null creates an empty store
				// instead of reading one.
				trustStore.load(null, null);
				SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				schReg.register(new Scheme("https", new SSLSocketFactory((KeyStore) null),
						443));
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
						params, schReg);
				return new DefaultHttpClient(conMgr, params);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		return new DefaultHttpClient(params);
	}

	private static class TrustAllSocketFactory extends SSLSocketFactory {
		/**
		 * Field initializers run after super() and before the constructor body, so the context
		 * exists when init is called below; its checked NoSuchAlgorithmException is why the
		 * constructor declares it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustAllSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			X509TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			// Null key managers and a null SecureRandom make the context use its defaults for
			// those parts.
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		/**
		 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		 * socket also closes the underlying one.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
