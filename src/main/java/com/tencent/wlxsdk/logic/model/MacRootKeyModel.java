/*
 * Downloads the merchant's MAC root keys and returns them decrypted. downloadMacRootKey posts an
 * empty body through the NetUtils singleton and copies the request and signing details onto the
 * result. On transport success it passes the reply to parseResp. parseResp reads each mac_key_list
 * entry, RSA-decrypts its mac_key with the client private key held by NetUtils, and stores it with
 * its key_id, so NetUtils must already hold that key.
 */
package com.tencent.wlxsdk.logic.model;

import com.tencent.wlxsdk.crypto.CryptoServiceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.utils.NetUtils;

import java.util.ArrayList;

/**下载MACROOTKEY**/

public class MacRootKeyModel {	
	
	/**数据结果**/
	public static class  MacRootKeyResult
	{
		/**请求参数**/
		public String requestParam;
		/**返回参数**/
		public String responseParam;
		
		/**返回码**/
		public int retcode ;
		/**返回码描述**/
		public String  retmsg;
		
		/**mac_key列表**/
		public ArrayList<MacRootKey> macRootKeys;
				
		/**是否需要签名**/
		public boolean isRequestSign;
		/**签名校验源数据项**/
		public String reqSignSrcParam;
		/**签名数据**/
		public String reqSign;
		
		/**请求的url**/
		public String requestUrl;
		
		public MacRootKeyResult() {
			isRequestSign = true;
		}
	}

	/**mac_key Item**/
	public class MacRootKey
	{
		/**商户密钥**/
		public String mac_key;
		/**密钥id**/
		public String key_id;
	}
	
	/**
	 * 下载MACROOTKEY 
	 * @param  req_sign  是否对请求进行签名
	 * @param  resp_verify是否对返回数据进行签名校验
	 * @return MacRootKeyResult(retcode)获取返回码
	 *         MacRootKey mac_key：商户密钥
	 *                   key_id：密钥版本编号
	 */
	public MacRootKeyResult downloadMacRootKey(boolean req_sign,boolean resp_verify)
	{		 
		MacRootKeyResult result = new MacRootKeyResult();
		
		NetUtils.ResponseContext ret = null;
		
		// The call takes no parameters, so an empty string goes as the body to whichever endpoint
		// DEBUG_TAG selects.
		if(Constant.DEBUG_TAG == 1)
			ret =  NetUtils.getInstance().send(Constant.CGI_DOWN_MAC_ROOT_KEY_SX,"",req_sign,resp_verify);
		else
			ret =  NetUtils.getInstance().send(Constant.CGI_DOWN_MAC_ROOT_KEY,"",req_sign,resp_verify);

		if(ret == null)
		{
			result.retcode = Constant.PROGRAM_ERR;
			result.retmsg = "program exception";
			return result;
		}
		//fill the request url
		result.requestUrl = (Constant.DEBUG_TAG == 1) ? Constant.CGI_DOWN_MAC_ROOT_KEY_SX : Constant.CGI_DOWN_MAC_ROOT_KEY;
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
		
		// On transport failure macRootKeys stays null, while the diagnostics above are already
		// filled in.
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
	 * 解析回应数据体
	 * @param   result    结果
	 * @param   response  回复内容
	 */
	public  void parseResp(MacRootKeyResult result,JSONObject response)
	{
		result.retcode = 0;
		result.macRootKeys = new ArrayList<MacRootKeyModel.MacRootKey>();
		if(response == null)
		{
			result.retcode = Constant.RESPONSE_DATA_ERR;
			result.retmsg = "response data err!";
			return;
		}
		
		// A missing "num" reads as 0, which gives success with an empty key list.
		int num = response.optInt("num");

		if(num > 0)
		{
			String key_liststr = response.optString("mac_key_list");
			
			try
			{
				//解析
				JSONArray  key_list = new JSONArray(key_liststr);
				if(key_list != null && key_list.length() > 0)
				{
					for(int i=0; i<key_list.length(); i++) {
						MacRootKey info = new MacRootKey();
						
						JSONObject key_info = key_list.getJSONObject(i);
						// key_id is kept as the reply's string, unlike PubKey, where it is an int.
						info.key_id = key_info.optString("key_id");
						
						//mac_key加密
						String rsa_mac_root = key_info.optString("mac_key");	
						
						// One entry without an encrypted key aborts the whole parse with
						// RESPONSE_DATA_ERR. Keys decrypted earlier remain in macRootKeys.
						if(null == rsa_mac_root || "".equals(rsa_mac_root))
						{
							result.retcode = Constant.RESPONSE_DATA_ERR;
							result.retmsg = "response data err!";
							return;
						}
						
						//mac_key解密
						String aes_mac_root = CryptoServiceImpl.getInstance().RSADecrypt(rsa_mac_root, NetUtils.getInstance().getClientPriKey());
						
						info.mac_key = aes_mac_root;					
						result.macRootKeys.add(info);
					}
				}
			}
			catch(JSONException e)
			{
				// Also reached when mac_key_list is absent or is not array text, since optString
				// then yields text that JSONArray cannot parse.
				result.retcode = Constant.RESPONSE_DATA_ERR;
				result.retmsg = "response data err!";
			}
		}
	}

}
