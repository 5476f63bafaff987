/*
 * Result holder that HttpEngine.doRequest fills: its outcome code, HTTP status, header map,
 * content metadata, the encoded request parameters, and content produced by the handler.
 */
package com.tencent.wlxsdk.net;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HttpResponseData<T>
{
	public int mStatusCode;
	public int mResultCode;
	public Throwable mException;
	public T mContent;
	protected Map<String, List<String>> mHeaderFields;
	public String mURL;
	public String mContentEncoding;
	public String mContentType;
	public String mContentRange;
	public String mIp;
	public int mRequestId;
	public long mContentLength;
	public String requestParam; //这个字段需要在输出返回结果的时候, 与整个返回结果呈现在一起

	/**
	 * 返回扩展信息
	 */
	public byte[] mExtMsg;

	/**
	 * 获取指定的响应头（不区分大小写）
	 */
	public String getHeaderField(String name)
	{
		// Compares names lowercased under Locale.ROOT, takes the first matching key, and returns
		// that header's first value, or null when nothing matches.
		String value = null;
		if (mHeaderFields != null)
		{
			Set<String> sets = mHeaderFields.keySet();
			Locale locale = Locale.ROOT;

			String name2 = null;
			for (String s : sets)
			{
				// The null-key check skips the entry HttpURLConnection uses for the status line.
				if ((s != null) && s.toLowerCase(locale).equals(name.toLowerCase(locale)))
				{
					name2 = s;
					break;
				}
			}

			if (name2 != null && !name2.equals(""))
			{
				List<String> list = mHeaderFields.get(name2);
				if (list != null && list.size() > 0)
				{
					value = list.get(0);
				}
			}

		}
		return value;
	}

	public String headerToString()
	{
		if (mHeaderFields != null)
		{
			// Returns the whole multi-valued map as a string, or null when no headers were
			// recorded.
			return mHeaderFields.toString();
		} else
		{
			return null;
		}
	}
}
