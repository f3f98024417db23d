// Part of the stand-in for the Milatro server (stubs/server, see README): not the real server.
package com.milatro.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HS256 access tokens: header {"alg":"HS256","typ":"JWT","cty":"milatro-api;v=1"}, payload with
 * "iss" (the API key id whose secret signs it), "userId" and "exp" (seconds).
 */
public final class Jwt {
    /** The AUTHEN result code of a token check, and the payload when it is 0. */
    public static final class Result {
        public final int code;
        public final JSONObject payload;

        Result(int code, JSONObject payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    private static byte[] hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A token signed with the secret of keySid. */
    public static String sign(JSONObject header, JSONObject payload, String secret) {
        String unsigned = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + encode(hmac(secret, unsigned));
    }

    /** An HS256 token for userId from the key keySid, valid for ttlSeconds (negative: expired). */
    public static String token(String keySid, String secret, String userId, long ttlSeconds) {
        try {
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT").put("cty", "milatro-api;v=1");
            JSONObject payload = new JSONObject().put("jti", keySid + "-" + System.nanoTime()).put("iss", keySid)
                    .put("exp", System.currentTimeMillis() / 1000 + ttlSeconds).put("userId", userId);
            return sign(header, payload, secret);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks a token against the API keys (key id to secret): 1 missing, 2 not decodable, 3 not
     * three parts, 4 not HS256, 5 unknown key, 10 bad signature, 6 expired, 7 no userId, else 0.
     */
    public static Result check(String token, java.util.Map<String, String> apiKeys) {
        if (token == null || token.isEmpty()) {
            return new Result(1, null);
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return new Result(3, null);
        }
        JSONObject header;
        JSONObject payload;
        try {
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return new Result(2, null);
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return new Result(4, null);
        }
        String secret = apiKeys.get(payload.optString("iss"));
        if (secret == null) {
            return new Result(5, null);
        }
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return new Result(2, null);
        }
        if (!MessageDigest.isEqual(signature, hmac(secret, parts[0] + "." + parts[1]))) {
            return new Result(10, null);
        }
        if (!payload.has("exp") || payload.optLong("exp") <= System.currentTimeMillis() / 1000) {
            return new Result(6, null);
        }
        if (payload.optString("userId").isEmpty()) {
            return new Result(7, null);
        }
        return new Result(0, payload);
    }
}
