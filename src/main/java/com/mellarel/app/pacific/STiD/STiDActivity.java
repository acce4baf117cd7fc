/*
 * Drives the ArcBlue reader library for the React Native bridge and turns its callbacks into
 * events. STiDBridge builds one instance with new and forwards JavaScript calls to it.
 * startBlueInstance has to run before getPermissions, because without an instance
 * getArcBlueOnPermissionGranted returns early and leaves PermissionGranted false, and
 * refreshListData lists nothing while that flag is false. Download and authentication callbacks
 * become maps tagged with an EventStatus code and go back through the bridge. lstVCards keeps the
 * cards from the last map built, so that remote button presses can find a card by its id.
 */
package com.mellarel.app.pacific.STiD;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.OnAuthenticationEvent;
import com.evrivo.developmentkit.OnVcardOnlineEvent;
import com.evrivo.developmentkit.Vcard;

import java.util.ArrayList;
import java.util.List;

public class STiDActivity extends AppCompatActivity implements OnVcardOnlineEvent , OnAuthenticationEvent {

    /**
     * Request code passed with the permission request in getPermissions.
     */
    public static final int PERMISSIONS_REQUEST = 50;

    private static final int PERMISSION_BACKGROUND_LOCATION_CONSTANT = 1;
    private static final int PERMISSION_FINE_LOCATION_CONSTANT = 0;
    private Context ctx;

    private ProgressDialog cardDownloadProgress;

    private ArcBlue aBlue;
    private Intent getDataIntent;

    /**
     * checkIntentData sets hasIntentData and each onResume clears it at the end. resumeCheck
     * starts true and the first intent-driven download clears it, so that download happens at most
     * once per instance.
     */
    private boolean PermissionGranted = false,hasIntentData = false,resumeCheck=true;

    /**
     * Built with the object, so it binds to the Looper of the constructing thread; onResume starts
     * the refresh loop on it.
     */
    private Handler autoRefreshHandler = new Handler();
    private ReactApplicationContext rContext;
    /**
     * Set when getPermissions finds all four permissions granted; the next run of
     * autoRefreshRunnable clears it.
     */
    private boolean autoRefreshFlag;
    /**
     * Delay in milliseconds between runs of autoRefreshRunnable.
     */
    private static final int AUTO_REFRESH_RATE = 250;
    /**
     * Replaced by every createVcardWritableMap call, so it holds the cards from the latest list or
     * authentication event; it is null until the first such call.
     */
    private ArrayList<Vcard> lstVCards;

    STiDBridge bridge;

    public STiDActivity(ReactApplicationContext rContext, STiDBridge bridge) {
        this.rContext = rContext;
        this.autoRefreshFlag = false;
        this.bridge = bridge;
        // ctx is passed to the vibration helper in onRemoteButtonPressed. An activity made with
        // new has no base context, so it is the React context.
        this.ctx = rContext;
    }

