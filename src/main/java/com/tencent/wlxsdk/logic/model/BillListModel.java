/*
 * Fetches one page of order-detail records for a given day and turns the JSON reply into BillItem
 * objects. downOrderDetails checks its arguments and builds a JSON body. It sends the body through
 * the NetUtils singleton to the endpoint picked by Constant.DEBUG_TAG. It then copies the request
 * and signing details into a BillResult, and hands the reply to parseResp only when the transport
 * retcode is 0. parseResp fills that same BillResult in place, so callers read retcode first and
 * billList only when it is 0.
 */
package com.tencent.wlxsdk.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.utils.NetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BillListModel {
	

	 /**数据结果**/
	public static class  BillResult
	{
		/**请求参数**/
		public String requestParam;
		/**返回参数**/
		public String responseParam;
		
		/**返回码**/
		public int retcode ;
		/**返回码描述**/
		public String  retmsg;
		
		/**账单结果列表**/
		public ArrayList<BillItem> billList;
		
		/**是否需要签名**/
		public boolean isRequestSign;
		/**签名校验源数据项**/
		public String reqSignSrcParam;
		/**签名数据**/
		public String reqSign;
		
		/**请求的url**/
		public String requestUrl;
		
		/**
		 * Signing is taken as on until a network reply says otherwise, so results returned by
		 * early argument checks report isRequestSign as true.
		 */
		public BillResult()
		{
			isRequestSign = true;
		}
	}

	/**账单Item**/
	public static class  BillItem
	{

		/**商户系统内部的订单号**/
		public String mch_trx_id;
		/**微信团队生成的订单号**/
		public String transaction_id;
		/**用户在商户的唯一标识**/
		public String open_id;
		/**订单生成时间**/
		public String order_time;
		/**订单总金额，单位为分**/
		public int total_fee;
		/**用户实际支付金额**/
		public int pay_fee;
		/**状态码**/
		public String status;
		/**状态描述**/
		public String status_desc;
	}
	
	/**
	 * 下载账单
	 * @param  date      (必填)下载日期
	 * @param  page_index(必填)请求页码
	 * @param  page_size (必填)数据条数
	 * @param  req_sign  (必填)是否对请求进行签名
	 * @param  resp_verify(必填)是否对返回数据进行签名校验
	 * @return BillResult(retcode)获取返回码
	 *         ArrayList<BillItem> billList
	 *         BillItem mch_trx_id：商户系统内部的订单号
	 *                  transaction_id：微信团队生成的订单号
	 *                  open_id：用户在商户的唯一标识
	 *                  order_time：订单生成时间
	 *                  total_fee:订单总金额，单位为分	
	 *                  pay_fee:用户实际支付金额	
	 *                  status:状态码
	 *                  status_desc:状态描述
	 */
	public BillResult downOrderDetails(Date date,int page_index,int page_size,boolean req_sign,boolean resp_verify)
	{
		BillResult result = new BillResult();
		// page_index 0 with page_size 20 passes. A page_size of 0, a negative page_index or a null
		// date returns REQUEST_PARAM_ERR before any network call.
		if(page_index < 0 ||page_size <= 0 || null == date)
		{
			//参数错误
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}
		
		JSONObject param = new JSONObject();
		try {
			param.put("page_index", page_index);
			param.put("page_size" ,  page_size);

			// The day is sent as an eight-digit yyyyMMdd string, formatted in the JVM default time
			// zone. A new formatter is built on each call, so no SimpleDateFormat instance is
			// shared between calls.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			param.put("date" , fmt.format(date));
		} catch (JSONException e) {
			//参数错误
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		NetUtils.ResponseContext ret = null;
		
		// A DEBUG_TAG of 1 routes to the _SX endpoint. requestUrl below repeats the same choice,
		// so both tests must change together.
		if(Constant.DEBUG_TAG == 1)
			ret =  NetUtils.getInstance().send(Constant.CGI_ORDER_DETAIL_SX,param.toString(),req_sign,resp_verify);
		else
			ret =  NetUtils.getInstance().send(Constant.CGI_ORDER_DETAIL,param.toString(),req_sign,resp_verify);

		// A null context from send counts as an internal failure, and the result then carries no
		// request or response text.
		if(ret == null)
		{
			result.retcode = Constant.PROGRAM_ERR;
			result.retmsg = "program exception";
			return result;
		}
		
		//fill the request url
		result.requestUrl = (Constant.DEBUG_TAG == 1) ? Constant.CGI_ORDER_DETAIL_SX : Constant.CGI_ORDER_DETAIL;
		//是否请求签名
		result.isRequestSign = ret.isRequestSign;
		//签名源数据
		result.reqSignSrcParam = ret.reqSignSrcParam;
		//签名数据
		result.reqSign = ret.reqSign;
				
		//请求参数
		result.requestParam = ret.requestParam;
		//返回数据
		result.responseParam = ret.responseParam;
				
		// The diagnostics were copied first, so a failed call still shows what was sent and
		// received. On this path billList stays null.
		if(ret.retcode != 0)
		{
			result.retcode = ret.retcode;
			result.retmsg = ret.retmsg;
			return result;
		}
		
		parseResp(result,ret.response);
		return result;
	}
	
		
	/**
	 * Resets retcode to 0 and replaces billList before reading, so it can fill a reused result. A
	 * missing "num" reads as 0, which gives success with an empty list.
	 */
	public  void parseResp(BillResult result,JSONObject response)
	{
		result.retcode = 0;
		result.billList = new ArrayList<BillItem>();
		if(response == null)
		{
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}
		
		int num = response.optInt("num");

		if(num > 0)
		{
			// optString gives an empty string when order_list is absent, and the JSONArray
			// constructor rejects that. So a positive num with no list ends in RESPONSE_DATA_ERR.
			String order_liststr = response.optString("order_list");
			
			try
			{
				//解析
				JSONArray  order_list = new JSONArray(order_liststr);
				if(order_list != null && order_list.length() > 0)
				{
					for(int i=0; i<order_list.length(); i++) {
						BillItem info = new BillItem();
						
						JSONObject order_info = order_list.getJSONObject(i);
						info.mch_trx_id = order_info.optString("mch_trx_id");
						info.open_id = order_info.optString("open_id");
						info.order_time = order_info.optString("order_time");
						info.total_fee = order_info.optInt("total_fee");
						info.pay_fee = order_info.optInt("pay_fee");
						info.status = order_info.optString("status");
						info.status_desc = order_info.optString("status_desc");
						info.transaction_id = order_info.optString("transaction_id");
						
						result.billList.add(info);
					}
				}
			}
			catch(JSONException e)
			{
				// Items parsed before a failing element stay in billList, even though retcode
				// marks the whole response as bad.
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
			}
		}
	}

}
