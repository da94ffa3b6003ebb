package com.mirenor.opensdk;

import com.mirenor.hqutilslibrary.common.encryption.base64.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class RequestSigner {

    public String buildSignedUrl(String baseUrl,
                                 Map urlParams,
                                 String accessSecret) throws InvalidKeyException,
            NoSuchAlgorithmException, UnsupportedEncodingException, ParseException {
        StringBuffer parasBuffer = new StringBuffer();

        // Computed from the same map that forms the query, so both describe one parameter set.
        String sign = sign(baseUrl, urlParams, accessSecret);
        // The query string keeps the map's own order, with keys and values URL-encoded as the
        // signature takes them.
        for (Object str : urlParams.keySet()) {
            parasBuffer.append("&" + urlEncode(str.toString()) + "=" + urlEncode(urlParams.get(str).toString()));
        }

        parasBuffer.append("&sign=" + urlEncode(sign));

        // substring(1) drops the leading "&"; sign is always appended, so the buffer is never
        // empty. {a=1} yields base?a=1&sign=...
        return baseUrl + "?" + parasBuffer.toString().substring(1);
    }

    public String sign(String baseUrl, Map urlParams, String accessSecret) {
        String signBaseString = buildSignString(baseUrl, urlParams);
        // The secret is URL-encoded before it becomes the key, so "a b" keys the MAC as "a+b".
        accessSecret = urlEncode(accessSecret);
        // Both inputs are pure ASCII after URL-encoding, so the platform charset used by getBytes
        // does not change the bytes.
        return Base64.encode(hmacSha1(signBaseString.getBytes(), accessSecret.getBytes()));
    }

    private String buildSignString(String baseUrl, Map urlParams) {
        StringBuffer encodeOrderedParams = new StringBuffer(urlEncode(baseUrl) + "&");
        String[] keys = new String[urlParams.size()];
        // Keys must be Strings; any other key type fails when copied into the String array.
        keys = (String[]) urlParams.keySet().toArray(keys);

        // Natural String order is case-sensitive by code unit, so "B" sorts before "a".
        Arrays.sort(keys);
        StringBuffer orderParamaString = new StringBuffer();
        for (String k : keys) {
            orderParamaString.append(urlEncode(k) + "=");
            // Every value must be non-null, since toString is called on it.
            orderParamaString.append(urlEncode(urlParams.get(k).toString()) + "&");
        }
        String str = orderParamaString.toString();
        // Strips the trailing "&"; with an empty map str is empty and stays so.
        encodeOrderedParams.append(urlEncode(str.isEmpty() ? str : str.substring(0, str.length() - 1)));
        return encodeOrderedParams.toString();
    }

    private byte[] hmacSha1(byte[] value, byte[] keyBytes) {
        String HMAC_SHA1_ALGORITHM = "HmacSHA1";
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1_ALGORITHM);
        Mac mac = null;
        try {
            mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return mac.doFinal(value);
    }

    /**
     * Form encoding as URLEncoder defines it: a space becomes "+", and ".", "-", "*" and "_" stay
     * unencoded.
     */
    private String urlEncode(String value) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }
}
