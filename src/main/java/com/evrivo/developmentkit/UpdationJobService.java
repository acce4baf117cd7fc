/*
 * Runs one background pass that checks each stored credential version for updates, newest index
 * first. onStartJob registers the service as an ArcBlue listener and runs updateRunnable off the
 * main thread, which loads the versions and update pairs and starts the first request.
 * UpdateFetchTask fetches the reply; handleUpdateResponse derives the static commKey, decrypts the
 * payload and starts a FullUpdateTask or PartialUpdateTask. The listener callbacks then move
 * versionIndex down until it passes zero. finishJob is the single exit: it clears the lists,
 * resets ArcBlue.updateInProgress and detaches the listener.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Background job that requests update information for each stored credential version and,
 * depending on the decrypted reply, starts a full or a partial update task.
 */
public final class UpdationJobService extends JobService implements UpdateListener{
    // Key derived from the last update reply, used to decrypt its payload
    private static byte[] commKey = new byte[16];
    /**
     * Built once in the constructor and handed to AsyncTask.execute by onStartJob; every run reads
     * the context and jobParams fields that onStartJob set just before.
     */
    Runnable updateRunnable;
    JobParameters jobParams;
    private Context context;
    /**
     * Each inner list holds an id at index 0 and a version string at index 1, as read by
     * initiateUpdationRequest.
     */
    List<List<String>> updatePairs;
    /**
     * Distinct ids for the version being processed; it is cleared and refilled per version, and
     * the same list object is passed to the update tasks.
     */
    List<String> pendingIds;
    List<String> versionList;
    /**
     * Walks from the last index of versionList down to 0, so versions are processed in reverse
     * list order.
     */
    private int versionIndex = 0;
    /**
     * Set only while updateRunnable runs, and reset in its finally block once the first request is
     * under way, not when the whole pass ends.
     */
    private boolean busy = false;
    private boolean fullUpdateNeeded = false;
    private boolean partialUpdateNeeded = false;
    private String currentVersion;
    private PartialUpdateTask partialUpdateTask;
    private FullUpdateTask fullUpdateTask;
    private CryptoKeys updateSession;
    private ArcBlue updateManager;
    /**
     * Both URL parts are built once, when the class is loaded, and every request reuses them.
     */
    private static final String urlPrefix = buildUrlPrefix();
    private static final String urlSuffix = buildUrlSuffix();

