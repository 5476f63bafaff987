/*
 * Uploads a batch of orders and turns the server's reply into per-order results. reportOrder
 * serializes each OrderInfo into an order_list array and hands the JSON text to the shared
 * NetUtils instance, which signs it if asked and posts it. It then copies the request and response
 * diagnostics into a ReportOrderResult. Only when the transport layer reports retcode 0 does
 * parseResp read result_list into OrderResult entries. Every failure path instead returns early
 * with an error retcode and message in the same result object.
 */
package com.tencent.wlxsdk.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.entity.OrderInfo;
import com.tencent.wlxsdk.logic.utils.NetUtils;
import com.tencent.wlxsdk.logic.utils.Utils;

import java.util.ArrayList;

public class ReportOrderModel {
    public static class ReportOrderResult {
        public int retcode = 0;
        public String retmsg;

        /**
         * Signing source string and signature copied from the transport layer; they stay null when
         * signing was off or the call stopped before signing.
         */
        public String reqSignSrcParam;
        public String reqSign;

        /** 请求的url */
        public String requestUrl;
        /** http请求的报文 */
        public String requestParam;
        /** 请求报文是否参数签名 */
        public boolean isRequestSign = true;
        /** http返回的报文 */
        public String responseParam;
        /** 订单列表数据 */
        public ArrayList<OrderResult> orderResultList;
    }

    /**
     * One entry of the reply's result_list; each field is read with optString, so a key missing
     * from the entry becomes an empty string rather than null.
     */
    public static class OrderResult {
        public String mch_trx_id;
        public String status;
        public String message;
        public String result;
        public String transaction_id;
        public String status_desc;
    }

    /**
     * Failures come back as a nonzero retcode, not as exceptions. A null or empty orderInfos is
     * not rejected: an empty order_list array is sent.
     */
    public ReportOrderResult reportOrder(ArrayList<OrderInfo> orderInfos,
                                         boolean req_sign, boolean resp_verify_sign) {
        ReportOrderResult reportOrderResult = new ReportOrderResult();

        JSONArray order_list = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            if(orderInfos != null && orderInfos.size() > 0){
                for (int i = 0; i < orderInfos.size(); i++) {
                    JSONObject order = orderInfos.get(i).toJson();
                    // One order that cannot be serialized aborts the whole batch with
                    // REQUEST_PARAM_ERR before anything is sent.
                    if(order == null){
                        // requestUrl is filled on every exit path, with the _SX endpoint chosen
                        // when DEBUG_TAG is 1.
                        reportOrderResult.requestUrl = Constant.DEBUG_TAG == 1 ? Constant.CGI_REPORT_ORDER_SX : Constant.CGI_REPORT_ORDER;
                        reportOrderResult.retcode = Constant.REQUEST_PARAM_ERR;
                        reportOrderResult.retmsg = "request param err!";
                        return reportOrderResult;
                    }
                    order_list.put(i, orderInfos.get(i).toJson());
                }
            }

            obj.put("order_list", order_list);
        } catch (JSONException e) {
            reportOrderResult.requestUrl = Constant.DEBUG_TAG == 1 ? Constant.CGI_REPORT_ORDER_SX : Constant.CGI_REPORT_ORDER;
            reportOrderResult.retcode = Constant.REQUEST_PARAM_ERR;
            reportOrderResult.retmsg = "request param err!";
            return reportOrderResult;
        }

        //数据上报
        NetUtils.ResponseContext responseContext = NetUtils.getInstance().send((Constant.DEBUG_TAG==1 ? Constant.CGI_REPORT_ORDER_SX : Constant.CGI_REPORT_ORDER) , obj.toString(), req_sign, resp_verify_sign);
        if(responseContext == null) {
            reportOrderResult.requestUrl = Constant.DEBUG_TAG == 1 ? Constant.CGI_REPORT_ORDER_SX : Constant.CGI_REPORT_ORDER;
            reportOrderResult.retcode = Constant.PROGRAM_ERR;
            reportOrderResult.retmsg = "program exception";
            return reportOrderResult;
        }

        // Diagnostics are copied before retcode is checked, so they are present even when the call
        // failed.
        reportOrderResult.requestUrl = Constant.DEBUG_TAG == 1 ? Constant.CGI_REPORT_ORDER_SX : Constant.CGI_REPORT_ORDER;
        // Takes the flag send actually used; the early returns above leave the default true even
        // when req_sign was false.
        reportOrderResult.isRequestSign = responseContext.isRequestSign;
        reportOrderResult.reqSignSrcParam = responseContext.reqSignSrcParam;
        reportOrderResult.reqSign = responseContext.reqSign;
        reportOrderResult.requestParam = responseContext.requestParam;
        reportOrderResult.responseParam = responseContext.responseParam;

        // A nonzero transport or server retcode is passed through unchanged and result_list is not
        // parsed, so orderResultList stays null.
        if(responseContext.retcode != 0) {
            reportOrderResult.retcode = responseContext.retcode;
            reportOrderResult.retmsg = responseContext.retmsg;
            return reportOrderResult;
        }

        parseResp(reportOrderResult, responseContext.response);

        return reportOrderResult;
    }

    /**
     * retcode is reset to 0 and an empty list created first, so a reply without result_list counts
     * as success with no entries.
     */
    public void parseResp(ReportOrderResult reportOrderResult, JSONObject response) {
        reportOrderResult.retcode = 0;
        reportOrderResult.orderResultList = new ArrayList<>();
        if(response == null){
            reportOrderResult.retcode = Constant.RESPONSE_DATA_ERR;
            reportOrderResult.retmsg = "response data err!";
            return ;
        }
        // optString renders an array value as its JSON text, which is parsed back below; a missing
        // key gives an empty string and skips parsing.
        String result_liststr = response.optString("result_list");
        if (!Utils.isEmpty(result_liststr)) {
            try {
                JSONArray result_list = new JSONArray(result_liststr);
                //解析result_list
                if (result_list != null && result_list.length() > 0) {
                    for (int i = 0; i < result_list.length(); i++) {
                        OrderResult info = new OrderResult();
                        // getJSONObject throws if an element is not an object; the catch then sets
                        // RESPONSE_DATA_ERR while the list keeps the entries added before it.
                        JSONObject result_info = result_list.getJSONObject(i);
                        info.mch_trx_id = result_info.optString("mch_trx_id");
                        info.message = result_info.optString("message");
                        info.result = result_info.optString("result");
                        info.status = result_info.optString("status");
                        info.status_desc = result_info.optString("status_desc");
                        info.transaction_id = result_info.optString("transaction_id");
                        reportOrderResult.orderResultList.add(info);
                    }
                }
            } catch (JSONException e) {
                reportOrderResult.retcode = Constant.RESPONSE_DATA_ERR;
                reportOrderResult.retmsg = "response data err!";
                return;
            }
        }
    }
}
