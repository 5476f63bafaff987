/*
 * Calls the model classes directly, with no network, to fix the retcodes they produce on their
 * own: -100 for arguments refused before a request is built, -101 for list fields in a reply that
 * can't be parsed into the expected items, and -103 for a query reply without an order.
 */
package com.tencent.wlxsdk.logic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.wlxsdk.logic.entity.OrderInfo;
import com.tencent.wlxsdk.logic.entity.OrderInfoTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void parameterErrorsAreRefusedBeforeSending() {
        Date now = new Date();
        BillListModel bills = new BillListModel();
        // Page index -1, page size 0 and a null date are each refused.
        assertEquals(-100, bills.downOrderDetails(now, -1, 10, true, true).retcode);
        assertEquals(-100, bills.downOrderDetails(now, 0, 0, true, true).retcode);
        assertEquals(-100, bills.downOrderDetails(null, 0, 10, true, true).retcode);

        BlackListModel black = new BlackListModel();
        assertEquals(-100, black.updateBlackList(0, 0, now, now, true, true).retcode);
        // An end one second before the begin is refused; the call above fails on page size 0, not
        // on its equal times.
        assertEquals(-100, black.updateBlackList(0, 10, now, new Date(now.getTime() - 1000), true, true).retcode);

        assertEquals(-100, new OrderQueryModel().orderQuery(null, "", true, true).retcode);

        OrderInfo bad = OrderInfoTest.order("1");
        bad.charge_type = 5;
        // One bad order refuses the whole batch, valid order 2 included, and no request text is
        // kept.
        ReportOrderModel.ReportOrderResult report = new ReportOrderModel()
                .reportOrder(new ArrayList<>(Arrays.asList(OrderInfoTest.order("2"), bad)), true, true);
        assertEquals(-100, report.retcode);
        assertNull(report.requestParam);
    }

    @Test
    public void malformedListsGiveResponseDataError() {
        BillListModel.BillResult bills = new BillListModel.BillResult();
        // List fields come as JSON text inside a string: text that isn't an array, an array of
        // non-objects, text that doesn't parse, and a result_list holding a string all give -101.
        new BillListModel().parseResp(bills, new JSONObject("{\"num\":1,\"order_list\":\"not a list\"}"));
        assertEquals(-101, bills.retcode);

        BlackListModel.BlackListResult black = new BlackListModel.BlackListResult();
        new BlackListModel().parseResp(black, new JSONObject("{\"num\":1,\"black_list\":\"[1]\"}"));
        assertEquals(-101, black.retcode);

        PubKeyModel.PubKeyResult keys = new PubKeyModel.PubKeyResult();
        new PubKeyModel().parseResp(keys, new JSONObject("{\"num\":1,\"pubkey_list\":\"{\"}"));
        assertEquals(-101, keys.retcode);

        ReportOrderModel.ReportOrderResult report = new ReportOrderModel.ReportOrderResult();
        new ReportOrderModel().parseResp(report, new JSONObject("{\"result_list\":\"[\\\"x\\\"]\"}"));
        assertEquals(-101, report.retcode);

        MacRootKeyModel macModel = new MacRootKeyModel();
        MacRootKeyModel.MacRootKeyResult mac = new MacRootKeyModel.MacRootKeyResult();
        macModel.parseResp(mac, new JSONObject("{\"num\":1,\"mac_key_list\":\"x\"}"));
        assertEquals(-101, mac.retcode);
        // A key entry with an empty mac_key is also -101, unlike the next one, which decodes but
        // can't be decrypted.
        macModel.parseResp(mac, new JSONObject("{\"num\":1,\"mac_key_list\":\"[{\\\"key_id\\\":\\\"1\\\",\\\"mac_key\\\":\\\"\\\"}]\"}"));
        assertEquals(-101, mac.retcode);
        // A key that can't be decrypted is no exception out of the download.
        macModel.parseResp(mac, new JSONObject("{\"num\":1,\"mac_key_list\":\"[{\\\"key_id\\\":\\\"1\\\",\\\"mac_key\\\":\\\"AAAA\\\"}]\"}"));
        assertEquals(0, mac.retcode);
        assertNull(mac.macRootKeys.get(0).mac_key);
    }

    @Test
    public void orderQueryWithoutOrderIsNotExist() {
        // order_exist 0 maps to -103, while order_exist 1 with a mch_trx_id gives 0.
        assertEquals(-103, new OrderQueryModel().parseResp(new JSONObject("{\"order_exist\":0}")).retcode);
        assertEquals(0, new OrderQueryModel().parseResp(new JSONObject("{\"order_exist\":1,\"mch_trx_id\":\"7\"}")).retcode);
    }
}
