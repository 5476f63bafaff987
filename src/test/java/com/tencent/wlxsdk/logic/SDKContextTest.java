/*
 * Runs every SDKContext call end to end against PlatformStub, started once for the whole class.
 * The stub keeps reported orders in memory across tests, so each test uses its own mch_trx_id
 * prefix (R, Q, B, E) and none depends on the order tests run in. Tests that change process-wide
 * settings, Constant.DEBUG_TAG and https.proxyPort, put them back in finally blocks, while the
 * timeout set through setHttpsTimeout stays for whatever runs after.
 */
package com.tencent.wlxsdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.wlxsdk.logic.constant.Constant;
import com.tencent.wlxsdk.logic.entity.OrderInfo;
import com.tencent.wlxsdk.logic.entity.OrderInfoTest;
import com.tencent.wlxsdk.logic.model.BillListModel;
import com.tencent.wlxsdk.logic.model.BlackListModel;
import com.tencent.wlxsdk.logic.model.OrderQueryModel;
import com.tencent.wlxsdk.logic.model.PubKeyModel;
import com.tencent.wlxsdk.logic.model.ReportOrderModel;
import com.tencent.wlxsdk.logic.utils.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import platform.PlatformStub;

/** Each SDKContext job against the platform stand-in in stubs/, reached through the JDK's proxy and trust-store settings. */
public class SDKContextTest {
    private static final Properties KEYS = new Properties();
    /**
     * Read once when the class loads, in seconds like order_time, so the orders of every test
     * share one timestamp.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @BeforeClass
    public static void startPlatform() throws Exception {
        try (InputStream in = new FileInputStream("stubs/keys.properties")) {
            KEYS.load(in);
        }
        // Port 0 lets the OS pick a free port; the port returned is the proxy's, which is the one
        // the SDK must dial.
        int port = new PlatformStub(new File("stubs")).start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        // The default SSLContext reads javax.net.ssl.trustStore only when it is first created, so
        // these must be set before the JVM makes any TLS connection.
        System.setProperty("javax.net.ssl.trustStore", "stubs/platform.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", PlatformStub.STORE_PASSWORD);
        Constant.DEBUG_LOG = 0;
    }

    /**
     * serverKey names the property holding the key replies are checked against, so passing the
     * wrong one yields a sign error.
     */
    private static SDKContext sdk(String appId, String serverKey) {
        return new SDKContext(appId, KEYS.getProperty(serverKey), KEYS.getProperty("merchant.private_key"));
    }

    private static SDKContext sdk() {
        return sdk(KEYS.getProperty("merchant.app_id"), "platform.public_key");
    }

    private static ArrayList<OrderInfo> orders(long orderTime, String... ids) {
        ArrayList<OrderInfo> orders = new ArrayList<>();
        for (String id : ids) {
            OrderInfo order = OrderInfoTest.order(id);
            order.order_time = orderTime;
            orders.add(order);
        }
        return orders;
    }

    @Test
    public void reportOrderKeepsNewOrdersAndRefusesARepeat() {
        ReportOrderModel.ReportOrderResult first = sdk().reportOrder(orders(NOW, "R1", "R2"));
        assertEquals(0, first.retcode);
        assertEquals(2, first.orderResultList.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("R" + (i + 1), first.orderResultList.get(i).mch_trx_id);
            assertEquals("SUCCESS", first.orderResultList.get(i).result);
            assertFalse(first.orderResultList.get(i).transaction_id.isEmpty());
        }
        // R2 repeats: its entry comes back FAIL while R3 passes and retcode stays 0, so a refusal
        // applies to one order only and results keep the request's order.
        ReportOrderModel.ReportOrderResult again = sdk().reportOrder(orders(NOW, "R2", "R3"));
        assertEquals(0, again.retcode);
        assertEquals("FAIL", again.orderResultList.get(0).result);
        assertEquals("SUCCESS", again.orderResultList.get(1).result);
    }

    @Test
    public void orderQueryFindsAReportedOrder() {
        String transactionId = sdk().reportOrder(orders(NOW, "Q1")).orderResultList.get(0).transaction_id;
        OrderQueryModel.OrderQueryResult byMchTrxId = sdk().orderQuery("Q1", "");
        assertEquals(1, byMchTrxId.order_exist);
        assertEquals(transactionId, byMchTrxId.orderQueryList.get(0).transaction_id);
        OrderQueryModel.OrderQueryResult byTransactionId = sdk().orderQuery("", transactionId);
        assertEquals(1, byTransactionId.order_exist);
        assertEquals("Q1", byTransactionId.orderQueryList.get(0).mch_trx_id);
        assertEquals(-103, sdk().orderQuery("Q-unknown", "").retcode);
    }

