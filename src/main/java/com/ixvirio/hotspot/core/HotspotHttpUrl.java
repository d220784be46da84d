/*
 * Performs one blocking HTTP or HTTPS GET or POST per call and returns the outcome as a four-slot
 * string array: status code, body text, final URL and Location header. httpTransaction resets the
 * per-request fields and picks httpGet or httpPost. Both go through openHttpConnection, which
 * opens the connection, configures it in connectOpen or connectSecure, and may follow redirects by
 * calling itself. readStream or failedStream then packs the result from the shared fields
 * mResCode, mRedirectLocation, mUrl and mConnection, so each transaction must finish before the
 * next one starts.
 */
package com.ixvirio.hotspot.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import android.util.Log;

public class HotspotHttpUrl implements IHotspotHttp, Closeable {

	protected static String TAG = "HotspotHttpUrl";

	/**
	 * Extra headers that addHeaders applies only to GET requests whose caller headers include a
	 * non-empty X-DS-ALIVE value; they are kept across transactions until clearAliveCheckHeaders
	 * is called.
	 */
	private ArrayList<String[]> mAliveCheckHeaders = new ArrayList<String[]>();

	private URLConnection mConnection = null;

	/**
	 * Shared trust manager installed by ignoreAllCertificates: it logs each certificate in the
	 * chain and the auth type before any trust decision is made.
	 */
	private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
			displayCert("checkClientTrusted:", certs, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
			// The server chain is logged first and then passed to the first trust manager of the
			// platform's default factory, so a chain that check rejects still fails the handshake
			// with its CertificateException.
			displayCert("checkServerTrusted:", certs, authType);
			// The logged chain must still pass the platform's own check.
			X509TrustManager platform;
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				platform = (X509TrustManager) factory.getTrustManagers()[0];
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			platform.checkServerTrusted(certs, authType);
		}

