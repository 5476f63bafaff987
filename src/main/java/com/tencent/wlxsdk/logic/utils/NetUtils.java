/*
 * Singleton transport layer that wraps a JSON business payload in a fixed request envelope,
 * optionally signs it with the client private key, POSTs it and classifies the reply. setParamComm
 * must supply the app id and both keys before signed requests or verified replies can work.
 * setHttpsTimeout sets static timeouts used by every engine created afterwards. send builds and
 * signs the form parameters and runs them through a fresh HttpEngine whose handler reads and
 * unzips the body. parseResponse then maps transport codes, empty bodies, bad JSON, server
 * retcodes and signature checks onto one ResponseContext.
 */
package com.tencent.wlxsdk.logic.utils;

import org.json.JSONObject;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.net.HttpEngine;
import com.tencent.wlxsdk.net.HttpResponseCode;
import com.tencent.wlxsdk.net.HttpResponseData;
import com.tencent.wlxsdk.net.HttpUtils;
import com.tencent.wlxsdk.net.IHttpContentHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class NetUtils {
    /**
     * Created lazily by getInstance; appID and the keys below live on this one instance, so
     * setParamComm affects every later send.
     */
    private static NetUtils mNetUtils;

    private String appID="";
    private byte[] serverPubKey = null;
    private byte[] clientPriKey = null;

    /**
     * Static and 0 until setHttpsTimeout stores a positive value; while both are 0, getHttpEngine
     * uses the default HttpEngine constructor.
     */
    private static int mSocketTimeout = 0;
    private static int mConnectTimeout = 0;

    /**
     * 网络错误
     */
    public static final int RET_CODE_RESPONCE_NET_ERROR = -1;
    /**
     * 网络不可用
     */
    public static final int CODE_NETWORK_UNAVAIABLE = -2;
    /**
     * 返回数据为空
     */
    public static final int RET_CODE_RESPONCE_IS_NULL = -3;
    /**
     * 验签验证未通过
     */
    public static final int RET_CODE_RESPONCE_SIGN_ERROR = -4;
    /**
     * cgi地址有误
     */
    public static final int RET_CODE_URL_ERROR = -5;
    /**
     * 系统异常
     */
    public static final int RET_CODE_EXCEPTION = -6;
    /**
     * 请求参数签名失败
     */
    public static final int RET_CODE_REQ_SIGN_ERR = -7;

    /**
     * Holds the outcome and the raw strings needed to trace the exchange. The outcome is 0, one of
     * the negative codes above, or a server retcode passed through. response is set only once the
     * body has parsed as JSON.
     */
    public static class ResponseContext{
        public int retcode = 0;
        public String retmsg;
        public String reqSignSrcParam;
        public String reqSign;
        /** http请求的报文 */
        public String requestParam;
        /** 请求报文是否参数签名 */
        public boolean isRequestSign = true;
        /** http返回的报文 */
        public String responseParam;
        public JSONObject response;
    }

    /**
     * Non-positive arguments are ignored rather than stored, so a timeout once set cannot be
     * cleared back to 0 through this method.
     */
    public static void setHttpsTimeout(int connect_timeout, int socket_timeout) {
        if (connect_timeout > 0) {
            mConnectTimeout = connect_timeout;
        }
        if (socket_timeout > 0) {
            mSocketTimeout = socket_timeout;
        }
    }

    /**
     * synchronized so two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized NetUtils getInstance() {
        if(mNetUtils == null)
            mNetUtils = new NetUtils();
        return mNetUtils;
    }

    /**
     * params becomes the biz_data field; for ReportOrderModel it is the serialized object holding
     * order_list. Handled failures come back through retcode.
     */
    public ResponseContext send(String url, String params, boolean request_signed, boolean response_verify_signed) {
        ResponseContext responseContext = new ResponseContext();
        responseContext.isRequestSign = request_signed;
        if(Utils.isEmpty(url)){
            responseContext.retcode = RET_CODE_URL_ERROR;
            responseContext.retmsg = getErrMsg(RET_CODE_URL_ERROR);
            return responseContext;
        }

        // 参数签名参数
        HashMap<String, String> reqCgiParam = new HashMap<>();
        // Envelope fields sent as form parameters; when signing is on, all of them, biz_data
        // included, go into the signing input.
        reqCgiParam.put("app_id", appID);
        reqCgiParam.put("charset", "UTF-8"); //UTF-8
        reqCgiParam.put("format", "json"); //json
        // Built without a time zone, so the timestamp uses the device's default zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        reqCgiParam.put("timestamp", simpleDateFormat.format(date)); //yyyy-MM-dd HH:mm:ss
        reqCgiParam.put("version", "1.0");
        reqCgiParam.put("sign_type", "sha1withrsa"); //sha1withrsa
        reqCgiParam.put("biz_data", params);

        if(request_signed) {
            // 签名
            ArrayList<String> ingore = new ArrayList<>();
            // The ignore list is empty, so no envelope field is left out of the signing string.
            HashMap<String, String> signResult = SignUtil.paramSign(reqCgiParam, clientPriKey, ingore);
            if (signResult == null || Utils.isEmpty(signResult.get("wlx_reqSignSrcParam")) || Utils.isEmpty(signResult.get("wlx_reqSign"))) {
                // On a partial failure, whatever SignUtil did produce is kept for diagnosis before
                // REQ_SIGN_ERR is returned.
                if (signResult != null) {
                    responseContext.reqSignSrcParam = signResult.get("wlx_reqSignSrcParam");
                    responseContext.reqSign = signResult.get("wlx_reqSign");
                }
                responseContext.retcode = RET_CODE_REQ_SIGN_ERR;
                responseContext.retmsg = getErrMsg(RET_CODE_REQ_SIGN_ERR);
                return responseContext;
            }
            responseContext.reqSignSrcParam = signResult.get("wlx_reqSignSrcParam");
            responseContext.reqSign = signResult.get("wlx_reqSign");
            // sign is added only after signing, so it is not part of the signed content.
            reqCgiParam.put("sign", responseContext.reqSign);
        }

        try{
            HttpResponseData<byte[]> responseData = getHttpEngine().doRequest(url, HttpUtils.HttpMethod.POST, reqCgiParam, null, false, new IHttpContentHandler<byte[]>() {
                @Override
                public byte[] handleContent(int statusCode, HttpResponseData<byte[]> responsedata, InputStream is) {
                    byte[] result = null;
                    try {
                        // 如果http的请求返回码是200，就读取返回结果，并通过HandleContent响应出去
                        if (HttpURLConnection.HTTP_OK == statusCode) {
                            InputStream input = null;
                            String encodings = responsedata.mContentEncoding;
                            // 解压gzip数据
                            if (!Utils.isEmpty(encodings) && encodings.indexOf("gzip") >= 0) {
                                input = new GZIPInputStream(is);
                            } else {
                                input = is;
                            }
                            int len = 0;
                            byte[] bytearray = new byte[4096];
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            // Reads in 4096-byte chunks until read returns -1 at end of stream.
                            while ((len = input.read(bytearray)) > 0) {
                                bout.write(bytearray, 0, len);
                            }
                            // Closing the gzip stream also ends its inflater.
                            input.close();
                            result = bout.toByteArray();
                        }
                    } catch (IOException e) {
                        result = null;
                    }
                    return result;
                }
            });
            responseContext.requestParam = responseData.requestParam;
            return parseResponse(responseContext, responseData.mResultCode, responseData.mContent, response_verify_signed, responseData.mException);
        }catch (Exception e){
            // Falls back to the map's toString form because no responseData is available when
            // doRequest throws.
            responseContext.requestParam = reqCgiParam.toString();
            responseContext.retcode = RET_CODE_EXCEPTION;
            responseContext.retmsg = getErrMsg(RET_CODE_EXCEPTION);
            return responseContext;
        }
    }

    private HttpEngine getHttpEngine() {
        // The default constructor is used only when neither timeout was set; if just one was set,
        // the other is passed as 0.
        if (mConnectTimeout <= 0 && mSocketTimeout <= 0) {
            return new HttpEngine();
        } else {
            return new HttpEngine(mConnectTimeout, mSocketTimeout);
        }
    }

    /**
     * Checks run in a fixed order: transport code, empty body, UTF-8 decoding, JSON parsing, then
     * the server's retcode and, if requested, the reply signature.
     */
    public ResponseContext parseResponse(ResponseContext respCtx, int responseCode, final byte[] response, boolean resp_verify_sign, Throwable exception) {
        Constant.LogDebug(String.format("------end-------responseCode: %d: \n\n", responseCode));
        if (HttpResponseCode.CODE_NETWORK_UNAVAIABLE == responseCode) {
            // 网络不可用
            respCtx.retcode = CODE_NETWORK_UNAVAIABLE;
            respCtx.retmsg = getErrMsg(CODE_NETWORK_UNAVAIABLE);
            return respCtx;
        }

        if (HttpResponseCode.CODE_URL_EMPTY == responseCode
                || HttpResponseCode.CODE_URL_ERROR == responseCode) {
            respCtx.retcode = RET_CODE_URL_ERROR;
            respCtx.retmsg = getErrMsg(RET_CODE_URL_ERROR);
            return respCtx;
        }
        // Any nonzero transport code that is not a network or URL code becomes RET_CODE_EXCEPTION;
        // only 0 continues to the body.
        if (0 != responseCode) {
            respCtx.retcode = RET_CODE_EXCEPTION;
            respCtx.retmsg = getErrMsg(RET_CODE_EXCEPTION);
            return respCtx;
        }

        if (null == response || response.length == 0) {
            respCtx.retcode = RET_CODE_RESPONCE_IS_NULL;
            respCtx.retmsg = getErrMsg(RET_CODE_RESPONCE_IS_NULL);
            return respCtx;
        }

        String retData = "";
        JSONObject jsonObject = null;
        try {
            retData = new String(response, "UTF-8");
            // Stored before JSON parsing so the raw text is kept even when parsing fails.
            respCtx.responseParam = retData;
            Constant.LogDebug(String.format("response: %s\n\n", retData));
        } catch (Throwable e) {
            respCtx.retcode = RET_CODE_EXCEPTION;
            respCtx.retmsg = getErrMsg(RET_CODE_EXCEPTION);
            return respCtx;
        }
        try {
            jsonObject = new JSONObject(retData);
        } catch (Throwable e) {
            respCtx.retcode = RET_CODE_EXCEPTION;
            respCtx.retmsg = getErrMsg(RET_CODE_EXCEPTION);
            return respCtx;
        }

        if (null == jsonObject) {
            return respCtx;
        }

        // optInt gives 0 when retcode is missing or not numeric, so such a reply is treated as
        // success.
        final int retcode = jsonObject.optInt("retcode");

        // 判断返回是否正常
        if (0 == retcode) {
            // Only successful replies are verified; an error reply is passed back without its sign
            // being checked.
            if (resp_verify_sign) {
                // 解回包签名
                try {
                    String sign = jsonObject.optString("sign");
                    // The whole parsed object, its sign field and the server key from setParamComm
                    // are checked. A false result and any exception both yield
                    // RET_CODE_RESPONCE_SIGN_ERROR.
                    boolean bret = SignUtil.checkSignByString(jsonObject, sign, serverPubKey);
                    if (!bret) {
                        Constant.LogDebug("验签失败！\n\n");
                        respCtx.retcode = RET_CODE_RESPONCE_SIGN_ERROR;
                        respCtx.retmsg = getErrMsg(RET_CODE_RESPONCE_SIGN_ERROR);
                        return respCtx;
                    } else {
                        Constant.LogDebug("验签通过！\n\n");
                    }
                } catch (Throwable tsign) {
                    respCtx.retcode = RET_CODE_RESPONCE_SIGN_ERROR;
                    respCtx.retmsg = getErrMsg(RET_CODE_RESPONCE_SIGN_ERROR);
                    return respCtx;
                }
            }
            respCtx.retcode = 0;
            respCtx.response = jsonObject;
        } else {
            // The server's own retcode and retmsg are returned unchanged and share the retcode
            // field with the local negative codes.
            respCtx.response = jsonObject;
            respCtx.retmsg = jsonObject.optString("retmsg");
            respCtx.retcode = retcode;
        }

        return respCtx;
    }

    /**
     * Network-unavailable maps to an empty message; unknown codes fall back to the generic
     * exception text.
     */
    private String getErrMsg(int retcode) {
        switch (retcode) {
            case NetUtils.CODE_NETWORK_UNAVAIABLE:
                return "";
            case NetUtils.RET_CODE_RESPONCE_NET_ERROR:
                return "network err!";
            case NetUtils.RET_CODE_RESPONCE_IS_NULL:
                return "response data is null!";
            case NetUtils.RET_CODE_RESPONCE_SIGN_ERROR:
                return "response verify sign err!";
            case NetUtils.RET_CODE_URL_ERROR:
                return "cgi url err!";
            case NetUtils.RET_CODE_EXCEPTION:
                return "other exception!";
            case NetUtils.RET_CODE_REQ_SIGN_ERR:
                return "request sign err!";
            default:
                return "other exception!";
        }
    }

    /**
     * Keeps the caller's array references as given; send and parseResponse read them on every
     * call.
     */
    public void setParamComm(String appid, byte[] serverPubKey, byte[] clientPriKey) {
        this.appID = appid;
        this.serverPubKey = serverPubKey;
        this.clientPriKey = clientPriKey;
    }

    public byte[] getClientPriKey() {
        return clientPriKey;
    }
}
