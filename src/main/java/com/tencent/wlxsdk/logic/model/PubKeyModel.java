/*
 * Downloads the server's public keys with their numeric key ids. downloadPubKey sends an empty
 * body through the NetUtils singleton to the endpoint chosen by Constant.DEBUG_TAG and copies the
 * request and signing details into the PubKeyResult. Only on transport success does it let
 * parseResp fill cache and pubKeys in place.
 */
package com.tencent.wlxsdk.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.utils.NetUtils;

import java.util.ArrayList;

/**下载公钥Model类**/
public class PubKeyModel {
	
	/**数据结果**/
	public static class  PubKeyResult
	{
		/**请求参数**/
		public String requestParam;
		/**返回参数**/
		public String responseParam;
		
		/**返回码**/
		public int retcode ;
		/**返回码描述**/
		public String  retmsg;
		
		/**缓存标志**/
		public int cache;
		/**公钥结果列表**/
		public ArrayList<PubKey> pubKeys;
		
		/**是否需要签名**/
		public boolean isRequestSign;
		/**签名校验源数据项**/
		public String reqSignSrcParam;
		/**签名数据**/
		public String reqSign;
		
		/**请求的url**/
		public String requestUrl;
		
		public PubKeyResult()
		{
			isRequestSign = true;
		}
	}

	/**公钥Item**/
	public static class PubKey
	{
		/**密钥id**/
		public int key_id;
		/**公钥**/
		public String pub_key;
	}
	
	/**
	 * 下载公钥
	 * @param  req_sign(必填)是否对请求进行签名
	 * @param  resp_verify(必填)是否对返回数据进行签名校验
	 * @return PubKeyResult(retcode)获取返回码
	 *         ArrayList<PubKey> pubKeys
	 *         PubKey key_id：密钥版本编号
	 *                  pub_key：公钥
	 */
	public PubKeyResult downloadPubKey(boolean req_sign,boolean resp_verify)
	{
	
		PubKeyResult result = new PubKeyResult();
		
		NetUtils.ResponseContext ret = null;
		
		if(Constant.DEBUG_TAG == 1)
			ret =  NetUtils.getInstance().send(Constant.CGI_DOWN_PUB_KEY_SX,"",req_sign,resp_verify);
		else
			ret =  NetUtils.getInstance().send(Constant.CGI_DOWN_PUB_KEY,"",req_sign,resp_verify);

		if(ret == null)
		{
			result.retcode = Constant.PROGRAM_ERR;
			result.retmsg = "program exception";
			return result;
		}
		//fill the request url
		result.requestUrl = (Constant.DEBUG_TAG== 1) ? Constant.CGI_DOWN_PUB_KEY_SX : Constant.CGI_DOWN_PUB_KEY;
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
		
		// pubKeys stays null on this path, since parseResp is the only place that creates it.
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
	 * 结果解析
	 */
	public  void parseResp(PubKeyResult result,JSONObject response) {
		result.retcode = 0;
		result.pubKeys = new ArrayList<PubKeyModel.PubKey>();
		if(response == null)
		{
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}
		
		// cache is read before the num check, so it is reported even when the reply lists no keys.
		// A missing value reads as 0.
		result.cache = response.optInt("cache");
		int num = response.optInt("num");
		if(num > 0)
		{
			// The list sits under "pubkey_list" and each key under "pubkey". An absent list parses
			// as invalid text and gives RESPONSE_DATA_ERR.
			String key_liststr = response.optString("pubkey_list");		
			try
			{
				//解析
				JSONArray  key_list = new JSONArray(key_liststr);
				if(key_list != null && key_list.length() > 0)
				{
					for(int i=0; i<key_list.length(); i++) {
						PubKey info = new PubKey();
						
						JSONObject key_info = key_list.getJSONObject(i);
						// A missing key_id reads as 0, so an id of 0 cannot be told apart from an
						// absent one.
						info.key_id = key_info.optInt("key_id");
						info.pub_key = key_info.optString("pubkey");					
						result.pubKeys.add(info);
					}
				}
			}
			catch(JSONException e)
			{
				// Keys parsed before a malformed entry remain in pubKeys alongside the error code.
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
			}
		}
	}
	
}
