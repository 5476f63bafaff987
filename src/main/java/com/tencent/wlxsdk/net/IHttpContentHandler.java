/*
 * Callback that turns a response body stream into typed content.
 */
package com.tencent.wlxsdk.net;

import java.io.InputStream;

public interface IHttpContentHandler<T>
{
	public abstract T handleContent(int statusCode, HttpResponseData<T> response, InputStream is);
}
