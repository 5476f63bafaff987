/*
 * Exposes the ride platform's six merchant interfaces through one entry class. A constructor hands
 * the app id and key pair to NetUtils.getInstance(). Each public method then logs a start banner,
 * builds a fresh model object and returns that model's result type, so the request work happens in
 * the model. Request methods are synchronized on the instance. main shows the expected order:
 * construct with credentials, fill OrderInfo records, then call reportOrder.
 */
package com.tencent.wlxsdk.logic;

import org.bouncycastle.util.encoders.Base64;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.entity.OrderInfo;
import com.tencent.wlxsdk.logic.model.BillListModel;
import com.tencent.wlxsdk.logic.model.BlackListModel;
import com.tencent.wlxsdk.logic.model.MacRootKeyModel;
import com.tencent.wlxsdk.logic.model.OrderQueryModel;
import com.tencent.wlxsdk.logic.model.PubKeyModel;
import com.tencent.wlxsdk.logic.model.ReportOrderModel;
import com.tencent.wlxsdk.logic.utils.NetUtils;

import java.security.Security;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 *
 * 微乘车SDK服务，提供如下接口：
 * 1.订单上报接口
 * 2.公钥下载接口
 * 3.MAC根秘钥下载接口
 * 4.黑名单下载接口
 * 5.对账单下载接口
 * 6.查单接口
 *
 */
public class SDKContext {
    static {
        //添加bc库支持
        Security.addProvider(new BouncyCastleProvider());
    }

    /*---------------------------外部接口访问入口--------------------------------*/

    /**
     * 设置连接超时时间
     *
     */
    public static void setHttpsTimeout(int connect_timeout, int socket_timeout) {
        // Static and forwarded to NetUtils, so it can be called before any instance exists, and
        // the values are not held by any SDKContext.
        NetUtils.setHttpsTimeout(connect_timeout, socket_timeout);
    }

    /**
     * 设置公私钥信息，用于加密通信。
     * appid      商户在微乘车平台中的唯一标识。
     * svr_pubkey 平台提供的公钥。
     * cli_prikey 商户生成的私钥。
     */
    public SDKContext(String appid, byte[] svr_pubkey, byte[] cli_prikey) {
        // The id and keys go to the object NetUtils.getInstance() returns rather than being kept
        // in this instance; the byte arrays are handed over as given.
        NetUtils.getInstance().setParamComm(appid, svr_pubkey, cli_prikey);
    }

    /**
     * 设置公私钥信息，用于加密通信。
     * appid      商户在微乘车平台中的唯一标识。
     * svr_pubkey 平台提供的公钥，采用Base64编码的字符串。
     * cli_prikey 商户生成的私钥，采用Base64编码的字符串。
     */
    public SDKContext(String appid, String svr_pubkey, String cli_prikey) {
        // Newlines are stripped first so that multi-line Base64 text, like the key literal in
        // main, decodes as one block; a null argument fails here with a NullPointerException from
        // replace.
        byte[] pubkey_byte = Base64.decode(svr_pubkey.replace("\n", ""));
        byte[] prikey_byte = Base64.decode(cli_prikey.replace("\n", ""));
        NetUtils.getInstance().setParamComm(appid, pubkey_byte, prikey_byte);
    }

    /**
     * 订单上报，商户通过该接口上报用户乘车的详细记录。
     * orders： 订单结构体列表。
     *
     */
    public synchronized ReportOrderModel.ReportOrderResult reportOrder(ArrayList<OrderInfo> orders) {
        Constant.LogDebug("------start------\n订单上报：\n");
        // A new model is built per call, so no request state carries between calls; because the
        // method is synchronized on this instance, two threads sharing one SDKContext run one
        // request at a time.
        ReportOrderModel context = new ReportOrderModel();
        return context.reportOrder(orders, true, true);
    }

    /**
     * 公钥下载。
     *
     */
    public synchronized PubKeyModel.PubKeyResult downloadPubKey() {
        Constant.LogDebug("------start------\n公钥下载：\n");
        PubKeyModel context = new PubKeyModel();
        return context.downloadPubKey(true, true);
    }

