/*
 * Sends a user's transferable cards to each server they came from, one server at a time, using a
 * two-request exchange per server. startTransfer groups card UUIDs by originating server and walks
 * the server list from its last index down to zero. For each server, prepareServerCards picks its
 * UUIDs, and startHandshake makes fresh keys and sends a status request that carries the public
 * key. processResponse, called from the background task, derives a session key from the first
 * reply, verifies it and sends an encrypted payload; the second reply is verified, the UUIDs are
 * marked transferred and nextServer moves on. The phase field decides which reply is expected,
 * while sessionKey, uuids and selectedServer are shared across these steps.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * All transfer state lives in instance fields that each server pass and each new startTransfer
 * call overwrite.
 */
class CardTransfer {

    /**
     * Built once at class initialization in field order: head, separator, tail. A status URL is
     * urlHead + server + urlSeparator + path, and a transfer URL is urlHead + server + urlTail +
     * path.
     */
    private static final String urlHead = buildUrlHead();
    private static final String urlSeparator = buildUrlSeparator();
    private static final String urlTail = buildUrlTail();
    private ActiveCard store;
    private Context context;
    private ArcBlue session;
    /**
     * Each inner list is [uuid, originatingServer] as built by collectTransferableCards; a null
     * server means the card is sent with every server's pass.
     */
    private List<List<String>> entries;
    /**
     * servers holds the distinct non-null originating servers, indexed by serverIndex; uuids holds
     * the UUIDs chosen for the server being handled now.
     */
    private List<String> servers, uuids;
    private String selectedServer;
    /**
     * Filled in place by deriveSessionKey and used both to encrypt the outgoing payload and to
     * decrypt each reply for the current server.
     */
    private byte[] sessionKey = new byte[16];
    private CryptoKeys keys;
    /**
     * requestType is 1 for a status request and 2 for a transfer; retryCount counts consecutive
     * failed transfer fetches; serverIndex counts down toward -1; phase picks the reply
     * processResponse expects (1 status, 3 transfer), and any other value (99 at first, 2 or 4
     * once a reply is taken) makes replies be ignored.
     */
    private int retryCount = 0, requestType = 0, serverIndex = 0, phase = 99;
    /**
     * The path of the latest transfer request, kept so the handler runnable can resend it
     * unchanged.
     */
    private String lastRequest;
    /**
     * When false, the payload carries state -1 and an empty session id, and no commit follows a
     * successful transfer.
     */
    private boolean sendEnabled = true;
    /**
     * Created with no Looper argument, so it binds to the constructing thread and delayed retries
     * run there.
     */
    Handler handler = new Handler();

    // Retries the last transfer request
    Runnable runnable = new Runnable() {
        // Only transfer requests are resent; a failed status request is never retried through this
        // runnable.
        @Override
        public void run() {
            if (requestType == 2)
                requestTransfer(lastRequest);
        }
    };

    CardTransfer(ArcBlue session, Context context) {
        // set context and session
        this.context = context;
        this.session = session;
        // store may be null here; processResponse fetches it again from the session if so.
        store = session.getActiveCard();
    }

    private void startHandshake()
    {
        // New keys for each server, so the public key sent in the status request matches the one
        // deriveSessionKey later decrypts with.
        keys = new CryptoKeys();
        // Stage 1 queues the asynchronous status request, whose reply is handled in phase 1.
        advanceState(1, 0);
        phase = 1;
    }

    /**
     * Selects the cards for the server at serverIndex, then begins that server's handshake.
     */
    private void prepareServerCards()
    {
        uuids = new ArrayList<>();

        for (int f = 0; f < entries.size(); f++) {
            // equals is called on the server, which is never null because distinctServers drops
            // null, and entries with a null server match every server. Example: entries [u1,A],
            // [u2,B], [u3,null] with B selected give uuids [u2,u3].
            if (servers.get(serverIndex).equals(entries.get(f).get(1)) || entries.get(f).get(1) == null) {
                uuids.add(entries.get(f).get(0));
            }
        }

        selectedServer = servers.get(serverIndex);
        startHandshake();
    }

