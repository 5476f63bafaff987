/*
 * Process-wide settings shared by the SDK: two public mutable switches, two parallel sets of six
 * service endpoints, the numeric error codes, and a console logger gated by DEBUG_LOG. Everything
 * is static, so a change made by any caller affects all later code in the process, as main shows
 * by setting DEBUG_TAG.
 */
package com.tencent.wlxsdk.logic.constant;

public class Constant {

    // 调试开关
    public static int DEBUG_TAG = 0;
    // 打印调试信息的开关，为1时打印
    public static int DEBUG_LOG = 1;


    //平台提供的服务地址
    public static final String CGI_DOWN_PUB_KEY = "https://open-wlx.tenpay.com/cgi-bin/key/pub_key_query.cgi";
    public static final String CGI_REPORT_ORDER = "https://open-wlx.tenpay.com/cgi-bin/wlx_order/wlx_order_recv.cgi";
    public static final String CGI_BLACK_LIST = "https://open-wlx.tenpay.com/cgi-bin/black/black_query.cgi";
    public static final String CGI_ORDER_DETAIL = "https://open-wlx.tenpay.com/cgi-bin/wlx_order/wlx_bill_query.cgi";
    public static final String CGI_ORDER_QUERY = "https://open-wlx.tenpay.com/cgi-bin/wlx_order/wlx_order_query.cgi";
    public static final String CGI_DOWN_MAC_ROOT_KEY = "https://open-wlx.tenpay.com/cgi-bin/key/mac_key_query.cgi";
    /**
     * The constants ending in _SX pair one-for-one with the six above; each path differs only by a
     * _t suffix before .cgi.
     */
    public static final String CGI_DOWN_PUB_KEY_SX = "https://open-wlx.tenpay.com/cgi-bin/key/pub_key_query_t.cgi";
    public static final String CGI_REPORT_ORDER_SX = "https://open-wlx.tenpay.com/cgi-bin/wlx_order/wlx_order_recv_t.cgi";
    public static final String CGI_BLACK_LIST_SX = "https://open-wlx.tenpay.com/cgi-bin/black/black_query_t.cgi";
    public static final String CGI_ORDER_DETAIL_SX = "https://open-wlx.tenpay.com/cgi-bin/wlx_order/wlx_bill_query_t.cgi";
    public static final String CGI_ORDER_QUERY_SX = "https://open-wlx.tenpay.com/cgi-bin/wlx_order/wlx_order_query_t.cgi";
    public static final String CGI_DOWN_MAC_ROOT_KEY_SX = "https://open-wlx.tenpay.com/cgi-bin/key/mac_key_query_t.cgi";

    //错误码
    public static final int REQUEST_PARAM_ERR = -100;//请求参数错误
    public static final int PROGRAM_ERR = -101;//程序内部错误
    public static final int ORDER_NOT_EXIST = -103;//订单不存在
    public static final int RESPONSE_DATA_ERR = -101;//返回数据格式错误

    /**
     * Uses print rather than println, so callers put their own newlines in the message. Logging is
     * on by default because DEBUG_LOG starts at 1, and any other value silences it.
     */
    public static void LogDebug(String msg){
        if (DEBUG_LOG == 1) {
            System.out.print(msg);
        }
    }

}
