/*
 * Makes and checks the request and reply signatures: signSource builds the text that is signed,
 * paramSign signs it with a PKCS#8 private key and returns the text beside the Base64 signature,
 * and checkSignByString rebuilds the text from a JSON reply and verifies it with an X.509 public
 * key. Both directions go through signSource, so any change there changes every signature the SDK
 * makes or accepts.
 */
package com.tencent.wlxsdk.logic.utils;

import com.tencent.wlxsdk.logic.constant.Constant;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 参数签名(sha1withrsa)。The signed text is every entry whose key is not ignored, is not sign and
 * whose value is not empty, sorted by key and joined as key=value with &amp;.
 */
public class SignUtil {

    private static final String SIGN_ALGORITHM = "SHA1withRSA";

    /**
     * Returns wlx_reqSignSrcParam (the signed text) and wlx_reqSign (the Base64 signature). A key
     * that can't be read or a signing failure leaves wlx_reqSign out.
     */
    public static HashMap<String, String> paramSign(HashMap<String, String> params, byte[] priKey, ArrayList<String> ignore) {
        HashMap<String, String> result = new HashMap<>();
        // Built outside the try so the signed text is returned even when signing fails; a missing
        // wlx_reqSign is then the only trace of the failure, since the exception is only logged.
        String src = signSource(params, ignore);
        result.put("wlx_reqSignSrcParam", src);
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(priKey)));
            signature.update(src.getBytes(StandardCharsets.UTF_8));
            result.put("wlx_reqSign", Base64.toBase64String(signature.sign()));
        } catch (Exception e) {
            Constant.LogDebug("param sign err: " + e + "\n");
        }
        return result;
    }

    /**
     * Verifies sign over the reply's own fields (each value's string form), sign left out.
     * False on any failure, an empty sign included.
     */
    public static boolean checkSignByString(JSONObject reply, String sign, byte[] pubKey) {
        if (reply == null || Utils.isEmpty(sign)) {
            return false;
        }
        HashMap<String, String> params = new HashMap<>();
        for (String key : reply.keySet()) {
            // String.valueOf turns numbers into their digits and nested objects or arrays into
            // their JSON text, so {"retcode":0,"retmsg":"ok","sign":"x"} is checked as
            // retcode=0&retmsg=ok.
            params.put(key, String.valueOf(reply.get(key)));
        }
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey)));
            signature.update(signSource(params, null).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static String signSource(Map<String, String> params, ArrayList<String> ignore) {
        // TreeMap orders keys by String.compareTo, so uppercase letters sort before lowercase ones
        // and app_id comes before biz_data.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // Example: {b=2, a=1, sign=x, c=} gives a=1&b=2; keys and values are joined as they
            // are, without any escaping.
            if ("sign".equals(key) || (ignore != null && ignore.contains(key)) || Utils.isEmpty(entry.getValue())) {
                continue;
            }
            sorted.put(key, entry.getValue());
        }
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (src.length() > 0) {
                src.append('&');
            }
            src.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return src.toString();
    }
}