    /**
     * True when any of these build properties matches a typical emulator value. startBlueInstance
     * then leaves aBlue null, so every method here that checks aBlue for null does nothing.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals( Build.PRODUCT );
    }

    public void startBlueInstance() {
        if(!STiDActivity.isEmulator()){
            // aBlue stays null until this runs on a real device, and every null check in this
            // class tests exactly that.
            aBlue = ArcBlue.getInstance(rContext);
            aBlue.activate();
        }
    }

    public void stopScan() {
        if (aBlue != null) {
            aBlue.stopScan();
        }
    }

    public boolean startScan() {
       // Restarts scanning and sends {status: "scanning"} straight through the bridge, without the
       // EventStatus wrapper that sendEvent adds; with no instance it returns false and sends
       // nothing.
       WritableMap map = Arguments.createMap();

       if(aBlue!=null) {
           aBlue.stopScan();
           map.putString("status", "scanning");
           aBlue.startScan();
           bridge.sendEvent(map);
           return true;
       } else {
           return false;
       }
    }

    protected void init() {
        getPermissions();
    }

    public void downloadVcard(String uuid, String host) {
        if (aBlue != null) {
            // Passes 0 as the operation type, the same value startOnlineIfRequired uses when the
            // intent has no opType extra.
            aBlue.downloadVcard(uuid, host, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the scan and binds both listeners again, because onPause removes the download
        // listener.
        if (aBlue != null) {
            aBlue.stopScan();
            aBlue.startScan();
            aBlue.setOnVcardDownloadedListener(this);
            aBlue.setOnAuthenticationEventListener(this);
        }
        refreshListData();
        autoRefreshHandler.post(autoRefreshRunnable);
        checkIntentData();
        startOnlineIfRequired();
        // Cleared after use, so a later resume downloads only if checkIntentData finds the extras
        // again, and resumeCheck still limits that to once.
        hasIntentData = false;
    }

    private void startOnlineIfRequired() {
        if (hasIntentData && aBlue != null) {
            if (resumeCheck) {
                resumeCheck = false;
                aBlue.downloadVcard(getDataIntent.getStringExtra("uuid"), getDataIntent.getStringExtra("host"), getDataIntent.getIntExtra("opType", 0));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (aBlue != null) {
            // Only the download listener is removed; the authentication listener stays bound while
            // paused.
            aBlue.removeOnVcardDownloadedListener(this);
        }
    }

    private void checkIntentData() {
        // check whether the intent contains uuid and host
        getDataIntent = getIntent();
        // Both extras are required because startOnlineIfRequired reads them together; opType is
        // optional and defaults to 0.
        if (getDataIntent.hasExtra("uuid") && getDataIntent.hasExtra("host")) {
            hasIntentData = true;
        }
    }

    //Get all permissions
    public void getPermissions() {
        int bluetooth_permission = ActivityCompat.checkSelfPermission(rContext,Manifest.permission.BLUETOOTH);
        int bluetooth_admin_permission = ActivityCompat.checkSelfPermission(rContext,Manifest.permission.BLUETOOTH_ADMIN);
        int fine_location_permission = ActivityCompat.checkSelfPermission(rContext,Manifest.permission.ACCESS_COARSE_LOCATION);
        int WAKE_LOCK = ActivityCompat.checkSelfPermission(rContext,Manifest.permission.WAKE_LOCK);

        // The grant path runs only when all four permissions are already granted. Otherwise the
        // request goes out through the current React activity with PERMISSIONS_REQUEST, and
        // neither PermissionGranted nor autoRefreshFlag changes here.
        if (ContextCompat.checkSelfPermission(rContext, Manifest.permission.BLUETOOTH)== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(rContext, Manifest.permission.BLUETOOTH_ADMIN)== PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(rContext, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(rContext, Manifest.permission.WAKE_LOCK)==PackageManager.PERMISSION_GRANTED) {
            getArcBlueOnPermissionGranted();
            autoRefreshFlag = true;
        } else {
            ActivityCompat.requestPermissions(rContext.getCurrentActivity(),
                    new String[]{Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.WAKE_LOCK}, PERMISSIONS_REQUEST);
        }
    }

    //RECALL IF ALL PERMISSIONS ARE ACCEPTED
    public void getArcBlueOnPermissionGranted() {
        // Sends INIT_END and sets PermissionGranted, which refreshListData needs before it will
        // list cards. Does nothing until startBlueInstance has created aBlue (never on an
        // emulator), so the listeners are bound before INIT_END is sent.
        if (aBlue == null) {
            return;
        }
        aBlue.setOnVcardDownloadedListener(this);
        aBlue.stopScan();
        aBlue.setOnAuthenticationEventListener(this);
        sendEvent(EventStatus.INIT_END);
        PermissionGranted = true;
    }

    @Override
    public void onVcardDownloadStart() {
        sendEvent(EventStatus.DOWNLOAD_VCARD_START);
    }


    @Override
    public void onVcardDownloadEnd(int statusCode) {
        WritableMap map = Arguments.createMap();
        map.putInt("statusCode", statusCode);
        // For example, statusCode -1 becomes STID_DL_SUCCESS, so JavaScript receives status 3 with
        // data {statusCode: -1, statusMessage: "STID_DL_SUCCESS"}.
        map.putString("statusMessage", reportOnlineStatus(statusCode));
        sendEvent(EventStatus.DOWNLOAD_VCARD_END,map);
    }


    public void refreshListData() {
        // Lists cards only after getArcBlueOnPermissionGranted has run; before that the call does
        // nothing and no UPDATE_V_LIST event is sent.
        if(aBlue!=null&&PermissionGranted==true){
            updateListOfVcards();
        }
    }

    public void onRemoteButtonPressed(String cardId , int buttonPressed) {

        int remoteID = 0;

        // Button 1 selects remote 0 and any other value selects remote 1, so button 2 gives remote
        // 1.
        if (buttonPressed == 1){
            remoteID = 0;
        }else{
            remoteID = 1;
        }

        // Looks the id up only among the cards from the last createVcardWritableMap call; if none
        // matches, null is passed on to the library.
        Vcard card = lstVCards.stream().filter(card1 -> card1.getId().equals(cardId)).findAny().orElse(null);
        int status = aBlue.connectDeviceForRemote(card, (byte) remoteID);
        // The vibration runs only when the connect call returns 5; any other status is ignored.
        if(status == 5){
            Util.vibrateOnConnectIfEnabled(ctx);
        }

    }

    /**
     * Once onResume posts it, it runs every AUTO_REFRESH_RATE ms, clears autoRefreshFlag and posts
     * itself again, so the loop goes on until it is removed from autoRefreshHandler.
     */
    private Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoRefreshFlag) {
                autoRefreshFlag = false;
            }
            autoRefreshHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_RATE);
        }
    };
    private Runnable runRefreshList = new Runnable() {
        @Override
        public void run() {
            refreshListData();
        }
    };

    private void updateListOfVcards() {
        WritableMap map = Arguments.createMap();
        // The list is read only above API 22. Older versions get statusMessage VERSION ERROR and
        // no cards key, and UPDATE_V_LIST is sent in both cases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<Vcard> list = aBlue.getVcardList();
            map = createVcardWritableMap(list);
        } else {
            map.putString("statusMessage", "VERSION ERROR");
        }
        sendEvent(EventStatus.UPDATE_V_LIST,map);
    }

    @Override
    public void onVcardsRevoked() {
        // A revocation is reported by sending a fresh card list, under the same permission gate as
        // refreshListData.
        refreshListData();
    }

    @Override
    public void onAuthenticationEventDetected(List<Vcard> authenticatedVcards, int authRegistrationType) {
        // This also replaces lstVCards with only the authenticated cards, so a later remote press
        // can find only one of those.
        WritableMap map = createVcardWritableMap(authenticatedVcards);
        map.putInt("mode", authRegistrationType);
        // JavaScript receives the detected cards and the mode before authenticate is called; the
        // result then arrives through onAuthenticationCompleted.
        sendEvent(EventStatus.AUTH_DETECTED,map);
        aBlue.authenticate(authenticatedVcards, authRegistrationType);
    }

    @Override
    public void onAuthenticationCompleted(String vcardName, int vcardRSSI, int authentication) {
        WritableMap map = Arguments.createMap();
        map.putString("vCardName", vcardName);
        map.putString("statusMessage", reportAuthStatus(authentication));
        map.putInt("RSSI", vcardRSSI);
        map.putInt("statusCode", authentication);
        sendEvent(EventStatus.AUTH_COMPLETE, map);
        // The notification follows the AUTH_COMPLETE event.
        Util.generateNotification(rContext, vcardName , bridge);
    }

    @Override
    public void onUUIDReceived(int statusCode, String cardName, String uuid) {
    }

    /**
     * Wraps data as {status: code, data: map}; an authentication completion, for example, sends
     * status 5.
     */
    public void sendEvent(EventStatus eventStatus, WritableMap data) {
        WritableMap params = Arguments.createMap();
        params.putMap("data", data);
        params.putInt("status", eventStatus.getValue());
        bridge.sendEvent(params);
    }

    /**
     * Same shape without a data key, used for INIT_END and DOWNLOAD_VCARD_START.
     */
    public void sendEvent(EventStatus eventStatus) {
        WritableMap params = Arguments.createMap();
        params.putInt("status", eventStatus.getValue());
        bridge.sendEvent(params);
    }

    public WritableMap createVcardWritableMap(List<Vcard> list) {
        WritableMap map = Arguments.createMap();
        WritableArray array = Arguments.createArray();

        lstVCards = new ArrayList<Vcard>();
        // A null or empty list still yields {cards: []} and leaves lstVCards empty.
        if (list != null && list.size() > 0) {
            lstVCards.addAll(list);
            lstVCards.forEach(vcard -> {
                WritableMap memoryCard = Util.getCardConf(vcard);

                // Adds the two CSN flags to the map Util builds for each card.
                memoryCard.putBoolean("isCsn", vcard.isCSN());
                memoryCard.putBoolean("isCsnPlus", vcard.isCSNplus());
                array.pushMap(memoryCard);
            });
        }

        map.putArray("cards", array);
        return map;
    }

    public String reportAuthStatus(int status) {
        String resultStatus = "Unknown";
        // Codes 0 to 3 have messages; any other code, such as 4, keeps Unknown.
        switch (status) {
            case 0:
                resultStatus = "Authentication Successful";
                break;
            case 1:
                resultStatus = "Bad Key";
                break;
            case 2:
                resultStatus = "Bad Parameter Data";
                break;
            case 3:
                resultStatus = "Bad Frame Count";
                break;
        }
        return resultStatus;
    }

    public String reportOnlineStatus(int status) {
        String msg = "STID_DL_UNKNOWN_ERROR_OCCURED";
        // Negative codes mean success. Unlisted codes such as 9, 10 or 12 keep the default
        // message, which codes 5 and 13 also return; codes 4 and 7 share one message, as do 11 and
        // 14.
        switch (status) {
            case -1:
                msg = "STID_DL_SUCCESS";
                break;
            case -2:
                msg = "STID_DL_UPGRADE_SUCCESS";
                break;
            case 1:
                msg = "STID_DL_BAD_UUID";
                break;
            case 2:
                // link expired
                msg = "STID_DL_LINK_EXPIRED";
                break;
            case 3:
                //key mismatch
                msg = "STID_DL_KEY_MISMATCH";
                break;
            case 4:
                //bad json
                msg = "STID_DL_BAD_JSON";
                break;
            case 5:
                //unknown error
                msg = "STID_DL_UNKNOWN_ERROR_OCCURED";
                break;
            case 6:
                //mismatch type
                msg = "STID_DL_MISMATCH_TYPE";
                break;
            case 7:
                //bad json
                msg = "STID_DL_BAD_JSON";
                break;
            case 8:
                //Insufficient credits
                msg = "STID_DL_INSUFFICIENT_CREDITS";
                break;
            case 11:
                //internal server error
                msg = "STID_DL_SERVER_SIDE_ERROR";
                break;
            case 13:
                msg = "STID_DL_UNKNOWN_ERROR_OCCURED";
                break;
            case 14:
                msg = "STID_DL_SERVER_SIDE_ERROR";
                break;
            case 15:
                //update failure
                msg = "STID_DL_UPDATE_FAILURE";
                break;
        }
        return msg;
    }
}
