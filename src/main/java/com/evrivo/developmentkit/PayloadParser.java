/*
 * Static helpers. buildUrl and buildEnvelope put values into URL-encoded query strings, and
 * buildPayload serializes a request body as JSON. Each extract and read method parses the given
 * JSON text anew for one field. Every read swallows parse errors, so a caller can't tell a missing
 * field from text that can't be read.
 */
package com.evrivo.developmentkit;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the requests to the card servers and reads their answers. A request's values go in its
 * query; an answer is a JSON object: "key" (hex, the answer key under the request's public key),
 * "data" (Base64, encrypted), "iv" (hex) and "checksum" (hex), and its decrypted data is again a
 * JSON object ("status", "count", "flag", "deviceId"). A value that is missing or can't be read
 * gives null (strings) or its default (numbers).
 */
final class PayloadParser {

    static String buildUrl(String key, String userName) {
        // Both values are encoded with Uri.encode, so a space becomes %20. The result starts with
        // "?".
        return "?key=" + Uri.encode(key) + "&user=" + Uri.encode(userName);
    }

    static String buildPayload(List<String> uuids, int cardState, String sessionId, int opType,
                               boolean transfer) {
        // Null or empty uuids give null, the same result as a JSON failure.
        if (uuids == null || uuids.isEmpty()) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("uuids", new JSONArray(uuids));
            payload.put("state", cardState);
            // With a null sessionId the name is left out, because JSONObject.put with a null value
            // removes the name.
            payload.put("sessionId", sessionId);
            payload.put("opType", opType);
            payload.put("transfer", transfer);
            return payload.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static String buildEnvelope(String userId, String data, String checksum, String nonce) {
        // The nonce is sent under the iv parameter. Each value is encoded on its own, so a Base64
        // "+" or "/" in data becomes %2B or %2F.
        return "?user=" + Uri.encode(userId) + "&data=" + Uri.encode(data)
                + "&checksum=" + Uri.encode(checksum) + "&iv=" + Uri.encode(nonce);
    }

    static String extractData(String response) {
        return readString(response, "data");
    }

    static String extractIv(String response) {
        return readString(response, "iv");
    }

    static String extractChecksum(String response) {
        return readString(response, "checksum");
    }

    static String extractKeyHex(String response) {
        return readString(response, "key");
    }

    // 0 when the server accepted the request, else its error code; 4 when the answer is no JSON
    static int parseStatus(String plaintext) {
        // A status that is present but not a number also gives 4, through optInt's fallback.
        return readInt(plaintext, "status", 4);
    }

    static int readCount(String plaintext) {
        // -1 when the count is missing or can't be read.
        return readInt(plaintext, "count", -1);
    }

    static int readFlag(String plaintext) {
        // 0 when the flag is missing or can't be read.
        return readInt(plaintext, "flag", 0);
    }

    static String readDeviceId(String plaintext) {
        return readString(plaintext, "deviceId");
    }

    // The server's current time ("time"), in the form of the visitor dates
    static String extractTime(String response) {
        return readString(response, "time");
    }

    private static String readString(String json, String name) {
        try {
            JSONObject object = new JSONObject(json);
            // has() is checked first, so a missing name gives null instead of a JSONException. A
            // null text, or text that is not an object, throws in the constructor and also gives
            // null. A number is returned in its string form.
            return object.has(name) ? object.getString(name) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int readInt(String json, String name, int fallback) {
        try {
            // A null text throws in the constructor and gives the fallback.
            return new JSONObject(json).optInt(name, fallback);
        } catch (Exception e) {
            return fallback;
        }
    }
}
