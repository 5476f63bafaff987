/*
 * Checks how parseResponse maps an engine code and a raw body to a retcode, and that reportOrder
 * stops before sending when the private key can't be read.
 */
package com.tencent.wlxsdk.logic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.wlxsdk.logic.SDKContext;
import com.tencent.wlxsdk.logic.entity.OrderInfoTest;
import com.tencent.wlxsdk.logic.model.ReportOrderModel;
import com.tencent.wlxsdk.net.HttpResponseCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class NetUtilsTest {

    private static int parse(int engineCode, String body) {
        // A null body stays null rather than becoming empty bytes, so the engine-error cases get
        // no body at all.
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        NetUtils.ResponseContext ctx = NetUtils.getInstance().parseResponse(new NetUtils.ResponseContext(), engineCode, bytes, false, null);
        return ctx.retcode;
    }

    @Test
    public void parseResponseMapsEngineCodesAndBodies() {
        assertEquals(NetUtils.CODE_NETWORK_UNAVAIABLE, parse(HttpResponseCode.CODE_NETWORK_UNAVAIABLE, null));
        assertEquals(NetUtils.RET_CODE_URL_ERROR, parse(HttpResponseCode.CODE_URL_EMPTY, null));
        assertEquals(NetUtils.RET_CODE_URL_ERROR, parse(HttpResponseCode.CODE_URL_ERROR, null));
        assertEquals(NetUtils.RET_CODE_EXCEPTION, parse(HttpResponseCode.CODE_SOCKET_TIMEOUT_EXCEPTION, null));
        // An empty body with code OK is RET_CODE_RESPONCE_IS_NULL, but a body that isn't JSON is
        // RET_CODE_EXCEPTION.
        assertEquals(NetUtils.RET_CODE_RESPONCE_IS_NULL, parse(HttpResponseCode.CODE_OK, ""));
        assertEquals(NetUtils.RET_CODE_EXCEPTION, parse(HttpResponseCode.CODE_OK, "<html>"));
        assertEquals(0, parse(HttpResponseCode.CODE_OK, "{\"retcode\":0}"));

        // With the flag true, a non-zero server retcode and its retmsg come through as they are.
        NetUtils.ResponseContext ctx = NetUtils.getInstance().parseResponse(new NetUtils.ResponseContext(), 0,
                "{\"retcode\":10001,\"retmsg\":\"busy\"}".getBytes(StandardCharsets.UTF_8), true, null);
        assertEquals(10001, ctx.retcode);
        assertEquals("busy", ctx.retmsg);
    }

    @Test
    public void unreadablePrivateKeyStopsTheRequestUnsent() {
        // Neither array is a valid encoded RSA key; the test expects signing to fail with
        // RET_CODE_REQ_SIGN_ERR and no request text kept.
        ReportOrderModel.ReportOrderResult result = new SDKContext("app", new byte[] {1}, new byte[] {1, 2, 3})
                .reportOrder(new ArrayList<>(Arrays.asList(OrderInfoTest.order("1"))));
        assertEquals(NetUtils.RET_CODE_REQ_SIGN_ERR, result.retcode);
        assertNull(result.requestParam);
    }
}
