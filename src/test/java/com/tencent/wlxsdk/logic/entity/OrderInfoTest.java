/*
 * Provides order(id), a complete single-station order the other tests build on, and checks that
 * toJson returns null for an empty mch_trx_id, charge_type 2, a blank order, charge_type 1 without
 * out_station_name, or a lone surrogate in order_desc.
 */
package com.tencent.wlxsdk.logic.entity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OrderInfoTest {

    public static OrderInfo order(String mchTrxId) {
        OrderInfo o = new OrderInfo();
        o.open_id = "open_1";
        o.mch_trx_id = mchTrxId;
        o.order_time = 1501579715;
        o.order_desc = "订单";
        o.in_station_name = "站点A";
        o.charge_type = 0;
        o.total_fee = 100;
        o.pay_fee = 1;
        return o;
    }

    @Test
    public void toJsonRejectsIncompleteOrders() {
        assertNotNull(order("1").toJson());

        OrderInfo noId = order("");
        assertNull(noId.toJson());

        OrderInfo badType = order("1");
        badType.charge_type = 2;
        assertNull(badType.toJson());
        assertNull(new OrderInfo().toJson());

        OrderInfo multi = order("1");
        // Charge type 1 needs an out station as well; the same order passes once out_station_name
        // is set.
        multi.charge_type = 1;
        assertNull(multi.toJson());
        multi.out_station_name = "站点B";
        assertNotNull(multi.toJson());

        OrderInfo notUtf8 = order("1");
        notUtf8.order_desc = "\ud800";
        assertNull(notUtf8.toJson());
    }
}
