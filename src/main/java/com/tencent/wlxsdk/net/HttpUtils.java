/*
 * Holds only the HttpMethod enum with its two request methods, GET and POST.
 */
package com.tencent.wlxsdk.net;

public class HttpUtils
{
	/**
	 * 请求方式
	 */
	public enum HttpMethod
	{
		GET, POST
	}
}