    /**
     * Only creates the runnable; context, jobParams and updateManager are still unset until
     * onStartJob runs.
     */
    public UpdationJobService()
    {
        pendingIds = new ArrayList<String>();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Bails out before any state is touched. updateManager was set in onStartJob, but
                // it can still be null here if ArcBlue.getInstance returned null there.
                if( isBusy() || !AppSettings.isUnlockEnabled(context) ||
                        !ByteUtils.isNetworkAvailable(context) ) {
                    updateManager.removeListener(UpdationJobService.this);
                    jobFinished(jobParams, false);
                    return;
                }
                try{
                    // Marked in progress before the checks below, so every later exit must go
                    // through finishJob to clear the flag again.
                    ArcBlue.updateInProgress = true;
                    busy = true;

                    if( updateManager == null ) {
                        updateManager = ArcBlue.getInstance(context);
                    }

                    if( updateManager != null ) {
                        ActiveCard activeCard = updateManager.getActiveCard();
                        // Skip this run while the manager is updating or suspended, there is
                        // no active card or the device is busy
                        if( updateManager.isUpdating() || updateManager.isSuspended() ||
                                activeCard == null ||
                                DeviceStateChecker.isDeviceBusy() ) {
                            finishJob();
                            return; // don't proceed further
                        }
                        // Schedules the next run before this pass does its work, so a failure
                        // later in the pass does not stop later runs from being scheduled.
                        ByteUtils.scheduleJob(context, 380, false,
                                null, 3600000L);
                        AppSettings.setLocked(context, false);
                        initializeUpdationProcess();
                        // With no stored versions there is nothing to request, so the pass ends
                        // with an "ended" notification rather than a failure.
                        if (versionList != null && versionList.size() > 0) {
                            initiateUpdationRequest();
                        } else {
                            UpdateNotifier.notifyUpdateEnded(context);
                            finishJob();
                        }
                    }
                }
                catch(Exception e){
                    UpdateNotifier.notifyUpdateFailed(context);
                    finishJob();
                }
                finally {
                    // Runs as soon as the first fetch has been handed off, because fetchUpdateInfo
                    // returns without waiting for the reply.
                    busy = false;
                }
            }
        };
    }

    /**
     * Called from onStartJob before the runnable runs, so callbacks from the manager reach this
     * instance throughout the pass.
     */
    private void registerWithManager() {
        updateManager = ArcBlue.getInstance(context);
        if (updateManager != null) {
            updateManager.addListener(this);
        }
    }

    /**
     * Exposes the static key filled in by deriveKey; callers see whatever the most recent reply
     * produced.
     */
    protected static byte[] getCommKey() {
        return commKey;
    }

    private boolean isBusy(){
        return (busy);
    }

    /**
     * Needs updateSession, so it only works after initiateUpdationRequest has created a new
     * CryptoKeys. The session's public key goes out hex-encoded together with the stored user
     * name.
     */
    private String buildRequestParam(){
        String userName =
                AppSettings.getUserNameValue(context);
        byte[] localKeyMaterial = updateSession.getPublicKey();
        String localKeyInHex = ByteUtils.encodeValue(localKeyMaterial, false);
        return (PayloadParser.buildUrl(localKeyInHex, userName));
    }

    /**
     * The request URL is urlPrefix, then the current version, then urlSuffix, then the parameter
     * string. The second argument "1" is not read by UpdateFetchTask.
     */
    private void fetchUpdateInfo(){
        String param = buildRequestParam();
        UpdateFetchTask fetchTask = new UpdateFetchTask();

        fetchTask.execute(urlPrefix + currentVersion +
                urlSuffix +
                param, "1");
    }

    // This function loads the list of versions and the respective update pairs.
    protected void initializeUpdationProcess() {
        // The index starts at the end of the list, and updatePairs is loaded only when there is at
        // least one version; otherwise both stay as they are and the runnable ends the pass.
        ActiveCard credentials = ActiveCard.getInstance(context);
        versionList = credentials.getVersions();

        if (versionList != null && versionList.size() > 0) {
            versionIndex = versionList.size() - 1;
            updatePairs = credentials.getUpdatePairs(false);
        }
    }

    /**
     * Called once per version, first from the runnable and then from onPartUpdationEnded. It
     * relies on versionIndex being in range and on updatePairs being loaded.
     */
    protected void initiateUpdationRequest() {
        if (versionList == null) {
            return;
        }
        // collect all ids that have a particular version-number (only this version's)
        pendingIds.clear();
        // Example: with pairs [a,v2],[b,v1],[a,v2] and current version v2, pendingIds becomes [a];
        // the contains check keeps a from being added twice.
        for (int ndx = 0; ndx < updatePairs.size(); ndx++) {
            if (versionList.get(versionIndex).equals(updatePairs.get(ndx).get(1)) &&
                    !pendingIds.contains(updatePairs.get(ndx).get(0))) {
                pendingIds.add(updatePairs.get(ndx).get(0));
            }
        }
        // create a new crypto session
        updateSession = new CryptoKeys();

        // get the new version-number
        currentVersion = versionList.get(versionIndex);

        // Returns at once; the reply is handled later on the AsyncTask worker thread.
        fetchUpdateInfo();
    }

    @Override
    public void onTransferableCheckEnded(){
        ;
    }

    @Override
    public void onCompleteUpdationEnded(){
        finishJob();
    }

    @Override
    public void onPartUpdationEnded(){
        fullUpdateTask = null;
        partialUpdateTask = null;
        --versionIndex;
        if( versionIndex >= 0 ) {
            initiateUpdationRequest();
        }
        else {
            // all versions are processed, so send notification
            UpdateNotifier.notifyUpdateEnded(context);
            finishJob();
        }
    }

    @Override
    public void onRevokeCheckEnded(){
        if(partialUpdateNeeded) {
            partialUpdateTask = new PartialUpdateTask(updateManager, context, currentVersion,
                    pendingIds);
            partialUpdateTask.start();
        }
        else{
            UpdateNotifier.notifyUpdateFailed(context);
            finishJob();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        context = this;
        jobParams = params;
        registerWithManager();
        AsyncTask.execute(updateRunnable);
        return true;
    }

    /**
     * Removes this service as listener of the manager.
     *
     * @param params JobParams
     * @return true, so that the job is rescheduled
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if( updateManager != null ) {
            updateManager.removeListener(this);
        }
        return true;
    }

    /**
     * Uses commKey, so deriveKey must have run on the same reply first. The data arrives as
     * Base64, the IV as hex, and the padding suffix is passed to CryptoUtils.decrypt.
     */
    private byte[] decryptPayload(String responsePacket){
        String payloadData = PayloadParser.extractData(responsePacket);
        String payloadIv = PayloadParser.extractIv(responsePacket);
        byte[] encryptedPayload = Base64.decode(payloadData, Base64.DEFAULT);
        return CryptoUtils.decrypt(
                commKey, encryptedPayload,
                ByteUtils.hexToBytes(payloadIv),
                "/ISO10126Padding");
    }

    private void handleUpdateResponse(String response){
        // The state is checked again here because time has passed since the runnable checked it;
        // if the manager became busy during the network call, the pass ends.
        if( updateManager != null &&
                (updateManager.isSuspended() ||
                        updateManager.isUpdating() ||
                        DeviceStateChecker.isDeviceBusy())){
            finishJob();
            return;
        }
        ActiveCard activeCard = updateManager.getActiveCard();
        if(activeCard == null){
            finishJob();
            return;
        }
        // The key must be set before decryptPayload, because decryptPayload reads the static
        // commKey that this call overwrites.
        deriveKey(response);
        byte[] decryptedResponse = decryptPayload(response);

        // If the charset is rejected, the empty string is what gets parsed below.
        String decryptedResponseStr = "";
        try{
            decryptedResponseStr = new String(decryptedResponse,
                    "US-ASCII");
        }
        catch(UnsupportedEncodingException e){
            ;
        }
        // Count, flag and device id are all read from the decrypted text; the device id is passed
        // on even when it is null or empty.
        int keyCount = PayloadParser.readCount(decryptedResponseStr);
        int updateFlag = PayloadParser.readFlag(decryptedResponseStr);
        String beaconId = PayloadParser.readDeviceId(decryptedResponseStr);
        if(beaconId != null && !beaconId.isEmpty()) {
            AppSettings.setBeaconId(context, beaconId);
        }
        // mark pending visitors
        markPendingVisitors(beaconId);

        // Both flags are reset for every version. A key count of 0 means a full update, and a flag
        // of 1 means a partial one.
        fullUpdateNeeded = false;
        partialUpdateNeeded = false;
        if(keyCount == 0){
            fullUpdateNeeded = true;
        }
        if(updateFlag == 1){
            partialUpdateNeeded = true;
        }
        // A full update wins when both are needed; the partial task is then not started here.
        if(fullUpdateNeeded){
            fullUpdateTask = new FullUpdateTask(updateManager, context, currentVersion, pendingIds);
            fullUpdateTask.start();
        }
        else if(partialUpdateNeeded){
            partialUpdateTask = new PartialUpdateTask(updateManager, context, currentVersion,
                    pendingIds);
            partialUpdateTask.start();
        }
        // With no task started, no callback will follow, so the next version is started directly.
        if(!fullUpdateNeeded && !partialUpdateNeeded){
            // nothing to update for this version: on to the next one
            onPartUpdationEnded();
        }
    }

    /**
     * The key material is hex in the reply; it is decoded, digested and converted by
     * CryptoUtils.toKeyBytes, and the result is copied into the shared array in place.
     */
    private void deriveKey(String response){
        String keyMaterial = PayloadParser.extractKeyHex(response);
        byte[] digest =
                CryptoUtils.digest(
                        ByteUtils.hexToBytes(keyMaterial));
        // the first 16 bytes become the communication key
        System.arraycopy(CryptoUtils.toKeyBytes(digest), 0,
                commKey, 0, 16);
    }

    /**
     * Clearing versionList makes any later initiateUpdationRequest return at once. Passing false
     * to jobFinished asks the scheduler not to reschedule this run.
     */
    private void finishJob() {
        versionList = null;
        updatePairs = null;
        ArcBlue.updateInProgress = false;
        if( updateManager != null ) {
            updateManager.removeListener(this);
        }
        jobFinished(jobParams, false);
    }

    // Fetches the update information and hands the reply to handleUpdateResponse.
    private class UpdateFetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = "";

            // When the task is cancelled or has no URL, the response stays empty rather than null,
            // so it still goes to handleUpdateResponse.
            if(!isCancelled() && params != null && params.length > 0){
                String urlString = params[0];

                try {
                    URL url = new URL(urlString);
                    response = ByteUtils.httpRequest(url, "https",
                            "GET", "UTF-8",
                            30000, 15000);
                }
                catch ( Exception e) {
                    // Any failure of the request becomes null, which turns into a failure
                    // notification and the end of the pass below.
                    response = null;
                }
            }

            if( response != null ) {
                handleUpdateResponse(response);
            }
            else {
                UpdateNotifier.notifyUpdateFailed(context);
                finishJob();
            }

            // The value is returned only because AsyncTask requires it; onPostExecute ignores it.
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Nothing to do
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Nothing to do
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected void onPreExecute() {
            // Nothing to do
        }
    }

    /**
     * Builds a 48-character string. Each character is looked up in ByteUtils.getCharTable at an
     * index worked out from ByteUtils.randomIndex with a fixed factor and offset. The index array
     * has room for 100 entries, but only the first 48 are filled and used.
     */
    private static String buildUrlSuffix() {
        StringBuilder burl = new StringBuilder(100);
        int[] component = new int[100];
        char[] alphanum = ByteUtils.getCharTable();
        component[0] = ByteUtils.randomIndex(31) * 18 + 4;
        component[1] = ByteUtils.randomIndex(99) * 6 + 2;
        component[2] = ByteUtils.randomIndex(14) * 10 + 1;
        component[3] = ByteUtils.randomIndex(94) * 8 + 2 ;
        component[4] = ByteUtils.randomIndex(31) * 18 + 4 ;
        component[5] = ByteUtils.randomIndex(16) * 4 + 1;
        component[6] = ByteUtils.randomIndex(140) * 7 + 2 ;
        component[7] = ByteUtils.randomIndex(87) * 12 - 1 ;
        component[8] = ByteUtils.randomIndex(42) * 10;
        component[9] = ByteUtils.randomIndex(18) * 9 ;
        component[10] = ByteUtils.randomIndex(140) * 7 + 2 ;
        component[11] = ByteUtils.randomIndex(36) * 1 - 2 ;
        component[12] = ByteUtils.randomIndex(99) * 6 + 2 ;
        component[13] = ByteUtils.randomIndex(109) * 11 - 1 ;
        component[14] = ByteUtils.randomIndex(100) * 7 + 1;
        component[15] = ByteUtils.randomIndex(102) * 11;
        component[16] = ByteUtils.randomIndex(31) * 18 + 4;
        component[17] = ByteUtils.randomIndex(16) * 4 + 1;
        component[18] = ByteUtils.randomIndex(140) * 7 + 2 ;
        component[19] = ByteUtils.randomIndex(87) * 12 - 1 ;
        component[20] = ByteUtils.randomIndex(42) * 10;
        component[21] = ByteUtils.randomIndex(18) * 9 ;
        component[22] = ByteUtils.randomIndex(140) * 7 + 2 ;
        component[23] = ByteUtils.randomIndex(52) + 1 ;
        component[24] = ByteUtils.randomIndex(94) * 8 + 2 ;
        component[25] = ByteUtils.randomIndex(109) * 11 - 1 ;
        component[26] = ByteUtils.randomIndex(102) * 11;
        component[27] = ByteUtils.randomIndex(24) * 11 + 1;
        component[28] = ByteUtils.randomIndex(31) * 18 + 4;
        component[29] = ByteUtils.randomIndex(30) * 14 + 1 ;
        component[30] = ByteUtils.randomIndex(26) * 8 - 1 ;
        component[31] = ByteUtils.randomIndex(94) * 8 + 2 ;
        component[32] = ByteUtils.randomIndex(109) * 11 - 1 ;
        component[33] = ByteUtils.randomIndex(102) * 11;
        component[34] = ByteUtils.randomIndex(24) * 11 + 1;
        component[35] = ByteUtils.randomIndex(36) * 1 - 2 ;
        component[36] = ByteUtils.randomIndex(94) * 9 + 1 ;
        component[37] = ByteUtils.randomIndex(94) * 8 + 2 ;
        component[38] = ByteUtils.randomIndex(140) * 7 + 2 ;
        component[39] = ByteUtils.randomIndex(72) * 10 - 1;
        component[40] = ByteUtils.randomIndex(24) * 11 + 1;
        component[41] = ByteUtils.randomIndex(16) * 3 + 3 ;
        component[42] = ByteUtils.randomIndex(99) * 6 + 2 ;
        component[43] = ByteUtils.randomIndex(100) * 7 ;
        component[44] = ByteUtils.randomIndex(18) * 9 ;
        component[45] = ByteUtils.randomIndex(140) * 7 + 2 ;
        component[46] = ByteUtils.randomIndex(24) * 11 + 1;
        component[47] = ByteUtils.randomIndex(54) * 18 + 2 ;
        // Characters are appended in index order, so the order of the entries above sets the order
        // of the characters.
        for(int ndx = 0 ; ndx < 48; ++ndx){
            burl.append(alphanum[component[ndx]]);
        }

        return (burl.toString());
    }

    /**
     * Works the same way as buildUrlSuffix, but with eight entries. Its result goes in front of
     * the version number in the request URL.
     */
    private static String buildUrlPrefix() {
        StringBuilder burl = new StringBuilder(100);
        int[] component = new int[100];
        char[] alphanum = ByteUtils.getCharTable();
        component[0] = ByteUtils.randomIndex(60) * 8 + 1;
        component[1] = ByteUtils.randomIndex(24) * 11 + 1;
        component[2] = ByteUtils.randomIndex(24) * 11 + 1;
        component[3] = ByteUtils.randomIndex(14) * 10 + 1;
        component[4] = ByteUtils.randomIndex(102) * 11;
        component[5] = ByteUtils.randomIndex(20) * 17 + 3;
        component[6] = ByteUtils.randomIndex(31) * 18 + 4;
        component[7] = ByteUtils.randomIndex(31) * 18 + 4;
        for(int ndx = 0 ; ndx < 8; ++ndx){
            burl.append(alphanum[component[ndx]]);
        }

        return (burl.toString());
    }

    /**
     * Marks every inactive visitor card whose time to begin has already passed as pending.
     **/
    private void markPendingVisitors(String beaconId){
        // The result of getTimeToBegin is checked only for inactive visitor cards; a negative
        // value sets that card's state to 1 by its conf name.
        long timeToBegin = -1;
        ActiveCard credentialDb = ActiveCard.getInstance(context);
        String confName;
        List<Vcard> credentials = credentialDb.getVisitorCards(false);
        // Cards that are not visitors, or whose state is not 0, are left unchanged.
        for(Vcard credential:credentials) {
            if (!credential.isVisitor() ) {
                continue;
            }
            if( credential.getState() == 0 ) {
                timeToBegin = credential.getTimeToBegin(beaconId);
                if(timeToBegin < 0) {
                    confName = credential.getConfName();
                    credentialDb.setCardState(confName, 1);
                }
            }
        }
    }
}