    @Test
    public void downloadBillsPagesThatDaysOrders() throws Exception {
        // Parsed here and formatted again by PlatformStub in this same JVM's default time zone, so
        // both agree on the day; noon keeps B4, one day later, on the next date.
        Date day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-03-15 12:00:00");
        sdk().reportOrder(orders(day.getTime() / 1000, "B1", "B2", "B3"));
        sdk().reportOrder(orders(day.getTime() / 1000 + 86400, "B4"));
        List<String> ids = new ArrayList<>();
        // Three orders in pages of two: page 0 gives B1 and B2, page 1 gives B3, and page 2 lies
        // past the end and must give an empty list with retcode 0.
        for (int page = 0; page < 3; page++) {
            BillListModel.BillResult bills = sdk().downloadBills(day, page, 2);
            assertEquals(0, bills.retcode);
            for (BillListModel.BillItem item : bills.billList) {
                ids.add(item.mch_trx_id);
            }
        }
        assertEquals(Arrays.asList("B1", "B2", "B3"), ids);
    }

    @Test
    public void downloadBlackListPagesTheWindow() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> listed = new ArrayList<>();
        for (int page = 0; page < 2; page++) {
            // Page size 2 over two pages: the window must hold exactly three entries, two on page
            // 0 and one on page 1.
            BlackListModel.BlackListResult black = sdk().downloadBlackList(page, 2,
                    time.parse("2026-12-01 08:00:00"), time.parse("2026-12-03 18:45:00"));
            assertEquals(0, black.retcode);
            for (BlackListModel.BlackItem item : black.blacklist) {
                listed.add(item.open_id + "," + item.exprie_time);
            }
        }
        assertEquals(Arrays.asList("open_100001,1798761600", "open_100002,1801440000", "open_100003,1803859200"), listed);
    }

    @Test
    public void downloadPubKeyGivesThePlatformKey() {
        PubKeyModel.PubKeyResult keys = sdk().downloadPubKey();
        assertEquals(0, keys.retcode);
        assertEquals(KEYS.getProperty("platform.public_key"), keys.pubKeys.get(0).pub_key);
    }

    @Test
    public void downloadMacRootKeyDecryptsTheMerchantsCopy() {
        // PlatformStub encrypts the key with the merchant's public key and the SDK decrypts it
        // with the private one, so the plain text must match the configured mac_root_key.
        assertEquals(KEYS.getProperty("mac_root_key"), sdk().downloadMacRootKey().macRootKeys.get(0).mac_key);
    }

    @Test
    public void debugTagReachesTheTestEndpoints() {
        // A static flag shared by all tests, hence the reset in finally; PlatformStub's path
        // pattern accepts the _t suffix the flag selects.
        Constant.DEBUG_TAG = 1;
        try {
            PubKeyModel.PubKeyResult keys = sdk().downloadPubKey();
            assertEquals(0, keys.retcode);
            assertTrue(keys.requestUrl.endsWith("/key/pub_key_query_t.cgi"));
        } finally {
            Constant.DEBUG_TAG = 0;
        }
    }

    @Test
    public void setHttpsTimeoutEndsASilentPeer() throws Exception {
        String platformPort = System.getProperty("https.proxyPort");
        // Backlog 1 on loopback and never accepted: the OS completes the connection but nothing
        // ever answers, so the SDK waits until its timeout expires.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            SDKContext.setHttpsTimeout(1500, 1500);
            long start = System.currentTimeMillis();
            assertEquals(NetUtils.RET_CODE_EXCEPTION, sdk().downloadPubKey().retcode);
            long elapsed = System.currentTimeMillis() - start;
            // At least about 1500 ms shows the new timeout was applied in full; under 5000 ms
            // shows the call did not wait on a longer one.
            assertTrue("waited " + elapsed + " ms", elapsed >= 1400 && elapsed < 5000);
        } finally {
            System.setProperty("https.proxyPort", platformPort);
        }
    }

    @Test
    public void errorRepliesAndUnsentOrders() {
        assertEquals(NetUtils.RET_CODE_RESPONCE_SIGN_ERROR, sdk(KEYS.getProperty("merchant.app_id"), "merchant.public_key").downloadPubKey().retcode);

        PubKeyModel.PubKeyResult unknown = sdk("unknown_app", "platform.public_key").downloadPubKey();
        // PlatformStub's error replies carry no sign, yet the test expects the server's retcode
        // and retmsg rather than a sign error.
        assertEquals(10001, unknown.retcode);
        assertEquals("app_id not registered", unknown.retmsg);

        ArrayList<OrderInfo> batch = orders(NOW, "E1", "E2");
        // One invalid order in the batch: the whole call is refused with -100 before sending, so
        // E1 never reaches the platform and its query gives -103.
        batch.get(1).open_id = "";
        ReportOrderModel.ReportOrderResult report = sdk().reportOrder(batch);
        assertEquals(-100, report.retcode);
        assertNull(report.requestParam);
        assertEquals(-103, sdk().orderQuery("E1", "").retcode);
    }
}
