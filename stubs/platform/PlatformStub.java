/*
 * Stand-in for the ride-payment platform, which can't be reached here: a small working replacement
 * for the tests and the example, not the real server. It listens as an HTTPS proxy would: it
 * accepts the JDK's "CONNECT host:443", then serves TLS itself with a certificate for the
 * platform's host (stubs/platform.p12), so the SDK reaches it through the JDK's own
 * https.proxyHost/https.proxyPort and javax.net.ssl.trustStore settings. Behind that it checks the
 * merchant's app id and request signature, keeps reported orders in memory, pages bills and the
 * blacklist (stubs/blacklist.txt), and signs its good replies with the platform's test key
 * (stubs/keys.properties).
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests pass from a per-connection tunnel thread, which answers the CONNECT line and then
 * copies bytes both ways, into the HttpsServer on a free loopback port. That server's handler
 * takes only POSTs to one of six cgi scripts, with or without a _t suffix, and decodes the form
 * body for answer. answer turns a wrong app_id into 10001 and a failed SHA1withRSA check into
 * 10002, parses biz_data, dispatches on the script name, and signs the finished reply over the
 * same sorted key=value text used to verify requests. A JSONException or ParseException becomes an
 * unsigned 10003 reply. The orders list is the only state that requests change: order_recv appends
 * to it and numbers transaction ids from its size, while the order and bill queries read it.
 */
public class PlatformStub {
    /** Password of stubs/platform.p12, the TLS key store that also serves as the client's trust store. */
    public static final String STORE_PASSWORD = "stubpass";

    private static final Pattern CGI = Pattern.compile("/cgi-bin/(.+?)(_t)?\\.cgi");
    private static final List<String> SCRIPTS = Arrays.asList("wlx_order/wlx_order_recv", "wlx_order/wlx_order_query",
            "wlx_order/wlx_bill_query", "black/black_query", "key/pub_key_query", "key/mac_key_query");
    private static final String[] ORDER_FIELDS = {"open_id", "mch_trx_id", "transaction_id", "order_time",
            "total_fee", "pay_fee", "status", "status_desc"};

    private final Properties keys = new Properties();
    private final List<String[]> blacklist = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final PrivateKey platformKey;
    private final PublicKey merchantKey;
    private final SSLContext tls;
    private HttpsServer https;

