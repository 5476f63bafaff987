/*
 * Looks up a single order by its merchant and system order numbers and reports whether it exists.
 * orderQuery checks both ids and sends them as a JSON body through the NetUtils singleton to the
 * endpoint chosen by Constant.DEBUG_TAG. When the transport succeeds, it returns the new result
 * built by parseResp. OrderQueryResult carries no request, response or signing details, and every
 * exit path builds its own fresh result object.
 */
package com.tencent.wlxsdk.logic.model;

import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.utils.NetUtils;

import java.util.ArrayList;

public class OrderQueryModel {
	
	/**数据结果**/
	public static class  OrderQueryResult
	{
		/**返回码**/
		public int retcode;
		/**返回码描述**/
		public String retmsg;
		/**订单查询列表**/
		public ArrayList<orderQueryItem> orderQueryList;
		/**订单存在标志，1表示订单存在**/
		public int order_exist;
	}

	/**订单查询Item**/
	public static class orderQueryItem
	{

		/**用户在商户的唯一标识**/
		public String open_id;
		/**商户订单id**/
		public String mch_trx_id;
		/**系统生成的订单id**/
		public String transaction_id;
		/**交易发生的时间**/
		public String order_time;
		/**订单总金额，单位为分**/
		public int total_fee;
		/**用户实际支付金额，单位为分**/
		public int pay_fee;
		/**订单状态码**/
		public String status;
		/**状态描述**/
		public String status_desc;
	}
		
	/**
	 * 订单查询
	 * @param  mch_trx_id	(必填)	商户订单号
	 * @param  transaction_id(必填)	系统内部的订单号
	 * @param  req_sign  	(必填)	是否对请求进行签名
	 * @param  resp_verify	(必填)	是否对返回数据进行签名校验
	 * @return OrderQueryResult(retcode)获取返回码
	 *         OrderQueryResult orderQueryList
	 *                    orderQueryItem open_id：用户在商户的唯一标识
	 *                                   mch_trx_id：商户订单id
	 *                                   transaction_id：系统生成的订单id
	 *                                   order_time：交易发生的时间
	 *                                   total_fee：订单总金额，单位为分
	 *                                   pay_fee：用户实际支付金额，单位为分
	 *                                   status：订单状态码
	 *                                   status_desc：状态描述
	 */
	public OrderQueryResult orderQuery(String mch_trx_id, String transaction_id, boolean req_sign, boolean resp_verify ) {
		
		// Only null is rejected; empty strings pass and are sent to the server as they are.
		if(null == mch_trx_id || null == transaction_id)
		{
			OrderQueryResult orderResult = new OrderQueryResult();
			
			//参数错误
			orderResult.retcode = Constant.REQUEST_PARAM_ERR;
			orderResult.retmsg = "request param err!";
			return orderResult;
		}
		
		JSONObject param = new JSONObject();
		try 
		{
			param.put("mch_trx_id" , mch_trx_id);
			param.put("transaction_id", transaction_id);
		} 
		catch (JSONException e) 
		{
			OrderQueryResult orderResult = new OrderQueryResult();
			
			orderResult.retcode = Constant.REQUEST_PARAM_ERR;
			orderResult.retmsg = "request param err!";
			return orderResult;
		}

		NetUtils.ResponseContext ret = null;
		
		// A DEBUG_TAG of 1 sends to the _SX endpoint, otherwise the regular one.
		if(Constant.DEBUG_TAG == 1)
			ret =  NetUtils.getInstance().send(Constant.CGI_ORDER_QUERY_SX,param.toString(),req_sign,resp_verify);
		else
			ret =  NetUtils.getInstance().send(Constant.CGI_ORDER_QUERY,param.toString(),req_sign,resp_verify);

		if(ret == null)
		{
			OrderQueryResult orderResult = new OrderQueryResult();
			
			orderResult.retcode = Constant.PROGRAM_ERR;
			orderResult.retmsg = "program exception";
			return orderResult;
		}
		
		// A transport error returns its retcode and message with orderQueryList left null, whereas
		// parseResp always sets a list.
		if(ret.retcode != 0)
		{
			OrderQueryResult orderResult = new OrderQueryResult();
			
			orderResult.retcode = ret.retcode;
			orderResult.retmsg = ret.retmsg;
			return orderResult;
		}
		
		return parseResp(ret.response);
	}
		
	/**
	 * Builds a fresh result rather than filling a given one. It reads the order fields from the
	 * top level of the reply, so the list never holds more than one item.
	 */
	public  OrderQueryResult parseResp(JSONObject response)
	{
		OrderQueryResult orderResult = new OrderQueryResult();
		orderResult.retcode = 0;
		orderResult.orderQueryList = new ArrayList<orderQueryItem>();
		if(response == null)
		{
			orderResult.retcode = Constant.RESPONSE_DATA_ERR;
			orderResult.retmsg = "response data err!";
			return orderResult;
		}
		
		// A missing order_exist reads as 0. Any value other than 1 is reported as ORDER_NOT_EXIST,
		// and order_exist still keeps the raw value for the caller.
		int bOrderExist = response.optInt("order_exist");
		orderResult.order_exist = bOrderExist;

		if(bOrderExist == 1)
		{
			orderQueryItem info = new orderQueryItem();
			
			info.open_id = response.optString("open_id");
			info.mch_trx_id = response.optString("mch_trx_id");
			info.transaction_id = response.optString("transaction_id");
			info.order_time = response.optString("order_time");
			info.total_fee = response.optInt("total_fee");
			info.pay_fee = response.optInt("pay_fee");
			info.status = response.optString("status");
			info.status_desc = response.optString("status_desc");
					
			orderResult.orderQueryList.add(info);
		}
		else
		{
			// The list here is empty but not null, so callers can test either retcode or the list
			// size.
			orderResult.retcode = Constant.ORDER_NOT_EXIST;
			orderResult.retmsg = "order not exist!";
		}

		return orderResult;
	}
}
