/*
 * Performs one blocking HTTP or HTTPS GET or POST per call and reports the outcome in an
 * HttpResponseData instead of throwing. doRequest URL-encodes the parameter map and either appends
 * it to the URL for GET or writes it as the body for POST. It then opens a connection kept in
 * mConnection, records status and headers, and hands the body stream to an IHttpContentHandler
 * before closing everything. cancel can be called from another thread while a connection is open;
 * it disconnects and sets a flag that makes this and every later request on the same engine return
 * CODE_CANCELED.
 */
package com.tencent.wlxsdk.net;

import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpEngine
{
	public static final String TAG = "HttpEngine";
	public static final int NONE_ERROE = 0;
	public static final int USER_CANCEL = 1;
	public static final int INTERNAL_EXCEPTION = 2;
	private int mRequestId;

	/**
	 * Volatile so a cancel on another thread is seen by the request thread's checks; nothing
	 * resets it to false, so a cancelled engine stays cancelled.
	 */
	private volatile boolean isClosed = false;
	/**
	 * Both timeouts are in milliseconds; this one is applied with setReadTimeout.
	 */
	private int mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
	private int mConnectTimeout = DEFAULT_CONNECT_TIMEOUT;

	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 15000;

	/**
	 * Connection of the request in progress: set in doRequest, nulled in its finally block, and
	 * read by cancel, possibly from another thread.
	 */
	private HttpURLConnection mConnection;
	private Proxy mProxy;

	public HttpEngine()
	{
	}

	/**
	 * A zero argument keeps the default, e.g. (0, 5000) gives a 30000 ms connect timeout and a
	 * 5000 ms read timeout.
	 */
	public HttpEngine(int connectTimeout, int socketTimeout)
	{
		if (connectTimeout != 0)
			mConnectTimeout = connectTimeout;
		if (socketTimeout != 0)
			mSocketTimeout = socketTimeout;
	}

	public HttpEngine(int requestId, int connectTimeout, int socketTimeout)
	{
		this(connectTimeout, socketTimeout);
		mRequestId = requestId;
	}


	public <T> HttpResponseData<T> get(String url, HashMap<String, String> params,
			HashMap<String, String> requestHeaders, boolean allowRedirects, IHttpContentHandler<T> contentHandler)
	{
		return doRequest(url, HttpUtils.HttpMethod.GET, params, requestHeaders, allowRedirects, contentHandler);
	}

	public <T> HttpResponseData<T> post(String url, HashMap<String, String> params,
			HashMap<String, String> requestHeaders, boolean allowRedirects, IHttpContentHandler<T> contentHandler)
	{
		return doRequest(url, HttpUtils.HttpMethod.POST, params, requestHeaders, allowRedirects, contentHandler);
	}

	/**
	 * mResultCode starts at CODE_OK and is overwritten by an early exit or by the catch matching
	 * the failure; mStatusCode stays 0 when no response arrived.
	 */
	public <T> HttpResponseData<T> doRequest(String url, HttpUtils.HttpMethod method, HashMap<String, String> params,
			HashMap<String, String> requestHeaders, boolean allowRedirects, IHttpContentHandler<T> contentHandler)
	{
		HttpResponseData<T> response = new HttpResponseData<T>();
		response.mResultCode = HttpResponseCode.CODE_OK;

		if (Utils.isEmpty(url))
		{
			response.mResultCode = HttpResponseCode.CODE_URL_EMPTY;
			return response;
		}

		if (isClosed)
		{
			response.mResultCode = HttpResponseCode.CODE_CANCELED;
			return response;
		}

		InputStream contentIs = null;

		URL curl = null;

		// Yields an empty string for a null or empty map; the encoded form is also kept on the
		// response.
		final String param = encodeParameters(params, DEFAULT_ENCODING);
		Constant.LogDebug(String.format("req url: %s; real request param:%s\n\n", url, param));
		// 保存起来，跟返回结果一起呈现
		response.requestParam = param;

		if (method == HttpUtils.HttpMethod.GET)
		{
			if (!Utils.isEmpty(param))
			{
				if (url.contains("?"))
				{
					url = url + "&" + param;
				} else
					url = url + "?" + param;
			}
		}
		try
		{
			curl = new URL(url);
			String protocol = curl.getProtocol();
			// Each https request first reinstalls the process-wide default TLS socket factory via
			// trustMyHosts.
			if (protocol.toLowerCase(Locale.getDefault()).equals("https"))
			{
				trustMyHosts();
				if (mProxy != null)
					mConnection = (HttpsURLConnection) curl.openConnection(mProxy);
				else
					mConnection = (HttpsURLConnection) curl.openConnection();
			} else
			{
				if (mProxy != null)
					mConnection = (HttpURLConnection) curl.openConnection(mProxy);
				else
					mConnection = (HttpURLConnection) curl.openConnection();
			}

			if (method == HttpUtils.HttpMethod.GET)
			{
				mConnection.setRequestMethod("GET");
				if (contentHandler == null)
				{
					mConnection.setDoOutput(false);
					mConnection.setDoInput(true);
					mConnection.setUseCaches(false);
				}
			} else if (method == HttpUtils.HttpMethod.POST)
			{
				mConnection.setRequestMethod("POST");
				mConnection.setDoOutput(true);
				mConnection.setDoInput(true);
				mConnection.setUseCaches(false);
			}
			mConnection.setInstanceFollowRedirects(allowRedirects);
			mConnection.setAllowUserInteraction(false);
			mConnection.setConnectTimeout(mConnectTimeout);
			mConnection.setReadTimeout(mSocketTimeout);
			mConnection.addRequestProperty("Accept-Charset", DEFAULT_ENCODING);
			mConnection.addRequestProperty("Accept-Encoding", "gzip,deflate");
			if (requestHeaders != null)
			{
				Set<Map.Entry<String, String>> headerSet = requestHeaders.entrySet();
				for (Map.Entry<String, String> header : headerSet)
				{
					mConnection.addRequestProperty(header.getKey(), header.getValue());
				}
			}

			// Checked again after setup, so a cancel that arrived while the connection was being
			// configured stops before anything is sent.
			if (isClosed)
			{
				response.mResultCode = HttpResponseCode.CODE_CANCELED;
				return response;
			}
			if (method == HttpUtils.HttpMethod.POST)
			{
				// With no parameters no body is written; getResponseCode below then opens the
				// connection itself.
				if (!Utils.isEmpty(param))
				{
					final OutputStream os = mConnection.getOutputStream();
					PrintWriter pw = new PrintWriter(os);
					pw.print(param);
					pw.flush();
					os.close();
					pw.close();
				}
			} else
			{
				mConnection.connect();
			}
			// get response code
			int statusCode = mConnection.getResponseCode();
			response.mStatusCode = statusCode;
			Map<String, List<String>> map = mConnection.getHeaderFields();
			response.mHeaderFields = map;
			response.mContentEncoding = mConnection.getContentEncoding();
			response.mContentType = mConnection.getContentType();
			response.mContentRange = mConnection.getHeaderField("Content-Range");
			response.mContentLength = mConnection.getContentLength();
			// Statuses of 400 and up carry their body on the error stream, which may be null when
			// there is no body, so handlers must accept a null stream.
			if (statusCode < 400)
			{
				contentIs = mConnection.getInputStream();
			} else
			{
				contentIs = mConnection.getErrorStream();
			}

			// May differ from the requested URL when redirects were followed.
			response.mURL = mConnection.getURL().toString();

			if (contentHandler != null)
			{
				// The handler must read everything it needs inside this call, because the finally
				// block closes the stream as soon as it returns.
				response.mContent = contentHandler.handleContent(statusCode, response, contentIs);
			}
		} catch (UnknownHostException e)
		{
			response.mResultCode = HttpResponseCode.CODE_UNKNOWN_HOST_EXCEPTION;
			response.mException = e;
		} catch (MalformedURLException e)
		{
			response.mResultCode = HttpResponseCode.CODE_URL_ERROR;
			response.mException = e;
		} catch (ProtocolException e)
		{
			response.mResultCode = HttpResponseCode.CODE_CLIENT_PROTOCOL_EXCEPTION;
			response.mException = e;
		} catch (SocketTimeoutException e)
		{
			response.mResultCode = HttpResponseCode.CODE_SOCKET_TIMEOUT_EXCEPTION;
			response.mException = e;
		} catch (IOException e)
		{
			response.mResultCode = HttpResponseCode.CODE_SOCKET_IO_EXCEPTION;
			response.mException = e;
		} catch (Exception e)
		{
			response.mResultCode = HttpResponseCode.CODE_EXCEPTION;
			response.mException = e;
		} finally
		{
			try
			{
				// Closes the stream before disconnecting; a failed close is ignored, and
				// mConnection is nulled so a later cancel does nothing to this finished request.
				if (contentIs != null)
				{
					contentIs.close();
					contentIs = null;
				}
				if (mConnection != null)
				{
					mConnection.disconnect();
					mConnection = null;
				}
			} catch (IOException e)
			{
			}
		}

		return response;
	}

	/**
	 * Builds a TLS context with the default key and trust managers and makes it the default
	 * factory for every later HttpsURLConnection in the process; any failure is ignored.
	 */
	private static void trustMyHosts()
	{
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e)
		{
		}
	}

	/**
	 * Joins entries as key=value with '&' in HashMap iteration order, form-encoding both sides;
	 * e.g. {"a b": "c&d"} gives "a+b=c%26d". Entries with a null or empty key are skipped, and a
	 * null value becomes "key=".
	 */
	private String encodeParameters(HashMap<String, String> param, String paramEncoding)
	{
		if (param != null && !param.isEmpty())
		{
			StringBuilder encodedParams = new StringBuilder("");
			for (Map.Entry<String, String> pair : param.entrySet())
			{
				if (pair == null || Utils.isEmpty(pair.getKey()))
					continue;
				try
				{
					String value = "";
					if (pair.getValue() != null)
						value = pair.getValue();

					if (encodedParams.length() != 0)
					{
						encodedParams.append('&');
					}

					encodedParams.append(URLEncoder.encode(pair.getKey(), paramEncoding));
					encodedParams.append("=");
					encodedParams.append(URLEncoder.encode(value, paramEncoding));

				} catch (UnsupportedEncodingException uee)
				{
					continue;
				}
			}
			return encodedParams.toString();
		}
		return "";
	}

	@SuppressWarnings("unused")
	private void writeStream(OutputStream os, InputStream is) throws IOException
	{
		BufferedInputStream bis = new BufferedInputStream(is);
		int read = 0;
		byte[] buffer = new byte[8192];

		while ((read = bis.read(buffer)) != -1)
		{
			os.write(buffer, 0, read);
		}
		os.flush();

		try
		{
			os.close();
		} catch (IOException e)
		{
		}

		try
		{
			bis.close();
		} catch (IOException e)
		{
		}

		try
		{
			is.close();
		} catch (IOException e)
		{
		}
	}

	/**
	 * Sets the flag only while a connection is held, so a cancel between requests leaves the
	 * engine usable; a disconnect during a request surfaces there as an exception result or as
	 * CODE_CANCELED at the next check.
	 */
	public void cancel()
	{
		try
		{
			if (mConnection != null)
			{
				mConnection.disconnect();
				isClosed = true;
			}
		} catch (Exception e)
		{
		}
	}

	public boolean isClosed()
	{
		return this.isClosed;
	}
}