    public PlatformStub(File dir) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, "keys.properties"))) {
            keys.load(in);
        }
        for (String line : Files.readAllLines(new File(dir, "blacklist.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                blacklist.add(line.split(","));
            }
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        platformKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("platform.private_key"))));
        merchantKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.getProperty("merchant.public_key"))));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "platform.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    /** Starts the TLS server and the proxy in front of it on port (0: any free one); returns the proxy's port. */
    public int start(int port) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/cgi-bin/", this::handle);
        https.start();
        final ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return proxy.getLocalPort();
    }

    /** Answers CONNECT, then pipes the tunnel both ways to the TLS server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) {
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            OutputStream up = server.getOutputStream();
            new Thread(() -> {
                copy(in, up);
                try {
                    server.shutdownOutput();
                } catch (IOException ignored) {
                }
            }).start();
            copy(server.getInputStream(), c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher cgi = CGI.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !cgi.matches() || !SCRIPTS.contains(cgi.group(1))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), request);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(request.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            reply = answer(cgi.group(1), form);
        } catch (JSONException | ParseException e) {
            reply = error(10003, "biz_data err: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String script, Map<String, String> form) throws ParseException {
        if (!keys.getProperty("merchant.app_id").equals(form.get("app_id"))) {
            return error(10001, "app_id not registered");
        }
        if (!verify(form)) {
            return error(10002, "sign verify failed");
        }
        String bizData = form.get("biz_data");
        JSONObject biz = bizData == null || bizData.isEmpty() ? new JSONObject() : new JSONObject(bizData);
        JSONObject reply = new JSONObject().put("retcode", 0).put("retmsg", "ok");
        switch (script) {
            case "wlx_order/wlx_order_recv":
                receiveOrders(biz.getJSONArray("order_list"), reply);
                break;
            case "wlx_order/wlx_order_query":
                JSONObject order = find(biz.optString("mch_trx_id"), biz.optString("transaction_id"));
                reply.put("order_exist", order == null ? 0 : 1);
                if (order != null) {
                    for (String field : ORDER_FIELDS) {
                        reply.put(field, order.opt(field));
                    }
                }
                break;
            case "wlx_order/wlx_bill_query":
                SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
                List<JSONObject> bills = new ArrayList<>();
                for (JSONObject kept : orders) {
                    if (biz.getString("date").equals(day.format(new Date(kept.optLong("order_time") * 1000)))) {
                        bills.add(new JSONObject(kept, ORDER_FIELDS));
                    }
                }
                page(reply, "order_list", bills, biz);
                break;
            case "black/black_query":
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date begin = time.parse(biz.getString("begin_time"));
                Date end = time.parse(biz.getString("end_time"));
                List<JSONObject> listed = new ArrayList<>();
                for (String[] entry : blacklist) {
                    Date at = time.parse(entry[1]);
                    if (!at.before(begin) && !at.after(end)) {
                        listed.add(new JSONObject().put("open_id", entry[0]).put("time", Long.parseLong(entry[2])));
                    }
                }
                page(reply, "black_list", listed, biz);
                break;
            case "key/pub_key_query":
                JSONObject pubKey = new JSONObject().put("key_id", 1).put("pubkey", keys.getProperty("platform.public_key"));
                reply.put("cache", 1).put("num", 1).put("pubkey_list", new JSONArray().put(pubKey).toString());
                break;
            default: // key/mac_key_query
                JSONObject macKey = new JSONObject().put("key_id", keys.getProperty("mac_root_key.key_id"))
                        .put("mac_key", encryptForMerchant(keys.getProperty("mac_root_key")));
                reply.put("num", 1).put("mac_key_list", new JSONArray().put(macKey).toString());
        }
        reply.put("sign", sign(reply));
        return reply;
    }

    /** Keeps each new order with a new transaction_id; a mch_trx_id already kept is refused for that order alone. */
    private void receiveOrders(JSONArray list, JSONObject reply) {
        JSONArray results = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject order = list.getJSONObject(i);
            JSONObject result = new JSONObject().put("mch_trx_id", order.optString("mch_trx_id"));
            if (find(order.optString("mch_trx_id"), null) != null) {
                result.put("result", "FAIL").put("status", "-1").put("status_desc", "refused")
                        .put("message", "mch_trx_id already reported").put("transaction_id", "");
            } else {
                String transactionId = String.format("wlx%010d", orders.size() + 1);
                orders.add(order.put("transaction_id", transactionId).put("status", "0").put("status_desc", "received"));
                result.put("result", "SUCCESS").put("status", "0").put("status_desc", "received")
                        .put("message", "ok").put("transaction_id", transactionId);
            }
            results.put(result);
        }
        reply.put("result_list", results.toString());
    }

    private JSONObject find(String mchTrxId, String transactionId) {
        for (JSONObject order : orders) {
            if ((mchTrxId != null && !mchTrxId.isEmpty() && mchTrxId.equals(order.optString("mch_trx_id")))
                    || (transactionId != null && !transactionId.isEmpty() && transactionId.equals(order.optString("transaction_id")))) {
                return order;
            }
        }
        return null;
    }

    /** Puts page page_index (from 0) of page_size items as JSON text, and their count as num. */
    private static void page(JSONObject reply, String name, List<JSONObject> items, JSONObject biz) {
        int size = biz.getInt("page_size");
        int from = Math.min(items.size(), biz.getInt("page_index") * size);
        List<JSONObject> page = items.subList(from, Math.min(items.size(), from + size));
        reply.put("num", page.size()).put(name, new JSONArray(page).toString());
    }

    private static JSONObject error(int retcode, String retmsg) {
        return new JSONObject().put("retcode", retcode).put("retmsg", retmsg);
    }

    /** The signing rule: every field but sign whose value is not empty, sorted by key, as key=value joined with &amp;. */
    private static byte[] signText(Map<String, ?> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> field : new TreeMap<>(fields).entrySet()) {
            String value = String.valueOf(field.getValue());
            if (!"sign".equals(field.getKey()) && !value.isEmpty()) {
                text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(value);
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private boolean verify(Map<String, String> form) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(merchantKey);
            signature.update(signText(form));
            return signature.verify(Base64.getDecoder().decode(form.get("sign")));
        } catch (Exception e) {
            return false;
        }
    }

    private String sign(JSONObject reply) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(platformKey);
            signature.update(signText(reply.toMap()));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String encryptForMerchant(String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, merchantKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in on the port given (8443 if none), with its files in ./stubs. */
    public static void main(String[] args) throws Exception {
        int port = new PlatformStub(new File("stubs")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Platform stand-in: HTTPS proxy on 127.0.0.1:" + port);
    }
}
