/*
 * Wraps one HttpURLConnection so a native peer can drive an HTTP exchange asynchronously and
 * receive each result through the native callbacks. createHttpRequest builds the request, StartReq
 * creates the worker handler and connects, sendContent streams body chunks, SendContentFinished
 * reads the status and headers, and readData pulls the body piece by piece. Network work is posted
 * to mRequestHandler, and every result is posted back through mMainHandler, so StartReq must come
 * before any other request call. mRspCode and the streams are shared between those tasks, while
 * mClosed, guarded by the TAG lock, silences callbacks after close.
 */
package com.norravo.tool;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequest
{
	private final static String TAG = "HttpRequest";

	private HttpURLConnection mUrlConnection = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	/**
	 * Integer.MAX_VALUE marks that no response has been read yet; once SendContentFinished stores
	 * a real status, sendContentSync refuses to write more body data.
	 */
	private int mRspCode = Integer.MAX_VALUE;
	private String mRequestUrl = "";
	/**
	 * Handed to every native callback to identify the native peer; close resets it to 0.
	 */
	private long mNativeObjPtr = 0;
	private boolean mClosed = false;

	private int mRspContentLength = 0;

	private Map<String, List<String>> mHeaderFields = null;

	/**
	 * Static proxy and credentials are read only in createHttpRequest, so changes affect requests
	 * created afterwards.
	 */
	private static Proxy mHttpProxy = Proxy.NO_PROXY;

	private static String mHttpProxyUser = null;
	private static String mHttpProxyPswd = null;

	/**
	 * Static timeouts are copied into each connection by the constructor, so SetTimeouts does not
	 * change requests that already exist.
	 */
	private static int mConnectTimeout = 30 * 1000;// millisecond
	private static int mReadTimeout = 30 * 1000;// millisecond

	private boolean mVerifyHTTPSCert = true;

	private ThreadHandler mRequestHandler = null;
	/**
	 * A Handler created with no arguments binds to the looper of the thread constructing this
	 * object, and all native callbacks run on that thread.
	 */
	private Handler mMainHandler = new Handler();

	/**
	 * Two hours, i.e. 7,200,000 ms, the ceiling applied by SetTimeouts.
	 */
	private static final int MAX_TIMEOUT = 2 * 60 * 60 * 1000;
	public static final int HTTPERR_UNKNOW = 0;
	public static final int HTTPERR_TIMEOUT = 1;
	public static final int HTTPERR_ADDRERR = 2;
	public static final int HTTPERR_RSPDATERR = 3;
	public static final int HTTPERR_SSL_ERR = 4;

	/**
	 * An empty hostName clears the proxy. Masking with 0xFFFF restores ports above 32767 that
	 * arrived as negative shorts: 50000 passed as (short)-15536 becomes 50000 again. Any exception
	 * returns false and leaves the earlier proxy settings in place.
	 */
	public static boolean SetProxy(final String hostName, short port, final String user, final String pswd)
	{
		try
		{
			if (TextUtils.isEmpty(hostName))
			{
				mHttpProxy = Proxy.NO_PROXY;
				mHttpProxyUser = "";
				mHttpProxyPswd = "";
			} else
			{
				mHttpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostName, port & 0xFFFF));
				mHttpProxyUser = user;
				mHttpProxyPswd = pswd;
			}
			return true;
		} catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Only the connect and receive values are used; the resolve and send timeouts are ignored.
	 * Values above MAX_TIMEOUT are clamped to it, e.g. 10,000,000 becomes 7,200,000.
	 */
	public static boolean SetTimeouts(int dwResolveTimeout, int dwConnectTimeout, int dwSendTimeout, int dwReceiveTimeout)
	{
		mConnectTimeout = dwConnectTimeout > MAX_TIMEOUT ? MAX_TIMEOUT : dwConnectTimeout;
		mReadTimeout = dwReceiveTimeout > MAX_TIMEOUT ? MAX_TIMEOUT : dwReceiveTimeout;

		CRLog.i("HttpRequest SetTimeouts mConnectTimeout:" + mConnectTimeout + " mReadTimeout:" + mReadTimeout);

		return true;
	}

	/**
	 * For HTTPS, the connection gets this request's own socket factory and hostname verifier, and
	 * both consult mVerifyHTTPSCert.
	 */
	private HttpRequest(HttpURLConnection conn, boolean verifyHTTPSCert, long objPtr) throws IOException
	{
		mUrlConnection = conn;

		mRequestUrl = conn.getURL().toString();
		mNativeObjPtr = objPtr;
		mVerifyHTTPSCert = verifyHTTPSCert;

		if (mUrlConnection instanceof HttpsURLConnection)
		{
			HttpsURLConnection httpsConn = (HttpsURLConnection) mUrlConnection;
			httpsConn.setSSLSocketFactory(getTrustedFactory());
			httpsConn.setHostnameVerifier(mHostnameVerifier);
		}
		mUrlConnection.setConnectTimeout(mConnectTimeout);
		mUrlConnection.setReadTimeout(mReadTimeout);
		mUrlConnection.setUseCaches(false);
	}

	/**
	 * Rewrites an "httpsn" prefix to "https" like createHttpRequest does, and returns null for a
	 * malformed URL.
	 */
	static URL createURL(String urlStr)
	{
		try
		{
			if (urlStr.startsWith("httpsn"))
			{
				urlStr = urlStr.replace("httpsn", "https");
			}

			return new URL(urlStr);
		} catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Returns null on any failure, after logging it. Proxy credentials are sent as Basic
	 * authorization with "user:pswd" Base64-encoded.
	 */
	static HttpRequest createHttpRequest(String urlStr, long objPtr)
	{
		try
		{
			// "httpsn" scheme means https without certificate verification
			boolean verifyHTTPSCert = true;
			if (urlStr.startsWith("httpsn"))
			{
				verifyHTTPSCert = false;
				urlStr = urlStr.replace("httpsn", "https");
			}

			URL url = new URL(urlStr);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection(mHttpProxy);
			if (!TextUtils.isEmpty(mHttpProxyUser))
			{
				String auth = mHttpProxyUser + ":" + mHttpProxyPswd;
				connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			}

			return new HttpRequest(connection, verifyHTTPSCert, objPtr);

		} catch (Exception e)
		{
			CRLog.w("%s createHttpRequest ex:%s", TAG, e.getMessage());
		}

		return null;
	}

	void setAutoRedirect(boolean bAuto)
	{
		mUrlConnection.setInstanceFollowRedirects(bAuto);
	}

	/**
	 * Creates the worker handler that sendContent, SendContentFinished and readData post to. A
	 * failure here is mapped and reported through requestFailed.
	 */
	void StartReq(final String verb, final int contentLength, final ArrayList<String> exHeaders)
	{
		try
		{
			mRequestHandler = ThreadHandler.createHandler(TAG);
			mRequestHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					sendHttpRequestSync(mUrlConnection, verb, contentLength, exHeaders);
				}
			});
		} catch (Exception e)
		{
			int errCode = getErrCode(e);
			requestFailed(errCode, e.getMessage());
		}
	}

	/**
	 * Sets the method and headers, connects, tells the native side the request went out, and opens
	 * the output stream only when a body is expected. Any failure is reported through
	 * requestFailed and returns false.
	 */
	private boolean sendHttpRequestSync(final HttpURLConnection conn, final String verb, final int contentLen,
			final ArrayList<String> exHeaders)
	{
		int errCode = HTTPERR_UNKNOW;
		String errDesc = "";
		try
		{
			conn.setRequestMethod(verb);

			// Asks the server not to compress the body, so the bytes read match the reported
			// content length.
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Connection","close");

			if (exHeaders != null)
			{
				for (String info : exHeaders)
				{
					// The split limit of 2 keeps colons inside the value: "X-Time: 10:30" gives
					// the name "X-Time" and the value " 10:30", with its leading space. Entries
					// without a colon are skipped.
					String[] infos = info.split(":", 2);
					if (infos.length >= 2)
					{
						conn.setRequestProperty(infos[0], infos[1]);
					}
				}
			}

			// Output is enabled only for a positive contentLen, which getOutputStream below
			// requires.
			if (contentLen > 0)
			{
				conn.setDoOutput(true);
				conn.setDoInput(true);
			}
			conn.connect();

			sendRequestComplete();

			if (contentLen > 0)
				mOutputStream = conn.getOutputStream();

			return true;
		} catch (Exception ex)
		{
			CRLog.w("sendHttpRequestSync ex url:" + mRequestUrl + " ex:" + ex.toString());
			errCode = getErrCode(ex);
			errDesc = ex.getMessage();

			requestFailed(errCode, errDesc);
		}
		return false;
	}

	/**
	 * Maps an exception to an HTTPERR_ code, logging it only while the request is still open.
	 * Types that are not listed fall through to HTTPERR_UNKNOW.
	 */
	private int getErrCode(Exception ex)
	{
		if (!mClosed)
		{
			CRLog.w("HttpRequest url:" + mRequestUrl + " ex:" + ex.toString());
		}

		if (ex instanceof UnknownHostException ||
				ex instanceof UnknownServiceException ||
				ex instanceof MalformedURLException)
		{
			return HTTPERR_ADDRERR;
		} else if (ex instanceof SocketTimeoutException)
		{
			return HTTPERR_TIMEOUT;
		} else if (ex instanceof SSLException)
		{
			return HTTPERR_SSL_ERR;
		}
		return HTTPERR_UNKNOW;
	}

	public void sendContent(final byte[] dat)
	{
		mRequestHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				sendContentSync(dat);
			}
		});
	}

	/**
	 * Returns false without writing once a response code has been recorded. A null output stream,
	 * which means no body was declared, or a null dat succeeds silently with no callback. Each
	 * written chunk reports its length to the native side.
	 */
	public boolean sendContentSync(final byte[] dat)
	{
		int errCode = HTTPERR_UNKNOW;
		String errDesc = "";
		try
		{
			if (mRspCode != Integer.MAX_VALUE)
				return false;

			if (mOutputStream != null && dat != null)
			{
				mOutputStream.write(dat);
				mOutputStream.flush();

				final int datLen = dat.length;
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						sendContentComplete(mNativeObjPtr, datLen);
					}

				});
			}

			return true;
		} catch (Exception ex)
		{
			errCode = getErrCode(ex);
			errDesc = ex.getMessage();

			requestFailed(errCode, errDesc);
		}
		return false;
	}

	/**
	 * Only status 200 takes the success path; any other code, such as 204 or 206, reads the error
	 * body and fails with HTTPERR_UNKNOW. The success path keeps the input stream for readData.
	 */
	public void SendContentFinished()
	{
		mRequestHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int errCode = HTTPERR_UNKNOW;
				String errDesc = "";
				try
				{
					if (mOutputStream != null)
					{
						mOutputStream.close();
						mOutputStream = null;
					}

					mRspCode = mUrlConnection.getResponseCode();
					int rspContentLength = mUrlConnection.getContentLength();
					mHeaderFields = mUrlConnection.getHeaderFields();

					if (mRspCode == HttpURLConnection.HTTP_OK)
					{
						mInputStream = mUrlConnection.getInputStream();
						httpHeaderAvaliable(rspContentLength);
					} else
					{
						mInputStream = mUrlConnection.getErrorStream();
						// An unknown length (-1, as with chunked bodies) reads what one read gives.
						byte[] data = new byte[rspContentLength >= 0 ? rspContentLength : 4096];

						if (mInputStream != null)
						{
							// A single read can return fewer bytes than the content length.
							// Math.max turns an end-of-stream result of -1 into an empty
							// description.
							int length = mInputStream.read(data);
							errDesc = new String(data, 0, Math.max(length, 0));
						}

						errCode = HTTPERR_UNKNOW;
						requestFailed(errCode, errDesc);
					}
				} catch (Exception ex)
				{
					errDesc = ex.getMessage();
					errCode = getErrCode(ex);
					requestFailed(errCode, errDesc);
				}
			}
		});
	}

	public int getContentLength()
	{
		return mRspContentLength;
	}

	/**
	 * Builds one "Key: value\r\n" line per header. The status line has a null key, so only its
	 * value appears. Multiple values follow the key, each with its own ": ", e.g. "A" with [x, y]
	 * gives "A: x: y". Quotes are stripped from ETag values.
	 */
	public String getHttpHeaders()
	{

		if (mHeaderFields == null)
			return "";
		StringBuffer buffer = new StringBuffer();
		Set<String> keys = mHeaderFields.keySet();

		for (String key : keys)
		{
			List<String> values = mHeaderFields.get(key);
			boolean keyNotNull = !TextUtils.isEmpty(key);

			if (keyNotNull)
			{
				buffer.append(key);
			}

			for (String value : values)
			{
				String val = value;

				if ("ETag".equals(key))
				{
					val = value.replace("\"", "");
				}

				if (keyNotNull)
				{
					buffer.append(": ");
				}

				buffer.append(val);
			}

			buffer.append("\r\n");
		}
		return buffer.toString();
	}

	String getHeaderField(String key)
	{
		String val = mUrlConnection.getHeaderField(key);
		CRLog.d("HttpRequest getHeaderField key:" + key + " val:" + val);
		return val;
	}

	/**
	 * Returns 0 when the header is missing or not a number.
	 */
	int getHeaderFieldInt(String key)
	{
		int val = mUrlConnection.getHeaderFieldInt(key, 0);
		CRLog.d("HttpRequest getHeaderFieldInt key:" + key + " val:" + val);
		return val;
	}

	public void readData(final int maxToRead)
	{
		mRequestHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				readDataSync(maxToRead);
			}
		});
	}

	/**
	 * Reads at most maxToRead bytes in one call into a fresh buffer. A result of 0 or less closes
	 * the stream and disconnects, and the native side gets that length as the end signal;
	 * maxToRead 0 therefore also ends the body. A null stream reports length 0.
	 */
	private boolean readDataSync(final int maxToRead)
	{
		int errCode = HTTPERR_UNKNOW;
		String errDesc = "";
		try
		{
			byte[] data = new byte[maxToRead];
			int length = 0;

			if (mInputStream != null)
			{
				length = mInputStream.read(data);
				if (length <= 0)
				{
					mInputStream.close();
					mInputStream = null;
					mUrlConnection.disconnect();
				}
			}

			final int datLen = length;
			final byte[] readDat = data;
			mMainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					readDataComplete(mNativeObjPtr, readDat, datLen);
				}
			});

			return true;
		} catch (Exception ex)
		{
			errCode = getErrCode(ex);
			errDesc = ex.getMessage();

			requestFailed(errCode, errDesc);
		}
		return false;
	}

	private void sendRequestComplete()
	{
		synchronized (TAG)
		{
			if (mClosed)
				return;
		}

		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				sendRequestComplete(mNativeObjPtr);
			}
		});
	}

	private void httpHeaderAvaliable(final int contentLength)
	{
		synchronized (TAG)
		{
			if (mClosed)
				return;
		}

		// Non-positive lengths are stored as -1 for getContentLength, but the native callback
		// still receives the raw value, e.g. 0.
		if (contentLength <= 0)
			mRspContentLength = -1;
		else
			mRspContentLength = contentLength;

		mMainHandler.post(new Runnable()
		{

			@Override
			public void run()
			{

				try
				{
					httpHeaderAvaliable(mNativeObjPtr, contentLength);
				} catch (Exception ex)
				{
					CRLog.w("%s httpHeaderAvaliable ex:%s", TAG, ex.getMessage());
				}
			}
		});
	}

	/**
	 * The native side receives only errCode; errDesc goes to the log alone.
	 */
	private void requestFailed(final int errCode, String errDesc)
	{
		synchronized (TAG)
		{
			if (mClosed)
				return;
		}

		CRLog.w("requestFailed RspCode:" + mRspCode + " errCode:" + errCode + " errDesc:" + errDesc);
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					httpRequestFailed(mNativeObjPtr, errCode);
				} catch (Exception ex)
				{

				}
			}
		});
	}

	/**
	 * Native callbacks; each takes the pointer that identifies the native peer.
	 */
	private native void sendRequestComplete(long objPtr);

	private native void sendContentComplete(long objPtr, int datLen);

	private native void readDataComplete(long objPtr, byte[] readDat, int datLen);

	private native void httpHeaderAvaliable(long objPtr, int contentLength);

	private native void httpRequestFailed(long objPtr, int errCode);

	/**
	 * mClosed is set first, so later completions and failures stop posting callbacks; any
	 * exception during the rest of the teardown is swallowed.
	 */
	void close()
	{
		try
		{
			synchronized (TAG)
			{
				mClosed = true;
			}

			mNativeObjPtr = 0;
			mRequestHandler.destroy();
			mRequestHandler = null;

			mUrlConnection.disconnect();
		} catch (Exception ex)
		{

		}
	}

	/**
	 * When mVerifyHTTPSCert is false, every server chain is accepted. Otherwise the chain must be
	 * non-empty, pass every platform default trust manager, and have every certificate valid at
	 * the current time.
	 */
	private final class TrustAllManager implements X509TrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
		{
		}//Don't need to customize authentication

		@Override
		public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
		{

			if (!mVerifyHTTPSCert)
				return;

			if (x509Certificates == null)
			{
				throw new CertificateException("check server x509Certificates is null");
			}

			if (x509Certificates.length <= 0)
			{
				throw new CertificateException("check server x509Certificates is empty");
			}

			try
			{
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
				trustFactory.init((KeyStore) null);
				TrustManager[] trustManagers = trustFactory.getTrustManagers();
				for (TrustManager trustManager : trustManagers)
				{
					((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, authType);
				}

			} catch (NoSuchAlgorithmException | KeyStoreException ex)
			{

			}

			Date now = new Date(System.currentTimeMillis());

			for (X509Certificate cert : x509Certificates)
			{
				cert.checkValidity(now);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}

	// per request, since the trust manager depends on this request's mVerifyHTTPSCert
	private SSLSocketFactory mTrustedFactory = null;

	/**
	 * Built lazily once per request. If the SSLContext cannot be set up it returns null, and the
	 * HttpsURLConnection then rejects the null factory in the constructor, so createHttpRequest
	 * returns null.
	 */
	@SuppressLint("TrulyRandom")
	private SSLSocketFactory getTrustedFactory() throws IOException
	{
		if (mTrustedFactory == null)
		{
			try
			{
				final TrustManager[] trustAllCerts = new TrustManager[]
						{
								new TrustAllManager()
						};

				final SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustAllCerts, new SecureRandom());
				mTrustedFactory = sslContext.getSocketFactory();
			} catch (Exception e)
			{

			}
		}
		return mTrustedFactory;
	}

	/**
	 * Uses the platform default hostname check when verification is on and logs a mismatch;
	 * otherwise any hostname is accepted.
	 */
	private HostnameVerifier mHostnameVerifier = new HostnameVerifier()
	{

		@Override
		public boolean verify(String hostname, SSLSession session)
		{

			if (mVerifyHTTPSCert)
			{
				HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
				boolean rslt = hv.verify(hostname, session);

				if (!rslt)
					CRLog.i("%s HostnameVerifier fail hostname:%s", TAG, hostname);
				return rslt;
			}
			return true;
		}
	};

}
