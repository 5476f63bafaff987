/*
 * Carries one ride order as public mutable fields and turns it into the JSONObject form of an
 * order report. toJson checks the required fields first and returns null if any rule is broken or
 * a JSONException occurs, so callers get either a complete object or null. Instances are what
 * SDKContext.reportOrder takes in its list.
 */
package com.tencent.wlxsdk.logic.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.wlxsdk.logic.utils.Utils;

import java.util.ArrayList;

/*
    乘车订单信息
 */
public class OrderInfo {

    public String open_id = "";//平台openId
    public String mch_trx_id = "";//商户交易订单号
    public long order_time = 0;//订单生成时间，10位时间戳，单位：秒
    public String order_desc = "";//商品描述，必须为utf8编码
    public long total_fee = 0;//总费用，单位：分
    public long pay_fee = 0;//实付费用，单位：分
    public int in_station_id = 0;//上车站点ID（商户映射ID）
    public String in_station_name = ""; //上车站点名称，必须是utf8编码
    public int out_station_id = 0; //下车站点ID（商户映射ID）
    public String out_station_name = ""; //下车站点名称，必须是utf8编码
    public String city_code = "";//城市代码

    /**
     * 计费方式
     * 0 一次交易计费
     * 1 多次交易计费
     */
    public int charge_type = -1;

    /**
     * 乘车种类
     */
    public int exp_type = 0;

    //乘车记录
    public ArrayList<String> record = new ArrayList<String>();

    /**
     * Defaults matter here: charge_type starts at -1, so an order whose charge_type was never set
     * is rejected, and record starts as an empty list.
     */
    public JSONObject toJson(){
        // Zero fees pass because only negative fees are rejected, while order_time must be
        // positive; for example, order_time 0 or charge_type 2 each give null.
        if(Utils.isEmpty(open_id)
                || Utils.isEmpty(mch_trx_id)
                || order_time <= 0
                || total_fee < 0 || pay_fee < 0
                || (charge_type != 0 && charge_type != 1)
                || Utils.isEmpty(order_desc)){
            return null;
        }

        //判断编码是否是UTF8格式
        if(!Utils.isEncodeUtf8(order_desc)){
            return null;
        }

        // Station checks depend on charge_type: with 0, only in_station_name must be non-empty
        // UTF-8; with 1, both names must be. Station ids are never checked.
        if (charge_type == 0) {
            //单次计费：需要上车站点
            if(Utils.isEmpty(in_station_name)) {
                return null;
            }
            if(!Utils.isEncodeUtf8(in_station_name)){
                return null;
            }
        } else if (charge_type == 1) {
            //多次计费：需要上车与下车站点
            if (Utils.isEmpty(in_station_name) || Utils.isEmpty(out_station_name)) {
                return null;
            }

            if (!Utils.isEncodeUtf8(in_station_name) || !Utils.isEncodeUtf8(out_station_name)) {
                return null;
            }
        }

        JSONObject retData = new JSONObject();
        try {
            retData.put("open_id", open_id);
            retData.put("mch_trx_id", mch_trx_id);
            retData.put("order_time", order_time);
            retData.put("order_desc", order_desc);
            retData.put("total_fee", total_fee);
            retData.put("pay_fee", pay_fee);
            retData.put("charge_type", charge_type);
            retData.put("exp_type", exp_type);

            // Station fields go in a nested ext object, and all four are written for both charge
            // types, so a charge_type 0 order still sends out_station_id and out_station_name with
            // their defaults.
            JSONObject stationjson = new JSONObject();
            stationjson.put("in_station_id", in_station_id);
            stationjson.put("in_station_name", in_station_name);
            stationjson.put("out_station_id", out_station_id);
            stationjson.put("out_station_name", out_station_name);
            retData.put("ext", stationjson);

            JSONArray recordJson = new JSONArray();
            // A null or empty record list still yields an empty record array, so the key is always
            // present.
            if (record != null && record.size() > 0) {
                for (int i = 0; i < record.size(); i++) {
                    recordJson.put(record.get(i));
                }
            }

            retData.put("record", recordJson);

            // city_code is written as given, with no emptiness or encoding check.
            retData.put("city_code", city_code);
            return retData;
        } catch (JSONException ex) {
            // The exception is printed without a trailing newline and reduced to null, so a caller
            // sees the same result as for failed validation.
            System.out.print("toJson expcetion: " + ex.getMessage());
            return null;
        }
    }

}