    /**
     * mac根秘钥下载
     *
     */
    public synchronized MacRootKeyModel.MacRootKeyResult downloadMacRootKey() {
        Constant.LogDebug("------start------\n MAC根秘钥下载：\n");
        MacRootKeyModel context = new MacRootKeyModel();
        return context.downloadMacRootKey(true, true);
    }

    /**
     * 黑名单下载。
     * page_index： 输入第几页，参与运算第page_index页。
     * page_size：  每页显示多少条。
     * begin_time： 选择查询的开始时间。
     * end_time：   选择查询的结束时间。
     *
     */
    public synchronized BlackListModel.BlackListResult downloadBlackList(int page_index, int page_size, Date begin_time, Date end_time) {
        Constant.LogDebug("------start------\n黑名单下载：\n");
        BlackListModel context = new BlackListModel();
        // Arguments are forwarded in the order received, followed by the same two true flags that
        // reportOrder and the key downloads pass.
        return context.updateBlackList(page_index, page_size, begin_time, end_time, true, true);
    }

    /**
     * 对账单下载。
     * date：       选择查询的日期。
     * page_index： 输入第几页，参与运算第page_index页。
     * page_size：  每页显示多少条。
     *
     */
    public synchronized BillListModel.BillResult downloadBills(Date date, int page_index, int page_size) {
        Constant.LogDebug("------start------\n对账单下载：\n");
        BillListModel context = new BillListModel();
        // Unlike downloadBlackList, the date comes first here and is a single day rather than a
        // begin and end range.
        return context.downOrderDetails(date, page_index, page_size, true, true);
    }

    /**
     * 查单接口。
     * mch_trx_id： 乘车订单号。
     *
     */
    public synchronized OrderQueryModel.OrderQueryResult orderQuery(String mch_trx_id, String transaction_id) {
        Constant.LogDebug("------start------\n查单接口：\n");
        OrderQueryModel context = new OrderQueryModel();
        // Unlike the other entry points, the second trailing flag here is false; both order ids
        // are forwarded as given.
        return context.orderQuery(mch_trx_id, transaction_id, true, false);
    }


    /*---------------------------程序测试入口--------------------------------*/
    public static void main(String [] args) {
        // Turns the debug switch on before the context and order are built.
        Constant.DEBUG_TAG = 1;

        String r1_tmp = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/Vy69K4ELwLL/wdhtLpff54I1\nEOdzqNxRNy3BY8DFKuKDCS7AZUFUvPCKxbnUkAVJguft4eHscZQgvN3ipNW81+vu\niI2cRftmZpUbEti8g5wHZaNfqxQmTwwy5/xFuNN2U4eeiV3wo1nJ58tW4vsgrowR\nEO5y8BoCeMNFAtaZdQIDAQAB";
        String r2_tmp = "YOUR_CLIENT_PRIVATE_KEY_BASE64";
        // Uses the String constructor, so the multi-line key literal above goes through newline
        // stripping and Base64 decoding.
        SDKContext sdkContext = new SDKContext("YOUR_APP_ID", r1_tmp, r2_tmp);

        //订单上报
        ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
        // Sample values are chosen to pass toJson: charge_type 0 means only in_station_name must
        // be set, order_time is a ten-digit seconds timestamp, and total_fee 100 and pay_fee 1 are
        // in fen and non-negative.
        OrderInfo o1 = new OrderInfo();
        o1.city_code = "440100";
        o1.in_station_id = 0;
        o1.in_station_name = "站点A";
        o1.mch_trx_id = "1707310000000172";
        o1.open_id = "2007621556773643";
        o1.order_desc = "订单";
        o1.order_time = 1501579715;
        o1.out_station_id = 0;
        o1.out_station_name = "站点B";
        o1.pay_fee = 1;
        o1.total_fee = 100;
        o1.charge_type = 0;
        o1.exp_type = 0;
        // Record entries are opaque Base64 strings, copied one-to-one into the JSON record array.
        o1.record.add("AAEBAkzhnG2h8IldsdIjZJPICpwzklDA+t5OuBaeqnJkYzfhgSz/YoSd2PVJWvbwOpFsLkYwvGRH3TjdZkMO9AUd/P0Bh2p8zLueqJo/yLEE270yikFjRiKbCJp4bj7a9spdvA==");
        orders.add(o1);
        // The returned ReportOrderResult is not inspected here.
        sdkContext.reportOrder(orders);
    }
}
