package com.mellarel.app.pacific;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.HceConnectionCallback;
import com.assaabloy.mobilekeys.api.hce.HceConnectionListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pacific.PayloadHelper.ByteArrayHelper;
import com.mellarel.app.pacific.notification.UnlockNotification;

import java.util.List;

/**
 * Not started by the system: MobileKeysBridge builds it with new, so its setup runs in onCreated,
 * called from the constructor. It serves as its own factory, facade, SDK callback and reader/HCE
 * listener, and reports to JavaScript through MobileKeysBridge events keyed by "name".
 */
public class IntegrationActivity extends AppCompatActivity implements MobileKeysApiFacade, MobileKeysCallback, ReaderConnectionListener, HceConnectionListener {
    private static final String TAG = IntegrationActivity.class.getName();

    private boolean startUpComplete;
    private boolean _canScan;

    private final View.OnClickListener setUpCompleteFailedRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            IntegrationActivity.this.onStartUpComplete();
        }
    };

    private MobileKeysApiFactory mobileKeysApiFactory;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;
    private ScanConfiguration scanConfiguration;
    private boolean updatingEndpoint;
    private int startupRetries;

    private static final int MAX_STARTUP_RETRIES = 3;

    private MobileKeysApiFacade mobileKeysApiFacade;

    static final int REQUEST_LOCATION_PERMISSION = 10;
    private ReactApplicationContext rContext;

    /**
     * rContext must be set before onCreated runs, because the permission check and every event
     * sent afterwards use it.
     */
    public IntegrationActivity(ReactApplicationContext rContext) {
        this.rContext=rContext;
        onCreated(rContext);
    }

    /**
     * The receivers are registered before applicationStartup so that reader and HCE events reach
     * this object as soon as the SDK is running.
     */
    public void onCreated(Context context) {
        mobileKeysApiFactory = this;

        mobileKeys = mobileKeysApiFactory.getMobileKeys();
        readerConnectionController = mobileKeysApiFactory.getReaderConnectionController();
        scanConfiguration = mobileKeysApiFactory.getScanConfiguration();

        mobileKeysApiFacade = this;

        updatingEndpoint = false;

        startUpComplete = false;
        _canScan=false;
        readerConnectionCallback = new ReaderConnectionCallback(context);
        readerConnectionCallback.registerReceiver(this);
        hceConnectionCallback = new HceConnectionCallback(context);
        hceConnectionCallback.registerReceiver(this);
        hasLocationPermissions();
        mobileKeysStartup();
    }

    /**
     * The outcome is reported through this object's MobileKeysCallback methods. endpointSetup and
     * endpointUpdate report through the same two methods.
     */
    private void mobileKeysStartup() {
        MobileKeysApi.getInstance().getMobileKeys().applicationStartup(this);
    }

    /**
     * Startup, endpoint setup and endpoint update all end here. Each one re-runs the setup check,
     * so an event is sent only once the endpoint is set up.
     */
    @Override
    public void handleMobileKeysTransactionCompleted() {
        startupRetries = 0;
        mobileKeysApiFacade = this;
        mobileKeysApiFacade.onStartUpComplete();

    }

    /**
     * A retryable failure restarts applicationStartup, even if the failed call was an endpoint
     * setup or update. The restart happens at once, at most MAX_STARTUP_RETRIES times in a row; a
     * completed transaction starts the count again. updatingEndpoint is cleared here, so a failed
     * update is not reported as an update when a later setup completes.
     */
    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
        Log.e(TAG, "handleMobileKeysTransactionFailed failed: " + e.getErrorCode(), e);
        updatingEndpoint = false;

        if (e.getErrorCode() == MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE) {
            WritableMap params = Arguments.createMap();
            params.putString("name", "mobileKeysDeviceNotEligible");
            MobileKeysBridge mkbr = new MobileKeysBridge(rContext);
            mkbr.sendEvent( params);
        }

        if (shouldRetry(e) && startupRetries++ < MAX_STARTUP_RETRIES) {
            mobileKeysStartup();
        }
    }

    private ReaderConnectionCallback readerConnectionCallback;
    private HceConnectionCallback hceConnectionCallback;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        readerConnectionCallback.unregisterReceiver();
        hceConnectionCallback.unregisterReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * updatingEndpoint is left unchanged, so completion is reported as mobileKeysDidSetupEndpoint
     * unless an update is still pending.
     */
    public void registerEndpoint(String _serial) {
        MobileKeysApi.getInstance().getMobileKeys().endpointSetup(this, _serial, new EndpointSetupConfiguration.Builder().build());
    }

    private void replaceFragment(String fragmentTag, String fragTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(fragTag);
        if (f == null) {
            f = Fragment.instantiate(rContext, fragmentTag);
        }

        fm.beginTransaction()
                .commit();
    }

    /**
     * This calls endpointUpdate, not setup. The flag is set first so the completion is reported as
     * mobileKeysDidUpdateEndpoint, and it is cleared there.
     */
    public void setupEndpoint() {
        updatingEndpoint = true;
        MobileKeysApi.getInstance().getMobileKeys().endpointUpdate(this);
    }

    /**
     * Reads the SDK singleton on every call rather than a cached field.
     */
    @Override
    public MobileKeys getMobileKeys() {
        return MobileKeysApi.getInstance().getMobileKeys();
    }

    @Override
    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }
    /**
     * Called when the application startup has finished.
     * If the endpoint is already set up, onEndpointSetUpComplete is called.
     */
    @Override
    public void onStartUpComplete() {
        showEndpointSetupFragmentIfNotSetup();
    }
    /**
     * Returns null when listMobileKeys throws, so callers must handle null as well as an empty
     * list.
     */
    public List getKeysList() {
        List list=null;
        mobileKeysApiFacade = this;


        try {

            list = mobileKeysApiFacade.getMobileKeys().listMobileKeys();
        } catch (MobileKeysException e) {

        }
        return list;
    }
    /**
     * updatingEndpoint picks the event name and is cleared on the update branch (a failed
     * transaction clears it too).
     */
    @Override
    public void onEndpointSetUpComplete() {

        if (updatingEndpoint) {
            WritableMap params = Arguments.createMap();
            params.putString("name", "mobileKeysDidUpdateEndpoint");
            MobileKeysBridge mkbr = new MobileKeysBridge(rContext);
            mkbr.sendEvent( params);
            updatingEndpoint=false;
        } else {
            WritableMap params = Arguments.createMap();
            params.putString("name", "mobileKeysDidSetupEndpoint");
            MobileKeysBridge mkbr = new MobileKeysBridge(rContext);
            mkbr.sendEvent( params);
        }
    }

    /**
     * Returns false both when setup is incomplete and when the SDK throws.
     */
    public boolean isEndpointSetUpComplete() {
        boolean isEndpointSetupCompleted = false;


            try {
                mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
                isEndpointSetupCompleted = mobileKeys.isEndpointSetupComplete();
            } catch (MobileKeysException e) {
                Log.e(TAG, "isEndpointSetUpComplete() error", e);
            }

        return isEndpointSetupCompleted;
    }

    /**
     * Fetches the MobileKeys api object and reports completion
     * if the endpoint is already set up
     */
    private void showEndpointSetupFragmentIfNotSetup() {
        try {
            /* Creating MobileKeys api object */
            mobileKeys = MobileKeysApi.getInstance().getMobileKeys();

            /* Check if endpoint is already set up */
            if (mobileKeys.isEndpointSetupComplete()) {
                onEndpointSetUpComplete();
            }

        } catch (MobileKeysException e) {
            Log.e(TAG, "Application startup failed", e);
        }
    }

    private void showEndpointDetails() {

    }

    public void endpointNotPersonalized() {
    }

    /**
     * Only these three codes count as transient. Every other code, DEVICE_NOT_ELIGIBLE included,
     * ends the attempt.
     */
    public static boolean shouldRetry(MobileKeysException e) {
        switch (e.getErrorCode()) {
            case INTERNAL_ERROR:
            case SERVER_UNREACHABLE:
            case SDK_BUSY:
                return true;
            default:
                return false;
        }
    }

    /**
     * _canScan is recorded before the key check because startScanning checks it again. Scanning
     * starts only when at least one key exists. An SDK exception leaves scanning off without any
     * report.
     */
    public void toggleScan(boolean _enable) {
        if (!_enable) {
            _canScan=false;
            stopScanning();
        }
        else{
            _canScan=true;
            mobileKeysApiFacade = this;



                try {
                    if (!mobileKeysApiFacade.getMobileKeys().listMobileKeys().isEmpty())
                    {
                        startScanning();
                    }
                } catch (MobileKeysException e) {
                }


        }

    }

    /**
     * Without location permission this only requests it and does not scan. HCE is enabled before
     * foreground scanning starts with the unlock notification.
     */
    private void startScanning() {
        List _list = getKeysList();

        if (!hasLocationPermissions()) {
            requestLocationPermission();
        }
        else
        {
            if (!_list.isEmpty() && _canScan==true) {
                ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();

                controller.enableHce();
                controller.startForegroundScanning(UnlockNotification.create(rContext));
            }
        }
    }
    /**
     * Undoes both parts of startScanning: BLE scanning and HCE.
     */
    private void stopScanning() {
        ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        controller.stopScanning();
        controller.disableHce();
    }

    /**
     * Either coarse or fine location is enough.
     */
    private boolean hasLocationPermissions()
    {
        return ActivityCompat.checkSelfPermission(rContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(rContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission()
    {
        if (!this.hasLocationPermissions()) {
            MobileKeysPackage mp = new MobileKeysPackage();
            mp.getActivity(this.rContext);
        }
    }


    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        WritableMap params = Arguments.createMap();
        params.putString("name", "mobileKeysDidConnectToReader");
        MobileKeysBridge mkbr = new MobileKeysBridge(rContext);
        mkbr.sendEvent( params);

    }

    /**
     * Nothing is sent when the status payload has no data. An unlock gives one 500 ms vibration
     * and a mobileKeysDidDisconnectFromReader event carrying valueNum.
     */
    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        byte[] statusPayload=openingResult.getStatusPayload();
        WritableMap params = Arguments.createMap();
        MobileKeysBridge mkbr = new MobileKeysBridge(rContext);
        if (ByteArrayHelper.containsData(statusPayload)) {
            if (ByteArrayHelper.didUnlock(statusPayload)) {
                String unlockReason=ByteArrayHelper.DetailedUnlockReason(statusPayload).toString();
                params.putString("name", "mobileKeysDidDisconnectFromReader");
                params.putString("valueNum",unlockReason);
                Vibrator v = (Vibrator) rContext.getSystemService(Context.VIBRATOR_SERVICE);
                if(v.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500,
                                VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        v.vibrate(500);
                    }
                }
                mkbr.sendEvent( params);
            }
            else {
                // The extracted hex text becomes the failure code. For example "1F" becomes 31 and
                // is sent as "31". Empty text gives 0.
                String subHexString = ByteArrayHelper.partialResult(statusPayload, 9, 2);
                int code = 0;
                if (subHexString.length() > 0) {
                    code=Integer.parseInt(subHexString,16);
                }
                String value=""+code;
                params.putString("name", "mobileKeysFailDisconnectFromReader");
                params.putString("value",value);
                Vibrator v = (Vibrator) rContext.getSystemService(Context.VIBRATOR_SERVICE);
                if(v.hasVibrator()) {
                    // Starts after 0 ms: 400 ms on, 400 ms off, then 50 ms on/off pulses, 1250 ms
                    // in total. A repeat index of -1 plays it once.
                    long[] mVibratePattern = new long[]{0, 400, 400 ,50, 50, 50, 50, 50, 50, 50, 50, 50 };
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        v.vibrate(VibrationEffect.createWaveform(mVibratePattern, -1));
                    }else{
                        v.vibrate(mVibratePattern, -1);
                    }
                }
                mkbr.sendEvent( params);
            }
        }

    }
    /**
     * No reader or status details are sent to JavaScript.
     */
    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        WritableMap params = Arguments.createMap();
        params.putString("name", "mobileKeysDidFailToConnectToReader");
        MobileKeysBridge mkbr = new MobileKeysBridge(rContext);
        mkbr.sendEvent( params);
    }

    @Override
    public void onHceSessionOpened() {

    }

    @Override
    public void onHceSessionClosed(int i) {

    }

    @Override
    public void onHceSessionInfo(ReaderConnectionInfoType readerConnectionInfoType) {

    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {

    }
}
