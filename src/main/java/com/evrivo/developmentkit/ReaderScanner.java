/*
 * Runs the BLE scan for readers and turns advertisements into connection attempts. Scan results
 * are filtered in the callback, then parsed on a private looper thread under scanLock and recorded
 * in devices. A repeat advertisement from a known reader runs connectInSequence, which picks a
 * device from the primary, secondary and non-preferred groups and hands its cards to
 * CardAuthenticator. connectWithCards then builds the SecureSession and posts connectGatt to the
 * main thread. busy and resultsEnabled gate parsing during an attempt, and two handlers time out
 * the scan mode and stalled connections.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton
 * <p>
 * Scans for readers and manages the connection attempts with them
 */
final class ReaderScanner {

    // //////////////////////////////////////////////////////////////////
    // / Fields
    // //////////////////////////////////////////////////////////////////

    /**
     * ArcBlue properties
     */
    private ArcBlue arcBlue;
    /**
     * The context of the first getInstance call. It is used for resources, handlers, toasts,
     * device checks and the Volley queue.
     */
    private Context context;

    // /////////////////////////////////////////////////////////////////////
    // / Bluetooth fields
    // /////////////////////////////////////////////////////////////////////
    // / Service UUID
    /**
     * The advertisement packet must contain the following constant bytes
     */
    private static final byte[] expectedPrefix = new byte[]{1, 83};


    /**
     * The BLE adapter
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The list of advertised peripheral devices
     */
    private List<BleDevice> devices = new ArrayList<>();

    /**
     * The address key of the last device used to authenticate
     */
    private volatile String lastAddressKey;

    /**
     * Object to synchronize code section on
     */
    private volatile Object scanLock = new Object();

    /**
     * Object which manages authentication with readers
     */
    GattSessionManager connection;


    /**
     * Set once by getInstance. The scan runnable parses through this field, not through the
     * enclosing object.
     */
    private static ReaderScanner instance;


    // //////////////////////////////////////////////////////////////////////
    // / Initialization
    // //////////////////////////////////////////////////////////////////////

    private ReaderScanner(Context context, ArcBlue arcBlue) {
        this.context = context;
        this.arcBlue = arcBlue;

        // The connection is obtained before scanning starts, because scan results lead to
        // connectInSequence, which uses it.
        connection = GattSessionManager.obtain(context, arcBlue, this, arcBlue.getActiveCard());

        initBluetooth();

        // Only on API 23 and lower is the 30 second fallback to low power armed. On later versions
        // the scanner stays in whatever mode a use*Scan method last chose.
        if (Build.VERSION.SDK_INT <= 23) {
            scheduleScanTimeout();
        }

        // Without permission to scan, no scan runs until startScan is called again.
        if (arcBlue.isScanAllowed())
            startScan();
    }

