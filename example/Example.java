/*
 * Runs each SDK call once against the configured platform and prints what comes back: it reads the
 * app id and keys from stubs/keys.properties, reports two orders, queries the first by its
 * mch_trx_id, then downloads today's bills, one blacklist page, the platform public keys and the
 * MAC root keys. One SDKContext serves every call, and the query only finds its order because
 * reportOrder ran just before with the same list.
 */
import com.tencent.wlxsdk.logic.SDKContext;
import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.entity.OrderInfo;
import com.tencent.wlxsdk.logic.model.BillListModel;
import com.tencent.wlxsdk.logic.model.BlackListModel;
import com.tencent.wlxsdk.logic.model.MacRootKeyModel;
import com.tencent.wlxsdk.logic.model.OrderQueryModel;
import com.tencent.wlxsdk.logic.model.PubKeyModel;
import com.tencent.wlxsdk.logic.model.ReportOrderModel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Runs each SDKContext job once with the merchant app id and keys of the platform stand-in
 * (stubs/keys.properties); see the README for the command.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties keys = new Properties();
        // The path is relative to the working directory, so the example must be started from the
        // project root or this throws FileNotFoundException.
        try (InputStream in = new FileInputStream("stubs/keys.properties")) {
            keys.load(in);
        }
        Constant.DEBUG_LOG = 0;
        // The second argument is the key replies are checked with; SDKContextTest expects a sign
        // error when the merchant's own public key is passed in its place.
        SDKContext sdk = new SDKContext(keys.getProperty("merchant.app_id"),
                keys.getProperty("platform.public_key"), keys.getProperty("merchant.private_key"));

        // Whole seconds, the unit order_time uses; downloadBills below multiplies back by 1000 to
        // land on the same day as the orders.
        long now = System.currentTimeMillis() / 1000;
        ArrayList<OrderInfo> orders = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            OrderInfo order = new OrderInfo();
            order.open_id = "open_20000" + i;
            // With now at 1000 the ids are EX10001 and EX10002, so a rerun within the same second
            // repeats them, and SDKContextTest expects a repeated id to come back FAIL.
            order.mch_trx_id = "EX" + now + i;
            order.order_time = now;
            order.order_desc = "乘车";
            order.total_fee = 200 * i;
            order.pay_fee = 200 * i;
            // Charge type 0 needs only in_station_name; OrderInfoTest shows type 1 also needs
            // out_station_name.
            order.charge_type = 0;
            order.in_station_name = "站点A";
            order.city_code = "440100";
            orders.add(order);
        }
        ReportOrderModel.ReportOrderResult report = sdk.reportOrder(orders);
        System.out.println("reportOrder: retcode=" + report.retcode + " retmsg=" + report.retmsg);
        for (ReportOrderModel.OrderResult r : report.orderResultList) {
            System.out.println("  " + r.mch_trx_id + " " + r.result + " transaction_id=" + r.transaction_id);
        }

        // An empty transaction id makes the lookup go by mch_trx_id alone; SDKContextTest shows
        // the lookup by transaction id works as well.
        OrderQueryModel.OrderQueryResult query = sdk.orderQuery(orders.get(0).mch_trx_id, "");
        System.out.println("orderQuery: retcode=" + query.retcode + " retmsg=" + query.retmsg);
        for (OrderQueryModel.orderQueryItem item : query.orderQueryList) {
            System.out.println("  " + item.mch_trx_id + " " + item.transaction_id + " open_id=" + item.open_id + " total_fee=" + item.total_fee);
        }

        BillListModel.BillResult bills = sdk.downloadBills(new Date(now * 1000), 0, 10);
        System.out.println("downloadBills: retcode=" + bills.retcode + " retmsg=" + bills.retmsg);
        for (BillListModel.BillItem item : bills.billList) {
            System.out.println("  " + item.mch_trx_id + " " + item.transaction_id + " pay_fee=" + item.pay_fee + " status=" + item.status);
        }

        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        BlackListModel.BlackListResult black = sdk.downloadBlackList(0, 10, time.parse("2026-12-01 00:00:00"), time.parse("2026-12-05 00:00:00"));
        System.out.println("downloadBlackList: retcode=" + black.retcode + " retmsg=" + black.retmsg);
        for (BlackListModel.BlackItem item : black.blacklist) {
            System.out.println("  " + item.open_id + " expires " + item.exprie_time);
        }

        PubKeyModel.PubKeyResult pubKeys = sdk.downloadPubKey();
        System.out.println("downloadPubKey: retcode=" + pubKeys.retcode + " retmsg=" + pubKeys.retmsg);
        for (PubKeyModel.PubKey key : pubKeys.pubKeys) {
            System.out.println("  key_id=" + key.key_id + " " + key.pub_key);
        }

        // A MAC key that can't be decrypted prints as null here rather than failing the call, as
        // ModelRulesTest shows.
        MacRootKeyModel.MacRootKeyResult macKeys = sdk.downloadMacRootKey();
        System.out.println("downloadMacRootKey: retcode=" + macKeys.retcode + " retmsg=" + macKeys.retmsg);
        for (MacRootKeyModel.MacRootKey key : macKeys.macRootKeys) {
            System.out.println("  key_id=" + key.key_id + " mac_key=" + key.mac_key);
        }
    }
}
