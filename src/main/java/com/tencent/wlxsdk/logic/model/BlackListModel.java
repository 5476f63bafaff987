/*
 * Pages through blacklist entries for a time window and returns them as BlackItem objects.
 * updateBlackList checks paging and the window, writes both times into the JSON body, and sends it
 * through the NetUtils singleton to the endpoint chosen by Constant.DEBUG_TAG. It records the
 * request and signing details on the BlackListResult and calls parseResp only when the transport
 * retcode is 0. parseResp changes the result it is given, setting retcode and blacklist.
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

/**黑名单查询Model类**/

public class BlackListModel {
	
	/**数据结果**/
	public static class  BlackListResult
	{
		/**请求参数**/
		public String requestParam;
		/**返回参数**/
		public String responseParam;
		
		/**返回码**/
		public int retcode ;
		/**返回码描述**/
		public String  retmsg;
		
		/**黑名单结果列表**/
		public ArrayList<BlackItem> blacklist;
		
		/**是否需要签名**/
		public boolean isRequestSign;
		/**签名校验源数据项**/
		public String reqSignSrcParam;
		/**签名数据**/
		public String reqSign;
		
		/**请求的url**/
		public String requestUrl;
		
		public BlackListResult()
		{
			isRequestSign = true;
		}
	}
	
	/**黑名单Item**/
	public static class  BlackItem
	{
		/**用户在商户的唯一标识**/
		public String open_id;
		/**到期自动解禁的时间**/
		public int exprie_time;
	}
	
	/**
	 * 黑名单同步
	 * @param page_index		(必填)请求页码
	 * @param page_size      (必填)每页记录总数
	 * @param begin_time 	  (必填)开始时间
	 * @param end_time       (必填)结束时间
	 * @param req_sign 	    (必填)是否对请求进行签名
	 * @param resp_verify    (必填)是否对返回数据进行签名校验
	 * @return BlackListResult(retcode)获取返回码
	 *         ArrayList<BlackItem> blacklist
	 *         BlackItem  open_id:String，用户在商户的唯一标识
	 *                  exprie_time:int，到期自动解禁的时间
	 */
	public BlackListResult updateBlackList(int page_index,int page_size,Date begin_time,Date end_time,boolean req_sign,boolean resp_verify)
	{
		 
		BlackListResult result = new BlackListResult();

		// The window may be empty but not reversed: equal begin and end times pass, while an end
		// earlier than the begin returns REQUEST_PARAM_ERR. Both times are dereferenced here, so
		// neither may be null.
		if(page_index < 0 || page_size <= 0 || end_time.getTime() < begin_time.getTime() )
		{
			//参数错误
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}
		
		JSONObject param = new JSONObject();
		try {
			param.put("page_index",page_index);
			param.put("page_size" ,page_size);
			
			// Both bounds use the same second-precision pattern in the JVM default time zone. Two
			// times less than a second apart can therefore format to the same string.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			param.put("begin_time" ,fmt.format(begin_time));
			param.put("end_time" ,fmt.format(end_time));
		} catch (JSONException e) {
			//参数错误
			result.retcode = Constant.REQUEST_PARAM_ERR;
			result.retmsg = "request param err!";
			return result;
		}

		NetUtils.ResponseContext ret = null;
		
		if(Constant.DEBUG_TAG == 1)
			ret =  NetUtils.getInstance().send(Constant.CGI_BLACK_LIST_SX,param.toString(),req_sign,resp_verify);
		else
			ret =  NetUtils.getInstance().send(Constant.CGI_BLACK_LIST,param.toString(),req_sign,resp_verify);

		if(ret == null)
		{
			result.retcode = Constant.PROGRAM_ERR;
			result.retmsg = "program exception";
			return result;
		}
		//fill the request url
		result.requestUrl = (Constant.DEBUG_TAG == 1) ? Constant.CGI_BLACK_LIST_SX : Constant.CGI_BLACK_LIST;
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
				
		// The request and response text are already copied, so even a failed call can be logged.
		// blacklist remains null on this path.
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
	 * 解析结果集
	 * @param  result     结果
	 * @param  response   回应
	 */
	public  void parseResp(BlackListResult result,JSONObject response)
	{
		// Resets retcode and creates a fresh list, so a missing "num" (read as 0) gives success
		// with no entries.
		result.retcode = 0;
		result.blacklist = new ArrayList<BlackItem>();
		if(response == null)
		{
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}
		
		int num = response.optInt("num");

		if(num > 0)
		{
			// An absent black_list becomes an empty string that JSONArray rejects. That gives
			// RESPONSE_DATA_ERR whenever num is positive but no list was sent.
			String black_liststr = response.optString("black_list");
			
			try
			{
				//解析
				JSONArray  black_list = new JSONArray(black_liststr);
				if(black_list != null && black_list.length() > 0)
				{
					for(int i=0; i<black_list.length(); i++) {
						BlackItem info = new BlackItem();
						
						JSONObject black_info = black_list.getJSONObject(i);
						// The reply field is named "time", not the member's name, and a missing
						// value reads as 0.
						info.exprie_time = black_info.optInt("time");
						info.open_id = black_info.optString("open_id");
						
						result.blacklist.add(info);
					}
				}
			}
			catch(JSONException e)
			{
				// Entries added before the bad element stay in blacklist alongside the error code.
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
			}
		}
	}
}