		private void displayCert(String prefix, X509Certificate[] certs,
				String authType) {
			for (int i = 0; i < certs.length; i++) {
				Hotspot.hotspotLog(TAG, prefix + certs[i].toString());
			}
			Hotspot.hotspotLog(TAG, prefix + authType);
		}
	} };

	/**
	 * Set by openConnection from the URL's scheme, and read by openHttpConnection and disconnect
	 * to choose the HTTPS or the plain connection path.
	 */
	private boolean mSecure = false;

	/**
	 * Status reported when no response code was obtained; httpTransaction resets mResCode to it,
	 * and readStream restores it when the body cannot be read.
	 */
	private final int default_http_response = 999;

	/**
	 * Turns any Throwable from reading into an empty string, but still passes on the null that
	 * httpGetResponseText returns on a read error, which readStream checks for.
	 */
	private String getResponseText(InputStream in) {
		String response = "";
		try {
			response = httpGetResponseText(in);
		} catch (Throwable t) {
		}
		return response;
	}

	/**
	 * Prefers the URL of the last opened connection, which after a followed redirect is the final
	 * hop, and falls back to the URL given to httpTransaction when that is unavailable or empty.
	 */
	private String getUrlString() {
		
		String url;
		try{
			url = mConnection.getURL().toString();
		} catch (Throwable t) {
			url = mUrl;
		}
		if (url == null || url.length() < 1)
			url = mUrl;
		return url;
		
	}

	public HotspotHttpUrl() {
		super();
	}

	@Override
	public void addAliveCheckHeader(String name, String value) {
		String[] header = { name, value };
		mAliveCheckHeaders.add(header);
	}

	/**
	 * Caller headers are set pairwise by index, so mHeaderValues must be at least as long as
	 * mHeaderNames; the User-Agent set afterward replaces any caller value for that header.
	 */
	final void addHeaders(boolean post, String[] mHeaderNames, String[] mHeaderValues) {
		if (null != mHeaderNames)
			for (int i = 0; i < mHeaderNames.length; i++) {
				mConnection.setRequestProperty(mHeaderNames[i],
						mHeaderValues[i]);
			}

		mConnection.setRequestProperty("User-Agent",
				Hotspot.userAgent());

		// Alive-check headers are added after the caller's headers, so a header with the same name
		// replaces the caller's value.
		if (!post) {
			String bMulti = mConnection.getRequestProperty("X-DS-ALIVE");
			if (!post && null != bMulti && bMulti.length() > 0) {
				if (mAliveCheckHeaders.size() > 0) {
					for (String[] strings : mAliveCheckHeaders) {
						mConnection.setRequestProperty(strings[0], strings[1]);
					}
				}

				// Builds a "name:value,value" line for each request property
				char key1;
				Map<String, List<String>> map = mConnection.getRequestProperties();
				for (String key : map.keySet()) {
					StringBuilder sb = new StringBuilder(key);
					key1 = ':';
					for (String value : map.get(key)) {
						sb.append(key1).append(value);
						key1 = ',';
					}
				}
			}
		}
	}

	/**
	 * Writes the body as UTF-8 through the connection's output stream; errors are only logged, so
	 * connect still runs, and the finally block closes the stream again in case the writer was
	 * never closed.
	 */
	protected void addPostData(String mPostValue) {
		OutputStream out = null;
        try {
            out = mConnection.getOutputStream();
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            w.write(mPostValue);
            w.flush();
            w.close();
        } catch (UnsupportedEncodingException uee) {
            Hotspot.hotspotLogStackTrace(TAG, uee);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (out != null)
                try {
					out.close();
				} catch (IOException e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
				}
        }
	}

	@Override
	public void clearAliveCheckHeaders() {
		this.mAliveCheckHeaders.clear();
	}

	@Override
	public void close() throws IOException {
		Hotspot.hotspotLog(TAG, Log.ERROR, "Closeable called close");
		disconnect(true);
	}

	/**
	 * Every setting and header has to be applied before connect(), and the POST body is written
	 * here too, before the response code is read into mResCode; timeouts are 30 seconds.
	 */
	void connectOpen(boolean post, boolean follow, String[] mHeaderNames, String[] mHeaderValues, String mPostValue)
			throws IOException {
		HttpURLConnection cc = (HttpURLConnection) mConnection;
		cc.setReadTimeout(30000);
		cc.setConnectTimeout(30000);
		cc.setInstanceFollowRedirects(follow);
		cc.setRequestMethod(post ? "POST" : "GET");
		addHeaders(post, mHeaderNames, mHeaderValues);
		cc.setDoInput(true);
		cc.setDoOutput(post);
		if(post){
			addPostData(mPostValue);
		}

		cc.connect();
		mResCode = cc.getResponseCode();
	}

	void connectSecure(boolean post, boolean follow, boolean trustAll, String[] mHeaderNames, String[] mHeaderValues, String mPostValue)
			throws IOException {
		HttpsURLConnection cc = (HttpsURLConnection) mConnection;
		cc.setReadTimeout(30000);
		cc.setConnectTimeout(30000);
		cc.setInstanceFollowRedirects(follow);
		cc.setRequestMethod(post ? "POST" : "GET");
		addHeaders(post, mHeaderNames, mHeaderValues);
		// The socket factory must be replaced before connect() for it to take effect on this
		// connection.
		if (trustAll)
			ignoreAllCertificates();
		cc.setDoInput(true);
		cc.setDoOutput(post);
		if(post){
			addPostData(mPostValue);
		}

		cc.connect();
		mResCode = cc.getResponseCode();
	}

	/**
	 * A false flag leaves the connection open; the cast follows mSecure, which openConnection set
	 * for the same connection.
	 */
	protected void disconnect(boolean disconnect) {
		if (disconnect && null != mConnection) {
			if (isSecure())
				((HttpsURLConnection) mConnection).disconnect();
			else
				((HttpURLConnection) mConnection).disconnect();
		}
	}

	/**
	 * Returns the current status code with an empty body; slot 3 stays null unless a Location
	 * header was seen.
	 */
	protected final String[] failedStream() {
		String[] res = new String[4];
		res[0] = Integer.toString(mResCode);
		res[1] = "";
		res[2] = getUrlString();
		if (mRedirectLocation != null)
			res[3] = mRedirectLocation;
		return res;
	}

	private int mResCode = default_http_response;
	private String mRedirectLocation = null;
	private String mUrl = null;
	private int mRedirectCount = 0;
	/**
	 * Redirect check compares the count before incrementing, so counts 0 through 10 pass and up to
	 * 11 redirects are followed in one transaction.
	 */
	private int mRedirectMaxCount = 10;

	/**
	 * twoStepRedir from httpTransaction arrives here as followRedirects; any exception gives
	 * failedStream, and the connection is closed only when disconnect is true.
	 */
	protected String[] httpGet(String url, boolean followRedirects,	boolean disconnect, boolean trustAll,	String[] mHeaderNames, String[] mHeaderValues) {
		InputStream is = null;
		String[] result = null;

		try {
			is = openHttpConnection(url, false, followRedirects, trustAll, mHeaderNames, mHeaderValues, null);
			if (null != is) {
				result = readStream(is);
			} else {
				Hotspot.hotspotLog(TAG, Log.ERROR,
						"Not reading from stream");
				result = failedStream();
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = failedStream();
		} finally {
			try {
				disconnect(disconnect);
				if (null != is)
					is.close();
			} catch (IOException e) {
				Hotspot.hotspotLog(TAG, "Exception in httpGet finally: " + e.toString());
			}
		}

		return result;
	}

	/**
	 * Reads with the platform default charset and appends '\n' after each line, so a body "a\r\nb"
	 * comes back as "a\nb\n"; a read error gives null.
	 */
	protected final String httpGetResponseText(InputStream in) {
		BufferedReader r = null;
		String input;
		StringBuilder sb = null;

		try {
			r = new BufferedReader(new InputStreamReader(in));
			sb = new StringBuilder();
			try {
				while ((input = r.readLine()) != null) {
					sb.append(input).append('\n');
				}
				return sb.toString();
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace(TAG, ex);
				return null;
			}
		} catch (Exception ex) {
			Hotspot.hotspotLogStackTrace(TAG, ex);
			return null;
		}
	}

	protected String[] httpPost(String url, boolean followRedirects, boolean disconnect, boolean trustAll, String[] mHeaderNames, String[] mHeaderValues,
			String mPostValue) {
		InputStream is = null;
		String[] result = null;
		try {
			is = openHttpConnection(url, true, followRedirects, trustAll, mHeaderNames, mHeaderValues, mPostValue);
			if (null != is) {
				result = readStream(is);
			} else {
				Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
				result = failedStream();
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = failedStream();
		} finally {
			try {
				disconnect(disconnect);
				if (null != is)
					is.close();
			} catch (IOException ioe) {
			}
		}

		return result;
	}

	/**
	 * A non-null mPostValue selects POST, even when it is empty; null selects GET.
	 */
	@Override
	public String[] httpTransaction(String url, boolean twoStepRedir, boolean disconnect, boolean trustAll, String[] mHeaderNames,
			String[] mHeaderValues, String mPostValue) {
		
		String[] result;

		// The lock makes concurrent transactions on one instance run one after another, since they
		// all share the connection and status fields.
		synchronized (OneTransactionAtATime) {
			mUrl = url;
			mRedirectCount = 0;
			mResCode = default_http_response;
			if (null == mPostValue) {
				result = httpGet(url, twoStepRedir, disconnect, trustAll, mHeaderNames, mHeaderValues);
			} else {
				result = httpPost(url, twoStepRedir, disconnect, trustAll, mHeaderNames, mHeaderValues, mPostValue);
			}
		}

		return result;
	}

	/**
	 * Builds a TLS context around trustAllCerts and fits its socket factory only to an HTTPS
	 * connection; on failure the connection keeps its default factory.
	 */
	protected final void ignoreAllCertificates() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			if (mConnection instanceof HttpsURLConnection) {
				((HttpsURLConnection) mConnection).setSSLSocketFactory(sc
						.getSocketFactory());
			}
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	final Object OneTransactionAtATime = new Object();

	protected boolean isSecure() {
		return mSecure;
	}

	/**
	 * URLs shorter than 7 characters are rejected; if the URL cannot be opened as given, one retry
	 * uses the sanitize form.
	 */
	final boolean openConnection(String url) {
		boolean ret = false;

		if (url != null && url.length() >= 7) {
			try {
				mConnection = new URL(url).openConnection();
			} catch (IOException ioe) {
				// retry with an escaped form of the URL
				try {
					mConnection = new URL(sanitize(url)).openConnection();
				} catch (IOException e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
					return ret;
				}
			}

			if (null != mConnection) {
				mConnection.setAllowUserInteraction(false);
				mSecure = "https".equalsIgnoreCase(url.substring(0, 5));
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns the response stream or null; any Throwable is logged and gives null, which callers
	 * turn into failedStream.
	 */
	protected InputStream openHttpConnection(String url, boolean post, boolean follow, boolean trustAll, String[] mHeaderNames,
			String[] mHeaderValues, String mPostValue) {
		InputStream is = null;

		try {
			if (openConnection(url)) {
				if (isSecure())
					connectSecure(post, follow, trustAll, mHeaderNames, mHeaderValues, mPostValue);
				else {
					connectOpen(post, follow, mHeaderNames, mHeaderValues, mPostValue);
				}

				// Read for every status, so readStream can report the Location header even when
				// the redirect was not followed.
				mRedirectLocation = mConnection.getHeaderField("Location");

				switch (mResCode) {
				case 200:
					is = mConnection.getInputStream();
					break;
				case 301:
				case 302:
				case 303:
				case 307:
					if (follow) {
						if (null != mRedirectLocation && mRedirectCount <= mRedirectMaxCount) {
								Hotspot.hotspotLog(TAG, Log.DEBUG,
										"Redirecting to "
												+ mRedirectLocation + " count "
												+mRedirectCount);
								++mRedirectCount;
								String next = new URL(mConnection.getURL(), mRedirectLocation).toString();
								disconnect(true);
								is = openHttpConnection(next, false, follow, trustAll, mHeaderNames, mHeaderValues, null);
						}
					} else {
						is = mConnection.getInputStream();
					}
					break;
				// Any other status, and a redirect that is not followed because Location is
				// missing or the limit is reached, leaves the stream null.
				default:
					Hotspot.hotspotLog(
							TAG,
							Log.ERROR,
							"failed to get input stream - mResCode:"
									+ mResCode);
					break;
				}
			}
		} catch (Throwable e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}

		return is;
	}

	/**
	 * A null body means a read error: the status is reset to the default and failedStream's
	 * empty-body result is returned instead.
	 */
	protected final String[] readStream(InputStream in) {
		String[] res = new String[4];
		res[0] = Integer.toString(mResCode);
		res[1] = getResponseText(in);
		if (res[1] == null) {
			mResCode = default_http_response;
			return failedStream();
		}
		res[2] = getUrlString();
		if (mRedirectLocation != null)
			res[3] = mRedirectLocation;
		return res;
	}

	/**
	 * Escapes spaces and '#', turns backslashes into slashes, and escapes a '%' that is not
	 * followed by two hex digits, so "a%4g" becomes "a%254g" while "%20" is left as it is.
	 */
	protected final String sanitize(String url) {
		String retVal = url.replace(" ", "%20").replace("\\", "/")
				.replace("#", "%23").replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1")
				.replaceAll("%([^0-9A-Fa-f])", "%25$1")
				.replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");

		Hotspot.hotspotLog(TAG, "Sanitized URL: " + retVal);

		return retVal;
	}

}
