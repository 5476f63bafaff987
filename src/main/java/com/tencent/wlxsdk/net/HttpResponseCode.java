/*
 * Integer outcome codes written to a response's mResultCode: zero when an HTTP exchange completed,
 * negative values for client-side failures, kept apart from the HTTP status.
 */
package com.tencent.wlxsdk.net;

public class HttpResponseCode
{
	/**
	 * Set even when the server answered with a 4xx or 5xx status; check mStatusCode for that.
	 */
	public static final int CODE_OK = 0;
	public static final int CODE_URL_EMPTY = -1;
	public static final int CODE_CANCELED = -2;
	public static final int CODE_UNKNOWN_HOST_EXCEPTION = -3;
	public static final int CODE_URL_ERROR = -4;
	public static final int CODE_CLIENT_PROTOCOL_EXCEPTION = -5;
	public static final int CODE_SOCKET_TIMEOUT_EXCEPTION = -6;
	public static final int CODE_SOCKET_IO_EXCEPTION = -7;
	public static final int CODE_EXCEPTION = -8;
	public static final int CODE_NETWORK_UNAVAIABLE = -9;

	public static final String RET_CODE = "retcode";
	public static final String RET_MSG = "retmsg";
	/************************************* 接口调用错误码  **********************************************/
	
	public static final int CODE_Request_ParamErr 					= -800;		//参数错误
}