    /**
     * Runs one GET on a background thread and hands the body to processResponse on that same
     * thread, so reply handling and the next request both start from the background.
     */
    private class FetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... uri) {

            // Stays empty if the task is cancelled or has no URL; an empty string is non-null and
            // so is still passed to processResponse.
            String responseString = "";

            // if server string exists
            if (!isCancelled() && uri != null && uri.length > 0) {
                String urlString = uri[0];

                // set request type from task
                requestType = Integer.valueOf(uri[1]);

                try {
                    URL url = new URL(urlString);
                    responseString = fetchUrl(url);

                } catch (Exception e) {
                    // Errors while building the URL or opening the connection end here with an
                    // empty, non-null string, while fetchUrl itself returns null for a non-200
                    // status or a failed read.
                    responseString = "";
                }
            }

            // Only a null body counts as failure; any non-null body, even an empty one, resets the
            // retry count and is processed.
            if (responseString != null) {
                retryCount = 0;
                // handle the response
                processResponse(responseString);
            }
            else {
                // Transfer failures are retried: retryCount values 1 to 4 schedule a resend after
                // 3 seconds, and the fifth consecutive failure gives up on this server. Example:
                // four failures post four retries, and the fifth reports code 11 and calls
                // nextServer.
                if (requestType == 2) {
                    retryCount++;

                    // retry if max is not reached
                    if (retryCount < 5) {
                        handler.postDelayed(runnable, 3000);
                        return null;
                    }

                    // reset retry count
                    retryCount = 0;
                    requestType = 0;

                    // return error message
                    ResultNotifier.notifyResult(context, 11);

                    // check next server
                    nextServer();
                    return null;
                }

                // A failed status request is reported and the next server starts at once.
                ResultNotifier.notifyResult(context, 11);

                // check next server
                nextServer();
            }
            return responseString;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(null);
        }

        @Override
        protected void onCancelled() {
        }

        /*
        * Opens a GET connection to the URL and returns the response body,
        * or null if the request fails.
        */
        private String fetchUrl(URL url) throws IOException {
            String output = null;
            InputStream is = null;
            HttpURLConnection urlConnection = null;

            // If API version is 23 or under, pin certificate
            if (url.getProtocol().toLowerCase().equals("https")) {
                if (Build.VERSION.SDK_INT <= 23)
                    pinCertificate();
                // pinCertificate runs before openConnection because the default socket factory
                // applies to connections created after it is set.
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else
                urlConnection = (HttpURLConnection) url.openConnection();

            try {
                // Timeout for reading InputStream set to 15 seconds.
                urlConnection.setReadTimeout(60000 / 4);
                // Timeout for connection.connect() set to 15 seconds.
                urlConnection.setConnectTimeout(60000 / 4);
                // Set HTTP method to GET.
                urlConnection.setRequestMethod("GET");
                // Open communications link (network traffic occurs here).
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // Retrieve the response body as an InputStream.
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 yields null, which doInBackground treats as failure;
                // the finally block still closes the connection.
                if (responseCode != HttpsURLConnection.HTTP_OK)
                    return null;

                is = urlConnection.getInputStream();

                if (is != null) {
                    // Reads at most 100000 characters, so a longer body is cut at that length.
                    output = readStream(is, 100000);
                    Log.i("DebugTest", "");
                }

            } catch (Exception e) {
                // Exceptions after the connection opens are swallowed here, leaving output null so
                // the caller sees a failure.
                e.printStackTrace();
            } finally {
                if (is != null)
                    is.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return output;
        }

        /**
         * Builds a TLS context whose trust manager first runs the platform's default checks and
         * then requires the leaf certificate's public key to equal one fixed key, and installs it
         * as the default for HttpsURLConnection.
         */
        private void pinCertificate() {
            // Create a trust manager that will match certificates
            TrustManager[] trustManagers = null;

            trustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] cert,String authType) throws CertificateException { }
                @Override
                public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                    try {
                        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        // A null KeyStore loads the system's default trusted roots, so the chain
                        // must pass normal validation before the key is compared.
                        tmf.init((KeyStore)null);
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            ((X509TrustManager) trustManager).checkServerTrusted(certificates, authType);
                        }
                    } catch (Exception e) {
                        throw new CertificateException(e);
                    }

                    // Only the first certificate, the server's own, is compared.
                    final RSAPublicKey publicKey = (RSAPublicKey)certificates[0].getPublicKey();
                    final String expectedPublicKey = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c04bd0940c1074b1e415e36552dd94db637562bbc292fa3e1cce4ba4f182f2112ca94e02db8e4406b60bf2ffb61fc7b23563d1a03723daa2478fc378d3483db59f7f61242e7a2677c48bc4c34e3de211eeccfe82a37cbd69e3375c81b74aeb391bdb2e836a551ba8d1558a3184ee738ef41344c2196f0e56e54c6708aa9e7235896105a66dafb15b3fa79ccaeda41a19675c3ef1592d8698ed395718c8037e411e6eeb75986cf1d556f2d71dde98e21a7d919a508bce96a77c018fb7000a75f6e3ca58284fdcc2ced1c6bab141dfcc9252d3534de2b125b29fee903592be8c6660a73321f6cf8c0866fe49fdf6253e313c4a781f29fedba7e21117bcb5af7c550203010001";
                    // The encoded key becomes an unsigned hex string and is compared
                    // case-insensitively; signum 1 keeps a set top bit from producing a minus
                    // sign.
                    if (!expectedPublicKey.equalsIgnoreCase(new BigInteger(1 /* positive */, publicKey.getEncoded()).toString(16))) {
                        throw new CertificateException("Exception: Certificate not recognized");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] x509Certificates = new X509Certificate[0];
                    return x509Certificates;
                }
            } };

            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new SecureRandom());
                // This changes the default for every HttpsURLConnection created later in the
                // process, not only for this task.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                // If setup fails, the previous default factory stays in place.
                e.printStackTrace();
            }
        }

        /**
         * Fills a buffer of maxReadSize chars with repeated reads until the stream ends or the
         * buffer is full. Each pass adds the previous read's count before reading again, so the
         * final -1 is never added. Example: reads of 300 and then -1 leave totalRead at 300 and
         * return a 300-character string.
         */
        private String readStream(InputStream stream, int maxReadSize) throws IOException {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxReadSize];
            int readSize = 0;
            int totalRead = 0;
            while (totalRead < maxReadSize && readSize != -1) {
                totalRead += readSize;
                readSize = reader.read(rawBuffer, totalRead, maxReadSize - totalRead);
            }

            String contentAsString = null;
            if (totalRead != -1) {
                // Converting partially-filled buffers to strings.
                int fillPoint = Math.min(totalRead, maxReadSize);
                contentAsString = new String(rawBuffer, 0, fillPoint);
            }
            return contentAsString;
        }

    }

    /**
     * Builds the status URL for selectedServer and starts it with request type 1.
     */
    private void requestStatus(String uriPath) {

        // Start the status request
        FetchTask task = new FetchTask();
        String request = urlHead + selectedServer + urlSeparator + uriPath;
        task.execute(request, "1");
    }


    /**
     * The path is saved before sending so that a failed fetch can be resent by the handler
     * runnable.
     */
    private void requestTransfer(String uriPath) {

        // Start the transfer request
        lastRequest = uriPath;
        FetchTask task = new FetchTask();
        String request = urlHead + selectedServer + urlTail  + uriPath;
        task.execute(request, "2");
    }

    /**
     * Called once serverIndex drops below zero, so a finished run keeps no server or entry lists.
     */
    private void resetLists()
    {
        servers = null;
        entries = null;
    }

    /**
     * Pairs the stored user name with this pass's public key, Base64 encoded, which
     * deriveSessionKey relies on when it decrypts the reply's key.
     */
    private String buildRequestPath() {
        // Build request path
        String userName = AppSettings.getUserNameValue(context);
        String pubKey = ByteUtils.encodeBase64(keys.getPublicKey(), false);
        return PayloadParser.buildUrl(pubKey, userName);
    }

    /**
     * Returns null when PayloadParser yields no payload, and advanceState then skips the transfer.
     */
    private String buildEncryptedPayload() {
        // Build the plain payload as a string.
        String plaintext = "";
        // With sendEnabled, the payload carries the state from checkCardState and the store's
        // session id; otherwise it carries state -1 and an empty id.
        if (sendEnabled)
            plaintext = PayloadParser.buildPayload(uuids, checkCardState(), store.getSessionId(), 0, true);
            // Send blank data
        else
            plaintext = PayloadParser.buildPayload(uuids, -1, "", 0, true);

        if (plaintext == null)
            return null;

        // Get checksum
        String checksum = ByteUtils.encodeBase64(CryptoUtils.digest(plaintext.getBytes()), false);

        // Encrypt and get IV string
        String nonce = ByteUtils.randomString(16);
        // sessionKey is filled by deriveSessionKey during phase 1, before stage 2 is ever reached.
        byte[] ciphertext = CryptoUtils.encrypt(sessionKey, plaintext.getBytes(),
                ByteUtils.hexToBytes(nonce), "/ISO10126Padding");

        // Return encoded payload
        String data = Base64.encodeToString(ciphertext, Base64.DEFAULT);
        // The envelope pairs the user name with the encrypted data, the checksum and the nonce.
        String user_id = AppSettings.getUserNameValue(context);
        return PayloadParser.buildEnvelope(user_id, data, checksum, nonce);
    }

    /**
     * Keeps cards that have a UUID, are transferable, are neither CSN nor CSNplus and are not
     * TYPE_DEFAULT, returning one [uuid, server] pair per kept card in input order.
     */
    private List<List<String>> collectTransferableCards(List<Vcard> cards) {
        List<List<String>> entries = new ArrayList<List<String>>();
        List<String> subEntries = new ArrayList<String>();

        // One scratch Vcard is reused for every card; only its transferable flag, UUID and server
        // are copied in.
        Vcard card = new Vcard(true);

        for (Vcard out : cards) {
            // Store properties to stack vcard
            card.setIsTransferable(out.getIsTransferable());
            card.setUuid(out.getUUID());
            card.setOriginatingServer(out.getOriginatingServer());

            // Return only valid vcards
            if (card.getUUID() != null && card.isTransferable() && !out.isCSN() && !out.isCSNplus() && out.getType() != Vcard.TYPE_DEFAULT ) {
                subEntries.add(card.getUUID());
                subEntries.add(card.getOriginatingServer());
                // A copy is stored because subEntries is cleared and reused for the next card.
                entries.add(new ArrayList<String>(subEntries));
                subEntries.clear();
            }
        }

        return entries;
    }

    /**
     * True as soon as any card's configuration name equals Vcard.defaultConfName; an empty list
     * gives false.
     */
    private boolean containsConfName(List<Vcard> cards) {
        for (Vcard card : cards) {
            if (card.getConfName().equals(Vcard.defaultConfName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports code 17 when no card names a server or no card passes collectTransferableCards;
     * otherwise the first server's handshake is queued before the start notice is sent.
     */
    void startTransfer(List<Vcard> cards) {

        // Compile server list
        servers = distinctServers(cards);
        if (servers == null || servers.size() <= 0) {
            ResultNotifier.notifyResult(context, 17);
            return;
        }

        // Transfer the last server first
        serverIndex = servers.size() - 1;

        // Build list of uuids by server
        entries = collectTransferableCards(cards);

        // Abort if no card is transferable
        if (entries == null || entries.size() < 1) {
            ResultNotifier.notifyResult(context, 17);
            return;
        }

        // Enable sending the card state if a card has the marker configuration name
        sendEnabled = containsConfName(cards);

        // Start handshake
        prepareServerCards();

        // Progress
        ResultNotifier.notifyStart(context);
    }

    // Builds the string from indices into the character table
    private static String buildUrlHead() {
        int encArr[] = new int[100];
        char[] map = ByteUtils.getCharTable();

        // Build string
        encArr[0] = ByteUtils.randomIndex(60) * 8 + 1;
        encArr[1] = ByteUtils.randomIndex(24) * 11 + 1;
        encArr[2] = ByteUtils.randomIndex(24) * 11 + 1;
        encArr[3] = ByteUtils.randomIndex(14) * 10 + 1;
        encArr[4] = ByteUtils.randomIndex(102) * 11;
        encArr[5] = ByteUtils.randomIndex(20) * 17 + 3;
        encArr[6] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[7] = ByteUtils.randomIndex(31) * 18 + 4;

        StringBuilder sb = new StringBuilder(100);
        // The loop bound must equal the number of filled slots: any unset slot holds 0 and would
        // append map[0].
        for (int g = 0; g < 8; g++) sb.append(map[encArr[g]]);
        return sb.toString();
    }

    // Builds the string from indices into the character table
    private static String buildUrlTail() {
        int encArr[] = new int[100];
        char[] map = ByteUtils.getCharTable();

        encArr[0] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[1] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[2] = ByteUtils.randomIndex(14) * 10 + 1;
        encArr[3] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[4] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[5] = ByteUtils.randomIndex(42) * 4 + 2;
        encArr[6] = ByteUtils.randomIndex(30) * 1 - 1;
        encArr[7] = ByteUtils.randomIndex(60) * 2 + 2;
        encArr[8] = ByteUtils.randomIndex(26) * 4 + 3;
        encArr[9] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[10] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[11] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[12] = ByteUtils.randomIndex(102) * 11;
        encArr[13] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[14] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[15] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[16] = ByteUtils.randomIndex(45) * 5 + 1;
        encArr[17] = ByteUtils.randomIndex(36) * 1 - 2;
        encArr[18] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[19] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[20] = ByteUtils.randomIndex(100) * 7 + 1;
        encArr[21] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[22] = ByteUtils.randomIndex(26) * 4 + 3;
        encArr[23] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[24] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[25] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[26] = ByteUtils.randomIndex(102) * 11;
        encArr[27] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[28] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[29] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[30] = ByteUtils.randomIndex(36) * 1 - 2;
        encArr[31] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[32] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[33] = ByteUtils.randomIndex(100) * 7 + 1;
        encArr[34] = ByteUtils.randomIndex(102) * 11;
        encArr[35] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[36] = ByteUtils.randomIndex(30) * 14 + 1;
        encArr[37] = ByteUtils.randomIndex(24) * 11 + 1;
        encArr[38] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[39] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[40] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[41] = ByteUtils.randomIndex(102) * 11;
        encArr[42] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[43] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[44] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[45] = ByteUtils.randomIndex(54) * 18 + 2;

        StringBuilder sb = new StringBuilder(100);
        // The bound 46 matches the last filled slot, index 45.
        for (int v = 0; v < 46; v++) sb.append(map[encArr[v]]);
        return sb.toString();
    }

    // Builds the string from indices into the character table
    private static String buildUrlSeparator() {
        int encArr[] = new int[100];
        char[] map = ByteUtils.getCharTable();

        encArr[0] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[1] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[2] = ByteUtils.randomIndex(14) * 10 + 1;
        encArr[3] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[4] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[5] = ByteUtils.randomIndex(42) * 4 + 2;
        encArr[6] = ByteUtils.randomIndex(30) * 1 - 1;
        encArr[7] = ByteUtils.randomIndex(60) * 2 + 2;
        encArr[8] = ByteUtils.randomIndex(26) * 4 + 3;
        encArr[9] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[10] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[11] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[12] = ByteUtils.randomIndex(102) * 11;
        encArr[13] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[14] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[15] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[16] = ByteUtils.randomIndex(45) * 5 + 1;
        encArr[17] = ByteUtils.randomIndex(36) * 1 - 2;
        encArr[18] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[19] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[20] = ByteUtils.randomIndex(100) * 7 + 1;
        encArr[21] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[22] = ByteUtils.randomIndex(26) * 4 + 3;
        encArr[23] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[24] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[25] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[26] = ByteUtils.randomIndex(102) * 11;
        encArr[27] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[28] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[29] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[30] = ByteUtils.randomIndex(45) * 5 + 1;
        encArr[31] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[32] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[33] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[34] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[35] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[36] = ByteUtils.randomIndex(100) * 7;
        encArr[37] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[38] = ByteUtils.randomIndex(24) * 11 + 1;
        encArr[39] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[40] = ByteUtils.randomIndex(42) * 10;
        encArr[41] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[42] = ByteUtils.randomIndex(31) * 18 + 4;
        encArr[43] = ByteUtils.randomIndex(30) * 14 + 1;
        encArr[44] = ByteUtils.randomIndex(87) * 12 - 1;
        encArr[45] = ByteUtils.randomIndex(140) * 7 + 2;
        encArr[46] = ByteUtils.randomIndex(109) * 11 - 1;
        encArr[47] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[48] = ByteUtils.randomIndex(26) * 8 - 1;
        encArr[49] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[50] = ByteUtils.randomIndex(100) * 7;
        encArr[51] = ByteUtils.randomIndex(99) * 6 + 2;
        encArr[52] = ByteUtils.randomIndex(24) * 11 + 1;
        encArr[53] = ByteUtils.randomIndex(94) * 8 + 2;
        encArr[54] = ByteUtils.randomIndex(42) * 10;
        encArr[55] = ByteUtils.randomIndex(72) * 10 - 1;
        encArr[56] = ByteUtils.randomIndex(54) * 18 + 2;

        StringBuilder sb = new StringBuilder(100);
        // The bound 57 matches the last filled slot, index 56.
        for (int o = 0; o < 57; o++) sb.append(map[encArr[o]]);
        return sb.toString();
    }

    /**
     * The result is empty when every card has a null server, which startTransfer reports as code
     * 17.
     */
    private List<String> distinctServers(List<Vcard> cards)
    {
        // Compile list without any repeats
        HashSet<String> hs = new HashSet<String>();
        for (Vcard card : cards) {
            hs.add(card.getOriginatingServer());
        }
        // No pass for a null server: its cards go along with every server.
        hs.remove(null);
        return new ArrayList<>(hs);
    }

    /**
     * Uses the current sessionKey, so deriveSessionKey must have run for this server first; the
     * payload is Base64 and the IV is hex.
     */
    private byte[] decryptResponse(String responseString) {
        // Strip and decode payload and IV
        String payload = PayloadParser.extractData(responseString);
        // The session key goes in as the first argument and the response's iv as the third.
        String iv = PayloadParser.extractIv(responseString);
        byte[] ciphertext = Base64.decode(payload, Base64.DEFAULT);

        // Decrypt
        return CryptoUtils.decrypt(sessionKey, ciphertext, ByteUtils.hexToBytes(iv), "/ISO10126Padding");
    }

    /**
     * Reads the active card through store: -1 if that card is not transferable, otherwise 1 when
     * the store is enabled and 0 when it is not.
     */
    private int checkCardState()
    {
        // Card is not transferable
        if (!store.getCard().isTransferable()) {
            return -1;
        }
        else if (store.isEnabled())
            return 1;
        else
            return 0;
    }

    /**
     * A reply dropped by the first check starts no retry and no next server, so the run stops at
     * that point.
     */
    private void processResponse(String responseString) {

        // Abort if the session is busy or pending, or the device state check fails
        if (session != null && (session.isBusy() || session.hasPending() || DeviceStateChecker.isCompromised()))
            return;

        // If store is null, populate it
        if (store == null)
            store = session.getActiveCard();

        // Only phases 1 and 3 are handled; a reply that arrives in any other phase falls through
        // and is ignored.
        switch (phase) {
            // Status reply: the phase moves to 2 at once, so a later reply arriving before the
            // phase changes again is ignored.
            case 1:

                // Advance to next phase
                phase = 2;

                // Derive the session key
                deriveSessionKey(responseString);

                // Decrypt data
                byte[] plaintext = decryptResponse(responseString);

                // Verify data integrity
                byte[] digest = CryptoUtils.digest(plaintext);
                // The reply's checksum is hex, unlike the Base64 checksum this class sends; a
                // digest mismatch reports code 10.
                byte[] checksumBytes = ByteUtils.hexToBytes(PayloadParser.extractChecksum(responseString));
                // On mismatch the phase becomes 3 and nextServer runs; if a server remains, its
                // handshake sets the phase back to 1.
                if (!Arrays.equals(digest, checksumBytes)) {
                    // Advance to status phase
                    phase = 3;

                    // Check next server
                    nextServer();


                    // Notify user of error
                    ResultNotifier.notifyResult(context, 10);
                    break;
                }

                // Convert to string
                String plaintextString = "";
                try {

                    plaintextString = new String(plaintext, "US-ASCII");
                    Log.i("DebugTransfer", plaintextString + "");

                } catch (UnsupportedEncodingException uee) {
                }

                // Error handle
                int result = PayloadParser.parseStatus(plaintextString);
                // parseStatus returns 0 for success; any other value goes to the user as the
                // result code.
                if (result != 0) {

                    // Check next server
                    nextServer();

                    // Notify user of error
                    ResultNotifier.notifyResult(context, result);
                    break;
                }

                // Advance to next phase
                advanceState(2, 0);

                // Advance to status phase
                phase = 3;
                break;
            // Transfer reply, decrypted with the same sessionKey as the status reply. On success
            // every UUID in uuids is marked transferred, and the store commits only when the
            // active card is transferable and sendEnabled holds.
            case 3:

                phase = 4;

                // Decrypt data
                byte[] plaintext2 = decryptResponse(responseString);

                // Verify data integrity
                byte[] digest2 = CryptoUtils.digest(plaintext2);
                byte[] checksumBytes2 = ByteUtils.hexToBytes(PayloadParser.extractChecksum(responseString));
                // A mismatch reports code 10 and moves on without marking any card.
                if (!Arrays.equals(digest2, checksumBytes2)) {

                    // Check next server
                    nextServer();

                    // Notify user of error
                    ResultNotifier.notifyResult(context, 10);
                    break;
                }

                // Convert to string
                String plaintextString2 = "";
                try {

                    plaintextString2 = new String(plaintext2, "US-ASCII");
                    Log.i("DebugTransfer", plaintextString2 + "");

                } catch (UnsupportedEncodingException uee) {
                }

                // Error handle
                int result2 = PayloadParser.parseStatus(plaintextString2);
                // A non-zero status is reported as the result code and the cards stay unmarked.
                if (result2 != 0) {

                    // Check next server
                    nextServer();

                    // Notify user of error
                    ResultNotifier.notifyResult(context, result2);
                    break;
                }

                // Update the store
                for (int y = 0; y < uuids.size(); y++)
                    store.markTransferred(uuids.get(y));

                // Commit transfer
                if (checkCardState() != -1 && sendEnabled)
                    store.commitTransfer();

                // Check next server
                nextServer();

                // Notify final result if last transfer
                if (serverIndex < 0)
                    ResultNotifier.notifyState(context, 0);
                // After the last server, nextServer leaves serverIndex at -1 and final state 0 is
                // reported; failures on the last server report their own code instead.
                break;
        }
    }

    /**
     * Stage 1 sends the status request. Stage 2 builds and sends the encrypted transfer, and
     * returns with no notice and no next server if the session has no active card or the payload
     * is null.
     */
    private void advanceState(int stage, int code)
    {
        switch (stage) {
            case 1:

                String uriPath = buildRequestPath();
                requestStatus(uriPath);
                break;
            case 2:

                // Abort if the session has no card store
                if (session.getActiveCard() == null)
                    return;

                // Build payload
                String payload = buildEncryptedPayload();
                if (payload == null)
                    return;
                requestTransfer(payload);
                break;
        }
    }

    /**
     * Decrypts the remote key hex with this pass's keys, digests it and copies the first 16 bytes
     * into sessionKey, replacing the previous server's key; a digest shorter than 16 bytes would
     * make arraycopy throw.
     */
    private void deriveSessionKey(String responseString) {
        // Read the remote key from the response
        String remoteKeyString = PayloadParser.extractKeyHex(responseString);

        // Decrypt the remote key with the local keys
        byte[] remoteKey = keys.decrypt(ByteUtils.hexToBytes(remoteKeyString));

        // Compile the session key from hash
        byte[] keyDigest = CryptoUtils.digest(remoteKey);
        System.arraycopy(keyDigest, 0, sessionKey, 0, 16);
    }

    /**
     * Example: with two servers, index 1 finishes and index 0 starts; after index 0 the index
     * becomes -1, the lists are cleared and nothing more is sent.
     */
    private void nextServer()
    {
        serverIndex--;
        if (serverIndex < 0)
            resetLists();
        else
            prepareServerCards();
    }

}
