/*
 * The SDK's entry object. getInstance builds it and loads the settings; activate then fills an
 * empty card store, creates the scan manager, schedules the update job and starts the tap service.
 * Scan and connection calls forward to manager, which stays null until activate runs, so they must
 * come after it. Listener calls go to static dispatchers, except UpdateListeners, which are kept
 * here. The static flags updateInProgress and active are shared with services that have no
 * instance at hand.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's facade: one instance per application. getInstance loads the settings; activate() sets
 * the rest up (card store, the device's own cards, the scan manager and the update job). The rest
 * hands on to the scan manager (ReaderScanner), the card store (ActiveCard) and the dispatchers.
 */
public final class ArcBlue {

    // Holds the application context for code that has no context of its own (Vcard).
    static final class Holder {
        /**
         * Set by every constructor, so it always holds the latest instance's application context.
         */
        Context context;
    }

    static final Holder holder = new Holder();

    // Set while UpdationJobService runs an update.
    static volatile boolean updateInProgress = false;

    // Cleared for 5 s after an NFC exchange, so BLE leaves the reader alone.
    private static volatile boolean active = true;

    /**
     * Replaced whenever getInstance sees a different application context.
     */
    private static ArcBlue instance;

    // The cards are ready when the main thread has nothing queued.
    static final class CardSet {
        final MessageQueue ready = Looper.getMainLooper().getQueue();
    }

    final CardSet cardSet = new CardSet();

    Context appContext;
    ReaderScanner manager;
    // Set by the update tasks while they run.
    volatile boolean updating = false;

    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates the live
     * list that getUpdateListeners returns.
     */
    private final List<UpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    private ArcBlue(Context context) {
        this.appContext = context.getApplicationContext();
        holder.context = this.appContext;
        // Until the settings are loaded every settings key is null; the card store's key is
        // derived from them, so they are loaded before anything can open the store.
        AppSettings.loadAllSettings(this.appContext);
    }

    // One instance per application.
    public static synchronized ArcBlue getInstance(Context context) {
        // A new instance reloads the settings and has no manager until its own activate runs.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ArcBlue(context);
        }
        return instance;
    }

    // The instance made by getInstance(Context), or null before that.
    static synchronized ArcBlue getInstance() {
        return instance;
    }

    static void setActive(boolean value) {
        active = value;
    }

    static boolean isAvailable() {
        return active;
    }

    /**
     * Opens the card store, creates the device's own cards when the store has none, starts the
     * scan manager and schedules the update job (the settings are loaded by getInstance).
     */
    public void activate() {
        ActiveCard store = getActiveCard();
        // Cards are seeded only into an empty store, so repeated activate calls do not add the two
        // own cards again.
        if (store.getCards().isEmpty()) {
            store.addCard(Vcard.createVcard(appContext, false));
            store.addCard(Vcard.createPlusVcard(appContext));
        }
        manager = ReaderScanner.getInstance(appContext, this);
        scheduleUpdateJob();
        // The tap service (foreground from API 26) watches for a tap-tap near a reader
        Intent taptap = new Intent(appContext, TaptapService.class);
        // From API 26 a background app must start services as foreground services, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) appContext.startForegroundService(taptap);
        else appContext.startService(taptap);
    }

    ActiveCard getActiveCard() {
        return ActiveCard.getInstance(appContext);
    }

    public List<Vcard> getVcardList() {
        return getActiveCard().getCards();
    }

    public int startScan() {
        // Requires activate first; before it, manager is null.
        return manager.startScan();
    }

    public void stopScan() {
        manager.resetScanState();
    }

    public boolean isScanning() {
        // The null check makes this false before activate instead of throwing.
        return manager != null && manager.isScanning();
    }

    public boolean isBluetoothOn() {
        return DeviceHelper.isBluetoothEnabled();
    }

    // Scanning needs the Bluetooth and location permissions.
    boolean isScanAllowed() {
        // Both checks must pass; coarse location is checked by its permission name.
        return DeviceHelper.hasBluetoothPermission(appContext)
                && appContext.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    // Presents every card to the nearest reader; the result code of the attempt.
    public int getStatus() {
        return manager.connectWithAllCards();
    }

    public int authenticate(List<Vcard> vcards, int key) {
        return manager.connectWithCards(vcards, key);
    }

    public int connectDeviceForRemote(Vcard vcard, byte button) {
        return manager.connectToCard(vcard, button);
    }

    public void downloadVcard(String uuid, String host, int opType) {
        new CardDownload(appContext).start(uuid, host, opType);
    }

    public void setOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        VcardOnlineDispatcher.addListener(listener);
    }

    public void removeOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        VcardOnlineDispatcher.removeListener(listener);
    }

    public void setOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        CardAuthenticator.setListener(listener);
    }

    void addListener(BleCommListener listener) {
        MessageSender.addListener(listener);
    }

    void removeListener(BleCommListener listener) {
        MessageSender.removeListener(listener);
    }

    void addListener(TaptapCallback listener) {
        BleDeviceDispatcher.addListener(listener);
    }

    void removeListener(TaptapCallback listener) {
        BleDeviceDispatcher.removeListener(listener);
    }

    void addListener(UpdateListener listener) {
        updateListeners.add(listener);
    }

    void removeListener(UpdateListener listener) {
        updateListeners.remove(listener);
    }

    List<UpdateListener> getUpdateListeners() {
        return updateListeners;
    }

    // A card session with a reader is running.
    boolean isBusy() {
        // False before activate, when there is no manager.
        return manager != null && manager.isConnectionActive();
    }

    // An update job holds the cards.
    boolean hasPending() {
        return updateInProgress;
    }

    boolean isUpdating() {
        return updating;
    }

    boolean isSuspended() {
        return !active;
    }

    // Schedules the hourly update job (380) unless it is scheduled already.
    void scheduleUpdateJob() {
        // isCheckDue is true while job 380 is pending, so repeated activate calls schedule it
        // once. 3600000 ms is one hour; the job is not persisted and needs some network.
        if (!ByteUtils.isCheckDue(appContext, 380)) {
            ByteUtils.scheduleJob(appContext, 380, false, null, 3600000L);
        }
    }
}