    /**
     * Initializes the BLE Adapter
     */
    private void initBluetooth() {

        // The adapter is fetched once and then reused.
        if (bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // The filters are built only when the scanner is first obtained. If getBluetoothLeScanner
        // returned null, for example because Bluetooth was off, the next startScan or stopScan
        // tries again.
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            // Replaced on every startScan, so only the filters built here last.
            scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();

            scanFilters = new ArrayList<>();


            // Both the name and the service UUID are set on the same filter, and ScanFilter fields
            // must all match. A reader must therefore advertise both to be reported at all.
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setDeviceName("ARCblue");
            scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("00005301-0000-1000-8000-00805f9b34fb"));
            scanFilters.add(scanFilterBuilder.build());
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // / Bluetooth fields continued
    // /////////////////////////////////////////////////////////////////////
    /**
     * The LE scanner object
     */
    private BluetoothLeScanner leScanner;

    /**
     * The scan settings
     */
    private ScanSettings scanSettings;

    /**
     * The scan filters
     */
    private List<ScanFilter> scanFilters;

    /**
     * Boolean to capture whether we need to pick up advertisements or not
     */
    private volatile boolean scanning = false;

    /**
     * Boolean to capture whether scan results are processed
     */
    private volatile boolean resultsEnabled = false;

    /**
     * Boolean flag for when device is in the process of finding card or performing
     * biometric read
     */
    private volatile boolean busy = false;

    /**
     * The timeout to stop LE scanner when looking to optimize timing
     */
    private Handler scanTimeoutHandler;
    /**
     * 30 * 1000 = 30,000 ms without a valid advertisement before the switch to low power.
     */
    private static final int SCAN_TIMEOUT = 30 * 1000;


    /**
     * The handler used for the connection timeout
     */
    private Handler connectTimeoutHandler;

    /**
     * Field initializers run before the constructor body whatever their position in the file.
     * scanMode is therefore already balanced when initBluetooth runs, and the looper thread below
     * is started before startScan registers the callback.
     */
    private int scanMode = ScanSettings.SCAN_MODE_BALANCED;

    /**
     * The scanned device selected for the current attempt
     */
    private BleDevice currentDevice;

    // ///////////////////////////////////////////////////////////////////////
    // / Thread for processing advertisements
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Our callback when an advertisement report comes in
     */
    private ScanCallback scanCallback = new ScanCallback() {

        /**
         * The thread for parsing advertisements
         */
        private LooperThread looperThread = new LooperThread();

        {
            // The thread starts when the callback is created and keeps its looper running for the
            // life of this object.
            looperThread.start();
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the base class sees a failure. The scanning flag stays true, so startScan
            // returns 19 until resetScanState runs.
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            // Results are dropped before posting while an attempt is being set up or after results
            // were disabled for an authentication. Scanning continues, but nothing is parsed.
            if (!resultsEnabled || busy) {
                return;
            }

            // The handler stays null until the looper thread has run Looper.prepare.
            // Advertisements that arrive before that are dropped.
            if (looperThread.handler != null) {
                // Each result is posted as its own runnable, so parsing runs in arrival order on
                // the looper thread, not on the thread that delivered the result.
                looperThread.handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // scanLock is the same lock that connectWithAllCards and connectToCard
                        // hold. The devices list and currentDevice are therefore not changed by
                        // parsing while those methods select a device.
                        synchronized (scanLock) {
                            // Only the device, the RSSI and the raw record bytes are passed on.
                            // The ScanResult itself is not kept.
                            instance.parseAdvertisement(
                                    result.getDevice(),
                                    result.getRssi(),
                                    result.getScanRecord().getBytes());
                        }
                    }
                });
            }
        }
    };

    /**
     * When showErrorToast last showed a toast; it drives that method's 2000 ms throttle.
     */
    protected long lastToastMillis = 0;
    /**
     * A separate throttle clock for showConnectToast, so the two kinds of toast do not hold each
     * other back.
     */
    private long lastErrorToastMillis = 0;

    /* Connection timeout */
    private Runnable connectTimeout = new Runnable() {

        // Runs on the main looper timeoutMillis + 1 ms after scheduleConnectTimeout, unless
        // releaseDevice or a new schedule cancels it first.
        @Override
        public void run() {

            /* Set to false to notify failure */
            connection.stop(false);
        }
    };

    /**
     * The runnable executed when scan times out
     */
    private Runnable scanTimeoutRunnable = new Runnable() {

        // Posted by scheduleScanTimeout. Each valid advertisement on API 23 and lower cancels it
        // and posts it again.
        @Override
        public void run() {

            // Low power is used only when no connection is up and no key is rejected. Otherwise
            // the current mode is kept.
            if (!isConnectionActive() && !isConnected()) {

                /* Transition to low power scan */
                useLowPowerScan();
            }
        }
    };


    // //////////////////////////////////////////////////////////////////////
    // / Scanner and connection management
    // //////////////////////////////////////////////////////////////////////

    /**
     * Sorts devices by priority of the devices, placing the most likely
     * available devices first
     */
    private void sortDevices() {

        if (devices == null || devices.size() == 0)
            return;

        // connectInSequence calls this from parsing, which holds scanLock, so the list is not
        // parsed into while it is sorted.
        Collections.sort(devices, new Comparator<BleDevice>() {

            @Override
            public int compare(BleDevice device1, BleDevice device2) {
                // Higher priority sorts first. For example, priorities 3 and 7 give 7 - 3 = 4,
                // placing the priority 7 device ahead.
                return device2.priority(context) - device1.priority(context);
            }
        });
    }

    /**
     * Switches scanner to balanced power
     */
    protected void useBalancedScan() {
        // Scan settings are fixed when a scan starts, so a mode change restarts the scan.
        // resetScanState clears scanning first, otherwise startScan would return 19.
        if (scanMode != ScanSettings.SCAN_MODE_BALANCED) {
            scanMode = ScanSettings.SCAN_MODE_BALANCED;
            // When no scan is running, only the mode is recorded, and the next startScan uses it.
            if (isScanning()) {
                resetScanState();
                startScan();
            }
        }
    }

    /**
     * Switches scanner to low power
     */
    private void useLowPowerScan() {
        // Reached only from the scan timeout: after 30 seconds without a valid advertisement, and
        // with no connection up or being made.
        if (scanMode != ScanSettings.SCAN_MODE_LOW_POWER) {
            scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
            if (isScanning()) {
                resetScanState();
                startScan();
            }
        }
    }

    /**
     * Switches scanner to low latency
     */
    void useLowLatencyScan() {

        if (scanMode != ScanSettings.SCAN_MODE_LOW_LATENCY) {
            scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        // Unlike the other two modes, this restarts a running scan even when the mode is already
        // low latency.
        if (isScanning()) {
            resetScanState();
            startScan();
        }
    }

    /**
     * Finds the cards of the first available primary device
     *
     * @return The cards found, null if none
     */
    private List<Vcard> findPrimaryCards() {

        // Cleared first, so a pass with no matching device leaves null, which the caller reports
        // as 6.
        currentDevice = null;

        /* Check if device is known primary */
        for (BleDevice device : devices) {
            // currentDevice is set before fetchCards and is left pointing at the last candidate
            // tried. If a device matched but had no cards, the caller sees a non-null
            // currentDevice with no presentables and returns 50, not 6.
            if (device.isAvailable() && device.isPrimary()) {


                currentDevice = device;
                // true is passed here and for the secondary and refreshable searches. Only the
                // non-preferred search passes false.
                List<Vcard> vcards = arcBlue.getActiveCard().fetchCards(device, true);
                if (vcards != null && vcards.size() > 0) {
                    /* Clone current device, to prevent it from getting
                     * reset by other threads in aggressive scanning */
                    currentDevice = device.clone();
                    return vcards;
                }
            }
        }
        return null;

    }

    /**
     * The same search as findPrimaryCards, over available non-preferred devices and with false
     * passed to fetchCards. It is the third group that connectInSequence tries.
     */
    private List<Vcard> findNonPreferredCards() {
        currentDevice = null;
        for (BleDevice device : devices) {
            if (device.isAvailable() && device.isNonPreferred(context)) {
                currentDevice = device;
                List<Vcard> vcards = arcBlue.getActiveCard().fetchCards(device, false);
                if (vcards != null && vcards.size() > 0) {
                    currentDevice = device.clone();
                    return vcards;
                }
            }
        }
        return null;
    }

    /**
     * Finds the cards of the first available secondary device
     *
     * @return The cards found, null if none
     */
    private List<Vcard> findSecondaryCards() {

        currentDevice = null;

        for (BleDevice device : devices) {
            // isSecondary, unlike isPrimary, takes the context.
            if (device.isAvailable() && device.isSecondary(context)) {
                currentDevice = device;
                List<Vcard> vcards = arcBlue.getActiveCard().fetchCards(device, true);
                if (vcards != null && vcards.size() > 0) {
                    currentDevice = device.clone();
                    return vcards;
                }
            }
        }
        return null;
    }

    /**
     * Finds the cards of the first available device which can be refreshed
     *
     * @return The cards found, null if none
     */
    private List<Vcard> findRefreshableCards() {

        currentDevice = null;
        for (BleDevice device : devices) {
            // Unlike the other finders, currentDevice is assigned only once cards are found. A
            // matching device without cards leaves it null, and the caller returns 6.
            if (device.isAvailable() &&
                    (device.isRefreshable(context) || device.refreshRequested)) {
                List<Vcard> vcards = arcBlue.getActiveCard().fetchCards(device, true);
                if (vcards != null && vcards.size() > 0) {
                    currentDevice = device.clone();
                    return vcards;
                }
            }
        }
        return null;
    }

    /**
     * Keys passed with the cards to CardAuthenticator, and later to connectDevice. LOG_AUTO and
     * LOG_NOTIFY skip the tap vibration, and LOG_NOTIFY also releases TaptapService.statusBusy
     * whenever showConnectToast runs.
     */
    private static final int LOG_AUTO = 1;
    private static final int LOG_PRIMARY = 2;
    private static final int LOG_SECONDARY = 3;
    private static final int LOG_TERTIARY = 4;
    private static final int LOG_NOTIFY = 5;

    private int connectWithPrimaryCards() {

        // busy is raised before the search, so results arriving during it are dropped by the
        // callback and can't start another attempt.
        setBusy(true);
        // connectInSequence runs this method first, so devices from findPrimaryCards are tried
        // before those from findSecondaryCards and findNonPreferredCards.
        List<Vcard> presentables = findPrimaryCards();
        if (currentDevice == null) {
            setBusy(false);
            return 6;
        }
        // 1 when the device has too few beacons or frames for its kind; see
        // isCurrentDeviceEligible.
        if (!isCurrentDeviceEligible()) {
            setBusy(false);
            return 1;
        }
        // lastAddressKey is set on every started authentication. A second attempt on the same
        // reader is refused with 10 unless the connection allows a read.
        if (currentDevice.getAddressKey().equals(lastAddressKey)
                && !connection.isReadAllowed()) {
            setBusy(false);
            // lastAddressKey is only ever replaced by another reader's key, never cleared, so this
            // refusal holds until a different reader is used or a read is allowed.
            return 10;
        } else if (presentables == null || presentables.size() == 0) {
            setBusy(false);
            return 50;
        } else {
            // On this path busy stays true and results stay disabled. Every failure path above
            // clears busy before returning.
            lastAddressKey = currentDevice.getAddressKey();
            connection.flagPendingReconnect();
            disableResults();

            // Returns at once after posting. LOG_PRIMARY travels with the cards to the listener as
            // its registration type.
            CardAuthenticator.authenticate(
                    context,
                    presentables,
                    LOG_PRIMARY);
            // 5 means the cards were handed to the app, not that a reader connected.
            return STATUS_SUCCESS;
        }
    }

    /**
     * Only clears the flag; scanning keeps running. Results stay ignored until connectWithCards
     * fails, connectDevice or handleCardResult resets the flag, or startScan sets it again.
     */
    private void disableResults() {
        resultsEnabled = false;
    }

    /**
     * The same steps as connectWithPrimaryCards, with the secondary search and LOG_SECONDARY.
     */
    private int connectWithSecondaryCards() {

        setBusy(true);
        List<Vcard> presentables = findSecondaryCards();
        if (currentDevice == null) {
            setBusy(false);
            return 6;
        }
        if (!isCurrentDeviceEligible()) {
            setBusy(false);
            return 1;
        }
        if (currentDevice.getAddressKey().equals(lastAddressKey)
                && !connection.isReadAllowed()) {
            setBusy(false);
            return 10;
        } else if (presentables == null || presentables.size() == 0) {
            setBusy(false);
            return 50;
        } else {
            lastAddressKey = currentDevice.getAddressKey();
            connection.flagPendingReconnect();
            disableResults();

            CardAuthenticator.authenticate(
                    context,
                    presentables,
                    LOG_SECONDARY);
            return STATUS_SUCCESS;
        }
    }

    /* Success codes */
    private static final int STATUS_SUCCESS = 5;

    /**
     * The same steps again, with the non-preferred search and LOG_TERTIARY.
     */
    private int connectWithTertiaryCards() {

        setBusy(true);
        List<Vcard> presentables = findNonPreferredCards();
        if (currentDevice == null) {
            setBusy(false);
            return 6;
        }
        if (!isCurrentDeviceEligible()) {
            setBusy(false);
            return 1;
        }
        if (currentDevice.getAddressKey().equals(lastAddressKey)
                && !connection.isReadAllowed()) {
            setBusy(false);
            return 10;
        } else if (presentables == null || presentables.size() == 0) {
            setBusy(false);
            return 50;
        } else {
            lastAddressKey = currentDevice.getAddressKey();
            connection.flagPendingReconnect();
            disableResults();

            CardAuthenticator.authenticate(
                    context,
                    presentables,
                    LOG_TERTIARY);
            return STATUS_SUCCESS;
        }

    }



    /**
     * Runs on the looper thread under scanLock for every repeat advertisement, so it must return
     * quickly during an attempt. checkPreconditions gives 18 while the connection is up or being
     * made.
     */
    private void connectInSequence() {

        /* Check device state */
        int status = checkPreconditions();
        if (status == 77) {
            sortDevices();
            return;
        } else if (status != 0) {
            return;
        }

        /* Sort devices by likely availability */
        sortDevices();

        /* Try the device groups in turn until one succeeds */
        status = connectWithPrimaryCards();

        // Once a group returns 5, results are disabled and the later groups are not tried.
        if (status == STATUS_SUCCESS || status == 85) {
            return;
        }
        // showErrorToast only shows a message for 50 and 79. Codes 6, 1 and 10 fall through
        // silently to the next device group.
        showErrorToast(LOG_PRIMARY, status);

        // Reached after 6, 1, 10 or 50 from the previous group. A device refused there is tried
        // again here only if it also belongs to this group.
        status = connectWithSecondaryCards();

        if (status == STATUS_SUCCESS || status == 85) {
            return;
        }
        showErrorToast(LOG_SECONDARY, status);

        status = connectWithTertiaryCards();

        if (status == STATUS_SUCCESS || status == 85) {
            return;
        }
        // After the last group a failure only shows its toast. The next repeat advertisement
        // starts the whole sequence again.
        showErrorToast(LOG_TERTIARY, status);
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Pre-conditions
    // /////////////////////////////////////////////////////////////////////////////

    /**
     * Checks whether a connection attempt may be started
     *
     * @return 0 if an attempt may be started, otherwise the reason code
     */
    private int checkPreconditions() {

        // The first failing check decides the code: 12 not scanning or Bluetooth off, 7 no
        // devices, 18 connection busy or being made, 10 writes not allowed or ArcBlue
        // unavailable, 15 tap monitor active. 0 allows an attempt.
        if (!isReadyToScan()) {
            return 12;
        } else if (devices.size() == 0) {

            /* Keep scanning */
            return 7;
        } else if (connection.isConnected() || connection.isConnecting()) {

            /* Do not interrupt connections */
            return 18;
        } else if (!connection.isWriteAllowed() || !ArcBlue.isAvailable()) {

            /* Keep scanning */
            return 10;
        } else {

            /* Do not attempt to scan while taptap is in progress */
            TaptapService taptapService = TaptapService.getInstance();
            // A null service counts as no active monitor.
            if (taptapService != null && taptapService.isMonitorActive())
                return 15;
        }
        return 0;
    }

    /**
     * Checks whether the device clock can be trusted
     *
     * @return 81 if the clock cannot be trusted, otherwise 0
     */
    private int checkDeviceTime() {

        // With tap enabled, the clock is always treated as untrusted and visitor cards are never
        // presented.
        if (AppSettings.isTapEnabled(context))
            return 81;

        /* If we haven't synchronized time, we can no longer use device */
        if (!ByteUtils.isCheckDue(context, 6 * 60 + 20)) {

            // isCheckDue is given 6 * 60 + 20 = 380. The clock comparison runs only when it
            // returns false.
            String sysdate = ByteUtils.currentTimestamp();
            // The device name must hold at least 23 characters, otherwise substring throws. Its
            // first 23 characters with "+0000" appended are compared with the system time.
            String rtcdate = AppSettings.getDeviceName(context).substring(0, 23) + "+0000";

            // Example: a result of 7,200,000, two hours, exceeds 3,600,000 and gives 81. The check
            // is made on the value as elapsedBetween returns it.
            long millis = ByteUtils.elapsedBetween(rtcdate, sysdate);

            // The limit is 1 * 60 * 60 * 1000 = 3,600,000 ms. A difference above that makes the
            // clock untrusted.
            return millis > 1 * 60 * 60 * 1000 ? 81 : 0;
        }
        // When the check is due, the clock passes without a comparison.
        return 0;
    }

    /**
     * Checks if the system is ready to start a connection attempt
     *
     * @return True if bluetooth is enabled and scanning is active
     */
    private boolean isReadyToScan() {

        // A null adapter means no Bluetooth adapter was found, so this is never ready.
        if (bluetoothAdapter == null) {
            return false;
        }
        // scanning is the flag that startScan sets, not a query of the system scanner.
        if (bluetoothAdapter.isEnabled() && scanning) {
            return true;
        }
        return false;
    }

    /**
     * Shuts down scanning temporarily
     */
    void resetScanState() {

        // The flags are cleared before stopScan, so the state reads as not scanning even when
        // stopScan returns early for lack of permission or with Bluetooth off.
        scanning = false;
        resultsEnabled = false;
        stopScan();
    }


    // ///////////////////////////////////////////////////////////////////////
    // / Scanner processes
    // ///////////////////////////////////////////////////////////////////////

    /**
     * If bluetooth is available, start scanning and returns 0 if successful.
     * Otherwise a number representing the specific error condition
     * <p>
     * Ensures that bluetooth is available to be used
     *
     * @return A number indicating valid start scan condition
     * or error number, as follows
     * 8 - Bluetooth permission required
     * 9 - Bluetooth not enabled
     * 13 - Scanning not allowed
     * 14 - Scanner not available
     * 19 - Already scanning
     */
    int startScan() {

        /* Must have bluetooth permission */
        if (!DeviceHelper.hasBluetoothPermission(context)) {
            return 8;
        }

        /* Must have bluetooth on */
        if (!isBluetoothEnabled()) {
            return 9;
        }

        /* Scanning must be allowed */
        if (!arcBlue.isScanAllowed()) {
            // Checked before setup, so a scan that is not allowed never creates the scanner.
            return 13;
        }

        /* Setup bluetooth if needed */
        if (leScanner == null || bluetoothAdapter == null) {
            initBluetooth();
        }

        /* Start the scan */
        if (leScanner != null && bluetoothAdapter != null) {

            // The check is made after setup, so a scan already running returns 19; a mode change
            // must reset the scan state first.
            if (isScanning()) {
                return 19;
            }

            // Settings are rebuilt on every start, so the scanMode chosen by the use*Scan methods
            // takes effect.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .build();

            // The same scanCallback object is used for every start and stop, because stopScan
            // identifies the scan by its callback.
            leScanner.startScan(scanFilters, scanSettings, scanCallback);

            // Results delivered before this line are dropped by the resultsEnabled check in
            // onScanResult.
            scanning = true;
            resultsEnabled = true;

            // 0 means a scan was started with the current scanMode.
            return 0;

        } else {

            /* Cannot scan */
            return 14;
        }
    }

    /**
     * Stops the LE scan if bluetooth can be used
     */
    private void stopScan() {

        if (!DeviceHelper.hasBluetoothPermission(context)) {
            return;
        }

        if (!isBluetoothEnabled()) {
            return;
        }

        /* Setup bluetooth if needed */
        if (leScanner == null || bluetoothAdapter == null) {
            initBluetooth();
        }

        if (leScanner != null && bluetoothAdapter != null) {
            try {
                // Exceptions from the platform call are printed and swallowed, so callers go on as
                // if the scan had stopped.
                leScanner.stopScan(scanCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the connection to schedule its recovery
     */
    private void beginConnectionAttempt() {
        // true is passed on to scheduleRecovery unchanged.
        connection.scheduleRecovery(true);
    }

    /**
     * Connects with a card, given the Vcards that will determine the scan
     * parameters
     *
     * @param vcards The list of cards that guide the connection and transaction
     * @return A status code, 5 or 85 if the attempt goes on
     */
    int connectWithCards(List<Vcard> vcards, int key) {

        /* Prepare for connecting */
        int status = connectDevice(vcards, key, false);

        /* Deal with failure */
        if (status != STATUS_SUCCESS && status != 85) {
            // On failure, scanning results are re-enabled so a later advertisement can start a new
            // attempt. For -1, connectDevice already did this, and repeating it has no further
            // effect.
            connection.clearConnecting();
            setBusy(false);
            resultsEnabled = true;
        }
        return status;
    }

    /**
     * Connects to device for notification / token creation
     *
     * @param vcards     The list of cards
     * @param key
     * @param serverTimeFetched
     * @return A status code, -1 if no device was selected
     */
    private int connectDevice(
            List<Vcard> vcards,
            int key,
            boolean serverTimeFetched) {


        /* Make sure device has been flagged for connecting */
        if (currentDevice == null) {
            // Happens when none of the finders, connectWithAllCards or connectToCard has selected
            // a device since the last search cleared currentDevice. The state is reset here as in
            // connectWithCards' failure path.
            connection.clearConnecting();
            setBusy(false);
            resultsEnabled = true;
            return -1;
        }

        /* If card has not been updated for visitors, update right away */
        if (!serverTimeFetched && hasUnsyncedVisitor(vcards) && ByteUtils.isNetworkAvailable(context)) {
            // Only on the first pass: the callback comes back in with serverTimeFetched true, so a
            // failed or empty fetch can't loop. Offline, the unsynced visitors are handled by
            // handleCardResult instead.
            fetchServerTime(vcards, key);
            // 85 means the attempt continues asynchronously in the Volley callback. Callers treat
            // it like success and do not reset busy or results.
            return 85;
        }

        /* Validate cards */
        if (hasVisitorCards(vcards)) {
            // handleCardResult removes cards from vcards in place. The session below is built from
            // whatever is left.
            int status = handleCardResult(vcards, key);

            // A failure here is 81, 82, 83 or 84. handleCardResult has already shown the toast and
            // reset busy, results and connecting.
            if (status != STATUS_SUCCESS) {
                return status;
            }
        }

        /* Give tap feedback unless the key is LOG_AUTO or LOG_NOTIFY */
        if (key != LOG_AUTO && key != LOG_NOTIFY) {
            // Vibrates for LOG_PRIMARY, LOG_SECONDARY and LOG_TERTIARY, and for any other key
            // value.
            DeviceHelper.vibrateTap(context);
        }

        // Recovery is scheduled before the new session replaces connection.session.
        beginConnectionAttempt();

        /* Create new credential session */
        connection.session = new SecureSession(
                (byte) 1,
                5000,
                2000
        );
        // Each attempt gets a new SecureSession whose first command byte is 0x40. revision holds
        // the key passed in, for example 2 for LOG_PRIMARY.
        connection.session.lastCommand = 0x40;
        // vcards is the list as handleCardResult left it, so visitor cards removed there are never
        // presented.
        connection.session.setCards(vcards);
        connection.session.revision = key;

        /* If the card store has not been assigned, set it to activeCard */
        if (connection.cardStore == null) {
            // Assigned only when unset; a card store already set on the connection is kept.
            connection.cardStore = arcBlue.getActiveCard();
        }

        arcBlue.getActiveCard().setActive(true);


        /* Prepare the nonce source */
        NonceSource.prepare(context);


        /* Get the device the tap was placed on */
        connection.device = currentDevice;
        // The session's reader and connection.device are the same cloned BleDevice.
        connection.session.reader = connection.device;

        /* Start the session timer */
        connection.timer = new ElapsedTimer();
        // The timer starts before the GATT connect is even posted.
        connection.timer.start();

        /* We need to be on main thread to work with connections */
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The connectGatt overload taking a transport exists only from API 23, hence the
                // guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // autoConnect false asks for a direct connection. The events of this
                    // connection arrive on connection.gattCallback.
                    connection.device.getDevice().connectGatt(context,
                            false,
                            connection.gattCallback,
                            BluetoothDevice.TRANSPORT_LE);
                }
            }
        });

        // busy is cleared as soon as the connect is posted, before GATT connects. Results stay
        // disabled, so scans are still not parsed.
        setBusy(false);

        // 5 once the connect is posted. The GATT outcome comes later through gattCallback, and the
        // connect timeout is not armed here.
        return STATUS_SUCCESS;
    }

    /**
     * Fetches the server time, in order to update visitor statuses before recording
     * any log events.
     *
     * @param vcards The list of vcards to update
     * @param key    The UI status flag to update
     */
    private void fetchServerTime(final List<Vcard> vcards, final int key) {

        // Volley delivers responses and errors on the main thread, so connectDevice runs there
        // when the answer arrives.
        RequestQueue queue = VolleyHelper.getInstance(context).getRequestQueue();
        String requestUrl = "https://api.example/api/MobileUtil/GetServerCurrentTime";
        StringRequest request = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            // extractTime reads the answer's "time" field. A reply that can't be
                            // read gives null, and the attempt goes on without updating any state.
                            final String serverDateTime = PayloadParser.extractTime(response);
                            if (serverDateTime != null) {

                                ActiveCard activeCard =
                                        ActiveCard.getInstance(context);

                                for (int i = 0; i < vcards.size(); i++) {
                                    // Visitor cards that are not before the server time get state
                                    // 1 in both ActiveCard and the Vcard, so they count as synced
                                    // on re-entry. If ActiveCard is null they stay at 0 and are
                                    // removed later by removeUnsyncedCards.
                                    if (vcards.get(i).isVisitor() && !(vcards.get(i)).isBefore(serverDateTime)) {
                                        if (activeCard != null) {
                                            activeCard.setCardState(vcards.get(i).getConfName(), 1);
                                            vcards.get(i).setState(1);
                                        }
                                    }
                                }

                                // serverTimeFetched true: this pass skips the fetch and goes
                                // straight to the card checks. The returned status is not needed,
                                // because every failure path of connectDevice resets the state
                                // itself.
                                connectDevice(vcards, key, true);

                            } else {
                                // Without a time in the answer, the card states stay as they were,
                                // and unsynced visitors are removed later by handleCardResult.
                                connectDevice(vcards, key, true);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request still continues the attempt, using the cards' current states.
                connectDevice(vcards, key, true);
            }
        });
        queue.add(request);
    }

    /**
     * Retrieves the cards of a device that can be refreshed and starts
     * the authentication with them
     *
     * @return An error number corresponding to status
     */
    int connectWithAllCards() {

        /* Check device state */
        int status = checkPreconditions();
        // Precondition codes are returned unchanged: 12, 7, 18, 10 or 15.
        if (status != 0) {

            return status;
        }

        // No sort is made here, so devices are tried in the order left by the last
        // connectInSequence.
        synchronized (scanLock) {

            // busy is raised inside scanLock, so no parse can run while this search changes
            // currentDevice.
            setBusy(true);

            /* Find cards on a device that can be refreshed */
            List<Vcard> presentables = findRefreshableCards();

            if (currentDevice == null) {
                setBusy(false);
                return 6;
            }
            // A device chosen while its refresh is requested is refused with 10, even when
            // findRefreshableCards selected it for that reason.
            if (currentDevice.refreshRequested) {
                setBusy(false);
                return 10;
            }
            if (!isCurrentDeviceEligible()) {
                setBusy(false);
                return 1;
            }
            if (currentDevice.getAddressKey().equals(lastAddressKey)
                    && !connection.isReadAllowed()) {
                setBusy(false);
                return 10;
            }
            if (presentables == null || presentables.size() == 0) {
                setBusy(false);
                return 50;
            }
            // Proceeds like the group paths, but with LOG_NOTIFY, so a later connect toast also
            // releases TaptapService.statusBusy.
            lastAddressKey = currentDevice.getAddressKey();
            connection.flagPendingReconnect();
            disableResults();

            CardAuthenticator.authenticate(
                    context,
                    presentables,
                    LOG_NOTIFY);
        }
        // Returned outside the lock. Every failure inside it has already returned with busy
        // cleared.
        return STATUS_SUCCESS;
    }

    /**
     * Connects to device for notification / token creation
     *
     * @return A status code id
     */
    int connectToCard(Vcard vcard, byte button) {

        /* Check device state */
        int status = checkPreconditions();
        if (status != 0) {

            return status;
        }

        synchronized (scanLock) {

            setBusy(true);

            /* Get a nearby device with card credentials */
            currentDevice = findDeviceForCard(vcard, button);
            // findDeviceForCard clears currentDevice and returns a clone, which is assigned here;
            // null gives 6.
            if (currentDevice == null) {
                setBusy(false);
                return 6;
            }
            // A device that findDeviceForCard admitted only because refreshRequested is set is
            // refused here with 10.
            if (currentDevice.refreshRequested) {
                setBusy(false);
                return 10;
            }
            if (!isCurrentDeviceEligible()) {
                setBusy(false);
                return 1;
            }
            if (currentDevice.getAddressKey().equals(lastAddressKey)
                    && !connection.isReadAllowed()) {
                setBusy(false);
                return 10;
            }

            // The card is looked up again by name in the active card, and a missing one gives 99.
            // This full card, not the argument, is the one checked and presented.
            Vcard fullCard = arcBlue.getActiveCard().findCard(vcard.getConfName());
            // 99 when the active card no longer holds a card with that conf name.
            if (fullCard == null) {
                setBusy(false);
                return 99;
            }

            /* Determine if device allows this card to authenticate on-the-fly */
            if (!ByteUtils.isNetworkAvailable(context) &&
                    fullCard.isScreenUnlockRequiredToAuth()) {
                // Offline, a card that requires the screen to be unlocked for authentication is
                // refused with 79.
                setBusy(false);
                return 79;
            }
            /* Connects to the device with cards */
            List<Vcard> vcards = new ArrayList<>();
            // A list with one card, so the visitor checks in connectDevice apply to this card
            // alone.
            vcards.add(fullCard);

            // matchesCard is checked again, on the clone and with the full card, which may differ
            // from the argument used in the search.
            if (currentDevice.matchesCard(fullCard)) {
                lastAddressKey = currentDevice.getAddressKey();
                connection.flagPendingReconnect();
                disableResults();
                CardAuthenticator.authenticate(
                        context,
                        vcards,
                        LOG_AUTO);

                // LOG_AUTO makes connectDevice skip the tap vibration.
                return STATUS_SUCCESS;
            } else {
                setBusy(false);
                // 50 also when the device matched the argument card but not the full card.
                return 50;
            }
        }
    }

    /**
     * Returns whether this device contains any visitor cards within the batch
     * of cards
     *
     * @param vcards The cards to scan over
     * @return
     */
    private boolean hasVisitorCards(List<Vcard> vcards) {
        // Null entries are skipped, here and in the other card scans below.
        for (Vcard vcard : vcards) {
            if (vcard != null && vcard.isVisitor()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether this device contains any unsynced visitor cards
     * within the batch of cards
     *
     * @param vcards The cards to scan over
     * @return
     */
    private boolean hasUnsyncedVisitor(List<Vcard> vcards) {
        for (Vcard vcard : vcards) {
            // State 0 marks a visitor card not yet checked against the server time;
            // fetchServerTime sets 1.
            if (vcard != null && vcard.isVisitor() && vcard.getState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles device clock check and card status result,
     * to determine if a card should be used for credential
     * presentation.
     *
     * @param vcards The cards to present
     * @param key    The UI notification key
     * @return 5 if card status found successfully
     */
    private int handleCardResult(List<Vcard> vcards, int key) {

        /* Check if the device clock can be trusted */
        if (checkDeviceTime() != 0) {

            /* Only present non-visitor cards */
            removeVisitorCards(vcards);

            /* No cards available to present */
            if (vcards.isEmpty()) {

                // Each failure path here already shows the toast and re-enables results. A caller
                // returning this status must not wait for a further reset.
                showConnectToast(key, 81);

                /* If cannot connect for some reason, just clear key */
                connection.clearConnecting();
                resultsEnabled = true;
                setBusy(false);

                // Non-visitor cards survive a failed clock check, so 81 comes only when every card
                // was a visitor.
                return 81;
            }
        } else {

            /* Remove unsynced visitor cards */
            int remCount = removeUnsyncedCards(vcards);

            /* No cards available to present */
            if (vcards.isEmpty()) {

                // Offline the code is 84, whatever was removed. Online, more than one removed card
                // gives 83, and one or none gives 82. Example: two unsynced visitors removed while
                // online give 83.
                if (!ByteUtils.isNetworkAvailable(context)) {

                    // showConnectToast is throttled, so a second failure within 2000 ms returns
                    // its code without a toast.
                    showConnectToast(key, 84);

                    /* If cannot connect for some reason, just clear key */
                    connection.clearConnecting();
                    resultsEnabled = true;
                    setBusy(false);
                    return 84;
                } else if (remCount > 1) {

                    showConnectToast(key, 83);

                    /* If cannot connect for some reason, just clear key */
                    connection.clearConnecting();
                    resultsEnabled = true;
                    setBusy(false);
                    return 83;
                } else {

                    showConnectToast(key, 82);

                    /* If cannot connect for some reason, just clear key */
                    connection.clearConnecting();
                    resultsEnabled = true;
                    setBusy(false);
                    return 82;
                }
            }
        }
        // Also 5 when a failed clock check removed only some cards; the remaining cards are
        // presented.
        return STATUS_SUCCESS;
    }

    /**
     * Removes all visitor cards from a list of cards
     *
     * @param vcards The list of cards to modify
     */
    private void removeVisitorCards(List<Vcard> vcards) {
        for (Vcard vcard : new ArrayList<>(vcards)) {
            // Iterating over a copy lets elements be removed without a
            // ConcurrentModificationException. Duplicate references are each removed on their own
            // pass.
            if (vcard != null && vcard.isVisitor()) {
                vcards.remove(vcard);
            }
        }
    }

    /**
     * Removes all unsynced cards from a list of cards
     *
     * @param vcards The list of cards to modify
     */
    private int removeUnsyncedCards(List<Vcard> vcards) {
        // The count of removed cards lets handleCardResult choose between 82 and 83.
        int count = 0;
        for (Vcard vcard : new ArrayList<>(vcards)) {
            if (vcard != null && vcard.isVisitor() && vcard.getState() == 0) {
                vcards.remove(vcard);
                count++;
            }
        }
        return count;
    }

    /**
     * Checks if bluetooth is enabled
     *
     * @return True if bluetooth is enabled for the mobile device
     */
    private boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Checks if scanning is active
     *
     * @return True if a scan is currently in progress
     */
    boolean isScanning() {
        // The local flag. It stays true after a scan failure until resetScanState clears it.
        return scanning;
    }

    /**
     * Sets a lock of the current list of devices which can update
     * currentDevice
     *
     * @param busy True to engage lock, false to disengage
     */
    private void setBusy(boolean busy) {
        // Read by onScanResult on another thread, which is why the field is volatile.
        this.busy = busy;
    }


    /**
     * Checks if there is a current card authentication in progress
     *
     * @return True if an authentication seems to be in process
     */
    boolean isConnectionActive() {
        // True while the connection reports itself connected. The scan timeout and
        // checkPreconditions use it together with isConnected.
        return connection.isConnected();
    }

    /**
     * Checks if there is an active connection with a
     * card
     *
     * @return True if a connection with a card is in progress,
     * or, False if there is no connection
     */
    boolean isConnected() {
        // Returns connection.isConnecting(), the state while a connection is being made, not the
        // connected state.
        return connection.isConnecting();
    }

    /**
     * Finds a match for a card within the list of devices, so that matching
     * credentials can be retrieved within a reading session
     *
     * @param vcard       The vcard to match
     * @param button      The remote button to match
     * @return The device, null if not found
     */
    private BleDevice findDeviceForCard(Vcard vcard, byte button) {

        // Cleared here as well as by the caller's assignment, so currentDevice is null for the
        // whole search.
        currentDevice = null;

        for (BleDevice device : devices) {
            // The device must be available and match the card. It must also match the remote
            // button, unless a refresh was requested. A clone is returned, and currentDevice is
            // cleared as a side effect; the caller assigns the result.
            if (device.isAvailable() && device.matchesCard(vcard)) {

                /* Even if the device does not have memory of having received
                 * this card, we can refresh it, as long as it is available
                 * for reading */
                if (device.matchesRemoteButton(button) || device.refreshRequested) {

                    /* Clone current device, to prevent it from getting
                     * reset by other threads in aggressive scanning */
                    return device.clone();
                }
            }
        }
        return null;
    }

    /**
     * Verifies that the device is available and given sufficient strength to
     * be used as a connection to a specific reader.
     *
     * @return True if currentDevice has permission to be used to read cards
     */
    private boolean isCurrentDeviceEligible() {
        // Kinds 2 and 3 need at least 5 beacons and kind 4 needs at least 12. Every kind needs at
        // least one frame, and any other kind is never eligible. currentDevice must be non-null
        // here.
        if (currentDevice.getKind() == 2) {

            // Example: kind 2 with 5 beacons and 1 frame passes; with 4 beacons, or with 0 frames,
            // it fails.
            return currentDevice.getBeaconCount() >= 5 &&
                    currentDevice.getFrameCount() >= 1;
        } else if (currentDevice.getKind() == 3) {

            return (currentDevice.getBeaconCount() >= 5 &&
                    currentDevice.getFrameCount() >= 1);
        } else if (currentDevice.getKind() == 4) {

            // Kind 4 with 11 beacons fails, however many frames it has.
            return (currentDevice.getBeaconCount() >= 12 &&
                    currentDevice.getFrameCount() >= 1);
        }
        return false;
    }

    /**
     * Cancels the connection timeout
     */
    private void cancelConnectTimeout() {
        try {
            // Before the first scheduleConnectTimeout the handler is null. The exception from
            // removeCallbacks is caught and printed.
            connectTimeoutHandler.removeCallbacks(connectTimeout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels the scan timeout
     */
    private void cancelScanTimeout() {
        try {
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the scan timeout, switching to balanced scanning meanwhile
     */
    private void scheduleScanTimeout() {

        if (scanTimeoutHandler == null) {
            // Created on the main looper, so the timeout runnable, and the mode switch it makes,
            // run on the main thread.
            scanTimeoutHandler = new Handler(context.getMainLooper());
        }

        // This may restart the scan in balanced mode before the 30 second timer is armed.
        useBalancedScan();

        /* Cancel any previously scheduled timeouts */
        cancelScanTimeout();

        // Example: an advertisement at 0 s followed by none switches to low power at 30 s; another
        // advertisement at 20 s moves that switch to 50 s.
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT);
    }

    /**
     * Releases a device once a connection is over, together with its
     * entry in the list of devices
     *
     * @param device The device used for the connection
     */
    void releaseDevice(BleDevice device) {
        // A null device only cancels the connect timeout.
        if (device != null) {
            for (BleDevice known : devices) {
                // Matched by address key; only the first match in the list is released.
                if (known.getAddressKey().equals(device.getAddressKey())) {
                    known.release();
                    break;
                }
            }
            // Both the list entry with the same address key and the passed object are released,
            // since the passed device may be a clone.
            device.release();
        }
        // Cancelled whether or not the device was found, so a finished connection is not stopped
        // later by the timeout.
        cancelConnectTimeout();
    }

    /**
     * Sets the connect timeouts
     */
    void scheduleConnectTimeout(int timeoutMillis) {

        // A main-looper handler, created on first use.
        if (connectTimeoutHandler == null) {
            connectTimeoutHandler = new Handler(context.getMainLooper());
        }

        /* Cancel any previously scheduled timeouts (safety measure) */
        cancelConnectTimeout();

        // Example: 5000 gives a stop after 5001 ms. Each schedule cancels the previous one first,
        // so at most one stop is pending.
        connectTimeoutHandler.postDelayed(
                connectTimeout,
                timeoutMillis + 1);
    }

    /**
     * Parses a BLE advertisement record and records the device if it
     * is a reader
     */
    private void parseAdvertisement(
            BluetoothDevice device,
            int rssi,
            byte[] record) {

        /* Packet should be parsable */
        boolean serviceFound = false;
        boolean contentFound = false;
        byte[] content = null;
        try {

            AdvertisementParser parser = AdvertisementParser.getInstance();
            // An exception from parsing lands in the catch below, which clears busy and drops the
            // record.
            List<Packet> packets = parser.parse(record);

            /* Iterate over packets */
            for (Packet packet : packets) {

                /* Process manufacturer packet */
                if (packet.getType() == 0xFF) {

                    // Data that is null, like any length other than 12, drops the record.
                    byte[] contentBytes = packet.getData();
                    // A manufacturer packet of any length other than 12 bytes, or with other
                    // leading bytes, makes the whole advertisement be dropped through the return
                    // statements below. It does not merely skip this packet.
                    if (contentBytes != null && contentBytes.length == 12) {
                        // Java bytes are signed, so a negative byte is shifted into 0..255 before
                        // the comparison. For example, a byte of -68 becomes -68 + 256 = 188.
                        int byte1 = contentBytes[0] < 0 ?
                                contentBytes[0] + 256 : contentBytes[0];
                        int byte2 = contentBytes[1] < 0 ?
                                contentBytes[1] + 256 : contentBytes[1];
                        // Both leading bytes must match exactly. The bytes after them are the
                        // reader's content.
                        if (byte1 == 188 && byte2 == 81) {
                            contentFound = true;
                            // The content starts after the two checked bytes.
                            content = ByteUtils.copyRange(
                                    contentBytes,
                                    2,
                                    10);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }

                    /* Process GUID list packet */
                } else if (packet.getType() == 0x03) {

                    /* Validate head of the service UUID list */
                    byte[] serviceBytes = packet.getData();
                    // The service list must begin with the two bytes of expectedPrefix.
                    if (ByteUtils.startsWith(
                            serviceBytes,
                            expectedPrefix)) {
                        serviceFound = true;
                    } else {
                        // A service UUID list that does not start with expectedPrefix also
                        // discards the whole advertisement.
                        return;
                    }
                }
            }

            /* Advertisements must have these flags */
            if (!contentFound || !serviceFound) {


                // Example: a record with the manufacturer packet but no service list ends here,
                // and nothing is recorded.
                return;
            }

            // On API 23 and lower, every valid reader advertisement re-arms the 30 second timeout
            // and returns the scanner to balanced mode. Low power is reached only after 30 seconds
            // with no matching advertisement.
            if (Build.VERSION.SDK_INT <= 23) {
                scheduleScanTimeout();
            }

            /* Post device content to list of candidates */
            onDeviceFound(device, rssi, content);


        } catch (Exception e) {
            // An attempt that failed part way must not leave later results ignored.
            setBusy(false);
            e.printStackTrace();
        }
    }

    /**
     * Updates a known device and tries to connect, or adds a new device
     * to the list of devices
     *
     * @param device
     */
    private void onDeviceFound(
            BluetoothDevice device,
            int rssi,
            byte[] content) {

        /* Update device list before scheduling */
        for (int i = 0; i < devices.size(); i++) {
            // Devices are matched by MAC address. A known reader is updated and then triggers a
            // connection attempt. A new reader is only added to the list, so the first
            // advertisement from a reader never starts a connection; a second one must arrive.
            if (devices.get(i).getDevice().getAddress().equals(device.getAddress())) {
                // The stored device is updated in place, so references to it, including its place
                // in the sorted list, see the new values.
                devices.get(i).updateFrom(device, rssi, content);
                // Dispatched for every advertisement from a known reader, before the connection
                // attempt and whatever that attempt returns.
                BleDeviceDispatcher.dispatchUpdateDevice(context, devices.get(i));
                // Runs on the looper thread under scanLock, and each repeat advertisement from any
                // known reader tries the whole sequence again.
                connectInSequence();
                return;
            }
        }

        /* Add new device to list */
        devices.add(new BleDevice(context, device, rssi, content, arcBlue));
        // The new device is always the last element, so it is the one dispatched.
        BleDeviceDispatcher.dispatchNewDevice(context, devices.get(devices.size() - 1));
    }

    /**
     * Shows a toast to indicate connection failure
     */
    private void showErrorToast(int key, int errorCode) {

        /* Throttle the number of messages */
        if (System.currentTimeMillis() < lastToastMillis + 2000) {
            // A 2000 ms throttle: a toast within two seconds of the last one shown is skipped,
            // even for a different code.
            return;
        }

        // Codes other than 79 and 50 show nothing and leave the throttle clock unchanged.
        switch (errorCode) {

            /* App requires security to use at the moment */
            case 79: {
                // makeText needs a looper on the calling thread; the parse thread, which reaches
                // this through connectInSequence, has one.
                Toast.makeText(context, context.getResources()
                                .getString(R.string.toast_phone_not_secured),
                        Toast.LENGTH_SHORT)
                        .show();
                lastToastMillis = System.currentTimeMillis();
                break;
            }
            case 50: {
                Toast.makeText(context, context.getResources()
                                .getString(R.string.toast_contact_NoSiteCode),
                        Toast.LENGTH_SHORT)
                        .show();
                lastToastMillis = System.currentTimeMillis();
                break;
            }
        }
    }

    /**
     * Shows a Toast message derived from the connection status
     */
    private void showConnectToast(int key, int status) {

        /* Throttle the number of messages */
        if (System.currentTimeMillis() < lastErrorToastMillis + 2000) {
            return;
        }

        // Only 81 to 84 show a message, and only they reset lastErrorToastMillis.
        switch (status) {

            /* Clock needs to be synchronized */
            case 81: {
                Toast.makeText(context, context.getResources()
                                .getString(R.string.toast_revoke_defunct),
                        Toast.LENGTH_SHORT)
                        .show();

                lastErrorToastMillis = System.currentTimeMillis();
                break;
            }
            case 82: {
                Toast.makeText(context, context.getResources()
                                .getString(R.string.toast_card_inactive),
                        Toast.LENGTH_SHORT)
                        .show();

                lastErrorToastMillis = System.currentTimeMillis();
                break;
            }
            case 83: {
                Toast.makeText(context, context.getResources()
                                .getString(R.string.toast_cards_inactive),
                        Toast.LENGTH_SHORT)
                        .show();

                lastErrorToastMillis = System.currentTimeMillis();
                break;
            }
            case 84: {
                Toast.makeText(context, context.getResources()
                                .getString(R.string.toast_no_internet_visitor),
                        Toast.LENGTH_SHORT)
                        .show();

                lastErrorToastMillis = System.currentTimeMillis();
                break;
            }
        }

        /* Release the tap service busy flag */
        if (key == LOG_NOTIFY) {
            // LOG_NOTIFY attempts release the tap service flag here whatever the status shown.
            TaptapService.statusBusy = false;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // / Startup
    // //////////////////////////////////////////////////////////////////////

    /**
     * Create a singleton instance
     *
     * @param context The service context
     * @return An instance of ReaderScanner
     */
    static ReaderScanner getInstance(Context context, ArcBlue arcBlue) {

        // Only the first call's context and ArcBlue are kept. Later arguments are ignored.
        if (instance == null) {
            // The constructor starts scanning when scanning is allowed, so the first getInstance
            // call also begins scanning.
            instance = new ReaderScanner(context, arcBlue);
        }
        return instance;
    }

    /**
     * Looper class to process advertisements on a separate thread
     */
    private class LooperThread extends Thread {

        /**
         * Null until run has prepared the looper. onScanResult drops results while it is null.
         */
        public Handler handler;

        @Override
        public void run() {

            // prepare binds a new looper to this thread, so the Handler created with no argument
            // posts to it. loop then keeps the thread running the posted parses.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }
}
