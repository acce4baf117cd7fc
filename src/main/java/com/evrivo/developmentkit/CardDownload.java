/*
 * Fetches one online card from its server on a background AsyncTask, turns the answer into a
 * Vcard, stores it in ActiveCard and reports the outcome through ResultNotifier. start reports the
 * beginning on the calling thread. FetchTask then builds the GET URL and reads the answer,
 * storeCard maps it to a result code, and onPostExecute hands that code back on the main thread.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.net.URL;

/**
 * Downloads one online card: asks its server (host) for the card with the uuid, stores the answer
 * as an online card and reports the start and the end (with the result code) to the online
 * listeners. The answer is a JSON object: "status" 0 and the card under "card", or the error code
 * (1 bad uuid, 2 link expired, ...) alone.
 */
final class CardDownload {
    private final Context context;

    CardDownload(Context context) {
        this.context = context;
    }

    void start(String uuid, String host, int opType) {
        ResultNotifier.notifyStart(context);
        // AsyncTask parameters share one type, so opType travels as a string in the third place,
        // after uuid and host.
        new FetchTask().execute(uuid, host, String.valueOf(opType));
    }

    // Reads the server's answer into an online card and stores it; returns the result code
    int storeCard(String uuid, String host, String answer) {
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (Exception e) {
            // An answer that is not JSON at all gives 4.
            return 4;
        }
        // A missing status counts as 7, the same code as a card with missing fields. For example,
        // the answer {} gives 7.
        int status = json.optInt("status", 7);
        if (status != 0) {
            return status;
        }
        Vcard card = new Vcard(true);
        try {
            JSONObject fields = json.getJSONObject("card");
            card.setUuid(uuid);
            card.setOriginatingServer(host);
            // Only id, name, confName, siteCode, options and data are required: getString throws
            // for any of them that is missing, and the whole answer then gives 7. The remaining
            // fields fall back to null, 0 or an empty string.
            card.setId(fields.getString("id"));
            card.setName(fields.getString("name"));
            card.setConfName(fields.getString("confName"));
            card.setSiteCode(fields.getString("siteCode"));
            card.setOptions(fields.getString("options"));
            card.setData(fields.getString("data"));
            card.setEncodedData(2, fields.optString("encodedData", null));
            card.setIsTransferable(fields.optInt("transferable", 0));
            card.setVisitorInfo(fields.optString("visitorInfo", ""));
            card.setStatus(fields.optInt("status", 0));
        } catch (Exception e) {
            return 7;
        }
        // A card that ActiveCard refuses to add gives 5.
        if (!ActiveCard.getInstance(context).addCard(card)) {
            return 5;
        }
        // -1 is the success code that OnVcardOnlineEvent listeners expect.
        return -1;
    }

    /**
     * An inner class, so it reads context and storeCard through the enclosing CardDownload.
     */
    private class FetchTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String answer;
            try {
                URL url = new URL(params[1] + "/vcard?uuid=" + Uri.encode(params[0])
                        + "&opType=" + params[2]);
                // Both timeouts are 15000 ms. Any exception, including a malformed URL, ends as a
                // null answer.
                answer = ByteUtils.httpRequest(url, url.getProtocol(), "GET", "UTF-8",
                        15000, 15000);
            } catch (Exception e) {
                answer = null;
            }
            // No answer from the server
            if (answer == null) {
                return 11;
            }
            return storeCard(params[0], params[1], answer);
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Runs on the main thread with the code from doInBackground: 11, 4, 7, 5, a non-zero
            // server status, or -1.
            ResultNotifier.notifyResult(context, code);
        }
    }
}
