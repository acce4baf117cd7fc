/*
 * Drives one Bluetooth LE session with a reader as a state machine held in the state field.
 * Connecting and service discovery lead to polling a control characteristic, then a nonce
 * handshake, then a MAC check against the reader's challenge, and finally a chained exchange of
 * encrypted blocks closed by a MAC from each side. Each GATT callback reads the current state,
 * does one step, sets the next state and queues the next read or write on the main handler, so
 * every completed read or acknowledged write triggers the following step. Writes go to the setup
 * characteristic; reads come from the control, data and command characteristics of one service.
 * Teardown through closeGatt reports the disconnect and wipes the session keys, and the read and
 * write permits come back only after delays posted on timerHandler.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the GATT exchange with a reader.
 */
final class GattSessionManager {

    /**
     * The one shared instance, created by the first call to obtain; later calls return it and
     * ignore their arguments.
     */
    private static GattSessionManager instance;
    /**
     * Set by flagPendingReconnect and cleared by closeGatt; if it is still set when the recovery
     * task runs, the connecting and connected flags are cleared.
     */
    private static boolean reconnectPending;
    /**
     * Set by scheduleRecovery and cleared when a connection comes up, so the delayed recovery task
     * restores the permits only if no connection succeeded in the meantime.
     */
    private static boolean recoveryScheduled;
    // The permission to read or write.
    private volatile boolean readAllowed = true;
    /**
     * Both permits are cleared by resetPermits on each connection attempt and by scheduleRecovery,
     * and return only when the runnables posted by rescheduleTimers or the recovery task run; they
     * are volatile because other threads poll them through isReadAllowed and isWriteAllowed.
     */
    private volatile boolean writeAllowed = true;

    // The device being connected to.
    BleDevice device;

    /**
     * Counts reconnects after a disconnect during setup; the fifth one refreshes the GATT cache
     * first, and closeGatt resets the count to zero.
     */
    private int connectAttempts = 0;
    /**
     * Set on STATE_CONNECTED and read by closeGatt to decide whether a disconnect is broadcast.
     */
    private volatile boolean connected = false;
    private volatile boolean connecting = false;

    /**
     * Set when the nonce write of state 3 is acknowledged and cleared on service discovery;
     * handleControlByte keeps polling the control characteristic only while this is set and bit 7
     * of the status byte is set.
     */
    private boolean writeAcknowledged = false;

    // Stores the data read from control characteristic.
    SecureSession session;

    // The current step of the exchange.
    private int state = 0x63;

    /**
     * Commands seen during the current connection.
     */
    private List<Integer> responseBuffer;

    // The last GATT connection.
    private BluetoothGatt gatt;

    /**
     * Allows reading again.
     */
    private Runnable readPermitRunnable = new Runnable() {
        // Posted by rescheduleTimers after readPermitDelayMs; besides allowing reads it moves the
        // scanner from the low-latency mode set there back to balanced mode.
        public void run() {
            listener.useBalancedScan();
            readAllowed = true;
        }
    };

    /**
     * Posted by rescheduleTimers after writePermitDelayMs; unlike the read permit it leaves the
     * scan mode alone.
     */
    private Runnable restoreWritePermit = new Runnable() {
        public void run() {
            writeAllowed = true;
        }
    };

    /**
     * Listens for the change in state.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Notifications only reach the superclass; every step of the exchange is driven by
        // explicit reads and write acknowledgements.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // Every completed read, successful or not, restarts the scanner's connection timeout
            // with 0xdac.
            listener.scheduleConnectTimeout(0xdac);

            if (ch == null) {
                disconnectGatt(gatt, false);
                return;
            }

            // A failed read is retried on the same characteristic, looked up again by its UUID; a
            // failed read of any other characteristic ends the connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (ch.getUuid().toString().contains("00004304")) {
                    readLater(gatt, findControlCharacteristic(gatt));
                } else if (ch.getUuid().toString().contains("00004303")) {
                    // Before the data characteristic is read again, waits 200 ms (0xc8) if the
                    // device reports ready, as beginKeyExchange does before the first data read.
                    if (device != null && device.isReady()) {
                        pause(0xc8);
                    }
                    readLater(gatt, findDataCharacteristic(gatt));
                } else if (ch.getUuid().toString().contains("00004302")) {
                    readLater(gatt, findCommandCharacteristic(gatt));
                } else {
                    disconnectGatt(gatt, false);
                }
                return;
            }

            // Keeps the latest connection so that stop can close it.
            GattSessionManager.this.gatt = gatt;

            // A successful value is routed by UUID: control to processNotification, data to
            // handleDataResponse, command to handleCommandResponse; any other UUID is ignored.
            if (ch.getUuid().toString().contains("00004304")) {
                processNotification(gatt, ch);
            } else if (ch.getUuid().toString().contains("00004303")) {
                handleDataResponse(gatt, ch);
            } else if (ch.getUuid().toString().contains("00004302")) {
                handleCommandResponse(gatt, ch);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {

            // Any write acknowledgement also restarts the connection timeout.
            listener.scheduleConnectTimeout(0xdac);

            GattSessionManager.this.gatt = gatt;

            // device is dereferenced before the switch, so a write acknowledgement needs a device
            // set; only state 0xc uses these bytes.
            byte[] fragment = device.getPendingBytes();

            switch (state) {
                // Acknowledgement of the handshake nonce written by startHandshake or
                // handleResponse.
                case 3:
                    writeAcknowledged = true;
                    beginKeyExchange(gatt);
                    break;
                // The retry challenge (6) and the pad block (8) both continue by reading the
                // command characteristic in state 7.
                case 6:
                    state = 7;
                    readLater(gatt, findCommandCharacteristic(gatt));
                    break;
                case 8:
                    state = 7;
                    readLater(gatt, findCommandCharacteristic(gatt));
                    break;
                // Reached when the pad block written after a matching MAC in state 7 is
                // acknowledged; the current block is chained CBC-style: XOR with keyBlock, encrypt
                // with the derived key, and keep the ciphertext as the next keyBlock.
                case 9: {
                    byte[] block = session.getCurrentBlock();
                    byte[] result = ByteUtils.xor(session.keyBlock, block);
                    byte id = session.nextInputByte();

                    CommandRouter.forwardRequest(context, session, id, block);

                    result = CryptoUtil.encrypt(session.getDerivedKey(), result);
                    session.keyBlock = result;
                    // The packet is two header bytes, command and block id, followed by the
                    // ciphertext.
                    byte[] packet = ByteUtils.concat(new byte[2], result);
                    packet[0] = session.lastCommand;
                    packet[1] = id;

                    // State 0xa waits for the reader to accept this block; if it was the last
                    // block, state 0xc sends the closing MAC after the acknowledgement instead.
                    state = 0xa;

                    if (session.isLastBlock()) {
                        state = 0xc;
                    }

                    writeLater(gatt, packet);
                    break;
                }
                case 0xa:
                    readLater(gatt, findCommandCharacteristic(gatt));
                    break;
                case 0xb:
                    readLater(gatt, findCommandCharacteristic(gatt));
                    break;
                // After the last block is acknowledged, sends a MAC over the device's pending
                // bytes followed by all output bytes, keyed by the session id; state 0xb then
                // reads the reader's confirming MAC.
                case 0xc: {
                    byte[] buffer = ByteUtils.concat(fragment, session.getOutputBytes());
                    buffer = CryptoUtil.computeMac(session.sessionId, buffer);

                    byte[] packet = ByteUtils.concat(new byte[2], buffer);

                    packet[0] = session.lastCommand;
                    packet[1] = session.nextOutputByte();
                    state = 0xb;
                    writeLater(gatt, packet);
                    break;
                }
                // Follows the 0xfd rejection that state 5 writes for a keyed session: with no card
                // left the session ends with phase 20 and a toast; otherwise control is polled
                // again, and handleControlByte can then restart the handshake with the next card.
                case 0xd:
                    if (session.isCardListExhausted()) {
                        session.phase = 20;

                        showInvalidKeyToast();
                        gatt.disconnect();
                    } else {
                        readLater(gatt, findControlCharacteristic(gatt));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // We got disconnected.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                // Past state 1, or with no device set, a disconnect closes everything; states
                // 0x63, 0 and 1 mean the connection was still being set up, which leads to a
                // reconnect attempt instead.
                if (device == null || !(state == 0x63
                        || state == 0 || state == 1)) {
                    // We had a connection.
                    if (session != null && session.phase == 0
                            && connected) {
                        // A connected session whose phase is 0, the value state 0xb sets on a
                        // matching MAC, passes true to disconnectGatt; every other case passes
                        // false.
                        disconnectGatt(gatt, true);
                        return;
                    }

                    disconnectGatt(gatt, false);
                    return;
                }

                // If we are trying to connect...
                if (connectAttempts++ < 5) {
                    // Clear the GATT cache before the last attempt.
                    if (connectAttempts == 5) {
                        // The post-increment allows reconnects while the count before incrementing
                        // is 0 to 4, so five in all; the cache refresh runs on the fifth, when the
                        // counter has just become 5.
                        refreshGattCache(gatt);
                    }

                    // The failed client is closed before the next one is opened.
                    gatt.close();

                    // resetPermits sets state back to 0 before reconnecting, so a further
                    // disconnect still counts as a setup failure; it also withholds both permits.
                    resetPermits();
                    device.getDevice().connectGatt(context, false, gattCallback);
                } else {
                    // After five failed reconnects the session, if any, gets phase 0x15 and
                    // everything is closed.
                    if (session != null) session.phase = 0x15;
                    disconnectGatt(gatt, false);
                }
            }

            // We are connected.
            if (newState == BluetoothGatt.STATE_CONNECTED) {

                // Clearing recoveryScheduled stops a pending recovery task from restoring the
                // permits.
                connected = true;
                recoveryScheduled = false;

                // Puts state at 0 and withholds reading and writing until the timers posted on
                // disconnect, or the recovery task, restore them.
                resetPermits();

                if (state != 0) {
                    disconnectGatt(gatt, false);
                    return;
                }

                // onServicesDiscovered requires state 1 before it starts the exchange.
                state = 1;

                GattSessionManager.this.gatt = gatt;

                // Without a target device the new connection is closed at once.
                if (device == null) {
                    closeGatt(gatt);
                    return;
                }

                // Prepare the device and look up its services.
                device.prepareConnect();
                gatt.discoverServices();
                BleDeviceDispatcher.dispatchDeviceConnect(context, device);
                CommandRouter.notifyConnected(context);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Ignores failed discoveries and any discovery that does not follow a fresh
            // connection.
            if (status != BluetoothGatt.GATT_SUCCESS || state != 0x1) {
                return;
            }

            GattSessionManager.this.gatt = gatt;

            // Resets the per-connection flags: no nonce write acknowledged yet and an empty list
            // of commands seen.
            writeAcknowledged = false;
            responseBuffer = new ArrayList<>();

            // Without a keyed session (command 0x40 or 0x41) the exchange starts by reading a
            // command from the control characteristic; a keyed session starts the nonce handshake
            // at once with its stored command.
            if (session == null || !isKeyedSession()) {
                readLater(gatt, findControlCharacteristic(gatt));
                state = 2;
                return;
            }

            startHandshake(gatt);

            // Delays are loaded here only on the keyed path; the control path loads them in
            // processNotification.
            loadTimings();
        }
    };

    private Context context;
    private ArcBlue bleService;
    private ReaderScanner listener;
    protected ActiveCard cardStore;
    /**
     * mainHandler runs on the main looper and carries every queued read, write and toast;
     * timerHandler and recoveryHandler use the looper of the thread that constructs the instance.
     */
    private Handler mainHandler;
    private Handler timerHandler = new Handler();
    private Handler recoveryHandler = new Handler();
    /**
     * Posted by scheduleRecovery to run 10000 ms (0x2710) later.
     */
    private Runnable recoveryTask = new Runnable() {
        public void run() {
            if (recoveryScheduled) {
                readAllowed = true;
                writeAllowed = true;
            }

            if (reconnectPending) {
                clearConnecting();
                connected = false;
            }
        }
    };

    // Delays in ms before reading or writing is permitted again.
    private int readPermitDelayMs;
    /**
     * Both delays are set by loadTimings, or to 3000 ms by handleResponse when a session fails
     * validation, and take effect when rescheduleTimers posts the permit runnables.
     */
    private int writePermitDelayMs;

    ElapsedTimer timer;

    /**
     * Private; instances come only from obtain.
     */
    private GattSessionManager
            (
                    Context context, ArcBlue service, ReaderScanner listener,
                    ActiveCard cardStore
            ) {

        this.context = context;
        bleService = service;
        this.listener = listener;
        this.cardStore = cardStore;

        // Bound to the main looper, so queued GATT operations and toasts run on the main thread
        // whichever thread delivered the callback.
        mainHandler = new Handler(this.context.getMainLooper());
    }

    // Resets to the default state.
    private void resetState() {
        // 0x63 is the idle value; together with 0 and 1 it marks a link still in setup for the
        // disconnect handler.
        state = 0x63;
    }

    /**
     * A keyed session has command byte 0x40 or 0x41; only such sessions take cards from a list,
     * get the 0xfd rejection path and produce sound and vibration feedback.
     */
    private boolean isKeyedSession() {
        return session != null && (session.lastCommand == (byte) 0x40
                || session.lastCommand == (byte) 0x41);
    }

    // Resets permission to read/write data.
    private void resetPermits() {
        // Setting state to 0 here lets the STATE_CONNECTED handler proceed and marks the link as
        // still in setup for the disconnect handler.
        state = 0;
        readAllowed = false;
        writeAllowed = false;
    }

    // Loads the read and write delays from the session, or the defaults.
    private void loadTimings() {
        // Session values take precedence; without a session the defaults are 3000 ms for reading
        // and 1000 ms for writing. They apply at the next disconnect.
        if (session != null) {
            readPermitDelayMs = session.getResponseTimeout();
            writePermitDelayMs = session.getWriteTimeout();
        } else {
            readPermitDelayMs = 3000;
            writePermitDelayMs = 1000;
        }
    }

    /**
     * Posted to the main looper because a Toast needs a looper thread; the failure signal runs
     * there after it.
     */
    private void showInvalidKeyToast() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Resources res = context.getResources();
                Toast.makeText(context, res.getString(R.string.toast_invalid_key), Toast.LENGTH_SHORT).show();
                signalFailure();
            }
        });
    }

    /**
     * Gives feedback only for keyed sessions; other sessions fail silently here.
     */
    private void signalFailure() {
        if (isKeyedSession()) {
            DeviceHelper.beepMedium();
            DeviceHelper.vibratePattern(context);
        }
    }

    /**
     * Gives feedback only for keyed sessions, as signalFailure does.
     */
    private void signalSuccess() {
        if (isKeyedSession()) {
            DeviceHelper.beepBrief();
            DeviceHelper.vibrateLong(context);
        }
    }

    /**
     * The wipe is sent as a message to a main-looper handler, so it runs after the current
     * callback returns: the nonce source is reset, session secrets and cryptographic keys are
     * cleared, and session becomes null.
     */
    private void releaseSession() {

        Handler sessionHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                NonceSource.reset();

                if (session != null) {
                    session.clearSecrets();
                }

                CryptoUtil.clearKeys();

                session = null;
            }
        };

        sessionHandler.obtainMessage(0, null).sendToTarget();
    }

    /**
     * Both callers ensure session is non-null: onServicesDiscovered calls this only for a keyed
     * session, and handleControlByte returns early without a session.
     */
    private void startHandshake(BluetoothGatt gatt) {

        // A keyed session takes its next card; with none left it is reported and dropped without a
        // handshake.
        if (isKeyedSession()) {

            BleDeviceDispatcher.dispatchOpcodeRead(context, device, session.lastCommand);

            // advanceCard failing means no card remains; the result is sent and the status
            // broadcast before disconnecting.
            if (!session.advanceCard()) {

                signalFailure();

                CommandRouter.sendPacket(session, context);

                BleDeviceDispatcher.dispatchStatusUpdate(context, session.phase);

                gatt.disconnect();

                return;
            }
        }

        // The packet is command byte, counter byte, then a fresh nonce; its acknowledgement in
        // state 3 calls beginKeyExchange.
        byte[] nonce = NonceSource.nextNonce();

        byte[] packet = ByteUtils.concat(new byte[2], nonce);
        packet[0] = session.lastCommand;
        packet[1] = session.nextCounter();

        state = 3;
        writeLater(gatt, packet);
    }

    /**
     * State 4 marks the data read; the read is answered by handleDataResponse.
     */
    private void beginKeyExchange(BluetoothGatt gatt) {
        state = 0x4;

        if (device == null || device.isReady()) {
            pause(0xc8);
        }

        readLater(gatt, findDataCharacteristic(gatt));
    }

    // Clears the cached GATT services through the hidden refresh method.
    private void refreshGattCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");

            if (refresh != null) {
                refresh.invoke(gatt);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every write of the exchange goes to this characteristic.
     */
    private BluetoothGattCharacteristic findSetupCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004301");
    }

    private void handleDataResponse
            (
                    BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic) {

        byte[] result = characteristic.getValue();

        // An all-zero value while the device is in state 4 is read again.
        byte[] nullData = (new byte[16]);

        // Each repeated read goes through readLater, and each completed read restarts the
        // connection timeout in onCharacteristicRead.
        boolean gotKey = device.getCurrentState() == 0x04;

        if (gotKey && Arrays.equals(result, nullData)) {
            // Try again!
            readLater(gatt, findDataCharacteristic(gatt));
            return;
        }

        // Any other value is handed to the device, and state 5 makes the next command read run the
        // challenge check in handleCommandResponse.
        device.storeData(result);

        state = 5;
        // The 250 ms pause blocks the callback thread before the command read is queued.
        pause(250);

        // Read the command characteristic next.
        readLater(gatt, findCommandCharacteristic(gatt));

        // Runs before the queued read, since readLater only posts it to mainHandler.
        CommandRouter.handleMessage(session, context);
    }

    /**
     * Queues the read on mainHandler with no delay, so it runs on the main thread after the
     * current callback returns; when readWithRetry fails after three refused attempts, the
     * connection is closed.
     */
    private void readLater(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        long delay = 0;

        Runnable readTask = new Runnable() {
            public void run() {
                boolean success = readWithRetry(gatt, characteristic);

                if (!success) {
                    disconnectGatt(gatt, false);
                }
            }
        };

        mainHandler.postDelayed(readTask, delay);
    }

    /**
     * Handles a value read from the command characteristic.
     *
     * @param gatt The GATT connection.
     * @param ch   The command characteristic that was read.
     */
    private void handleCommandResponse
            (final BluetoothGatt gatt,
             final BluetoothGattCharacteristic ch) {

        byte[] response = ch.getValue();

        // Every response needs the two header bytes; states 5, 7 and 0xb also read a block after
        // them and so need 18 bytes; shorter values close the connection.
        if (response == null || response.length < 2
                || ((state == 5 || state == 7 || state == 0xb) && response.length < 2 + 16)) {
            disconnectGatt(gatt, false);
            return;
        }

        // The id byte must pass the session's check; on failure phase becomes 3 and the link ends,
        // except for command 0x24, which leaves the session unfinished and polls control again.
        if (!session.verifyByte(response[1])) {

            session.phase = 0x3;
            session.finished = true;

            if (session.lastCommand == 0x24) {
                session.finished = false;
                readLater(gatt, findControlCharacteristic(gatt));
                return;
            }

            session.finished = true;
            gatt.disconnect();
            return;
        }

        // key holds the device's pending bytes and nonce a new value from NonceSource; both are
        // drawn for every response, even in states that do not use them.
        byte[] key = device.getPendingBytes();

        byte[] nonce = NonceSource.nextNonce();

        switch (state) {
            // Checks the reader's challenge: the MAC of nonce followed by key, under the newly
            // derived session id, must equal the bytes after the header.
            case 5: {
                session.sessionId = KeyValidator.deriveSessionId(session);

                byte[] macInput = ByteUtils.concat(nonce, key);
                byte[] mac = CryptoUtil.computeMac(session.sessionId, macInput);

                session.challenge = ByteUtils.copyRange(response, 2, 16);
                // key starts the output record and is the first chaining value for the blocks
                // sent.
                session.appendToOutput(key);
                session.keyBlock = key;

                // On a match the first block is sent as in state 9 of the write handler.
                if (ByteUtils.bytesEqual(mac, session.challenge)) {

                    KeyValidator.commitSession(session, cardStore);

                    byte[] data = session.getCurrentBlock();

                    byte[] payload = ByteUtils.xor(session.keyBlock, data);

                    byte nextId = session.nextInputByte();

                    CommandRouter.forwardRequest(context, session, nextId, data);

                    payload = CryptoUtil.encrypt(session.getDerivedKey(), payload);
                    session.keyBlock = payload;

                    byte[] packet = ByteUtils.concat(new byte[2], payload);
                    packet[0] = session.lastCommand;
                    packet[1] = nextId;

                    state = 0xa;

                    if (session.isLastBlock()) {
                        state = 0xc;
                    }

                    writeLater(gatt, packet);
                } else if (isKeyedSession()) {

                    byte[] data = new byte[0x12];
                    data[0] = session.lastCommand;
                    data[1] = (byte) 0xfd;
                    state = 0xd;

                    writeLater(gatt, data);
                } else {
                    // Failed, send a new challenge.
                    session.resetCounter();
                    // The retry MAC covers key followed by nonce, the reverse of the check above;
                    // after state 6 is acknowledged the reply is read in state 7.
                    byte[] retryInput = ByteUtils.concat(key, nonce);
                    byte[] retryMac = CryptoUtil.computeMac(session.sessionId, retryInput);

                    byte[] data = ByteUtils.concat(new byte[2], retryMac);
                    data[0] = session.lastCommand;
                    data[1] = session.nextSequenceByte();
                    state = 0x6;

                    writeLater(gatt, data);
                }
                break;
            }

            // Undoes the send chaining: decrypt the block after the header with the derived key
            // and XOR it with keyBlock; the ciphertext becomes the next keyBlock and the plain
            // block is added to the input.
            case 7: {
                // Tests bit 7 of the id byte.
                boolean lastBlock = ByteUtils.isBitSet(response[1], 7);
                byte[] cipherBlock = ByteUtils.copyRange(response, 2, 0x10);
                byte[] result = CryptoUtil.decrypt(session.getDerivedKey(), cipherBlock);
                result = ByteUtils.xor(session.keyBlock, result);
                session.appendInput(result);
                session.keyBlock = cipherBlock;

                CommandRouter.handleRequest(session, response[1], result, context);

                // After the last block, a zero pad block is sent (state 8). Its acknowledgement
                // goes back to reading in state 7.
                if (lastBlock) {
                    byte[] data = ByteUtils.concat(new byte[2], session.block);

                    data[0] = session.lastCommand;
                    data[1] = session.padByte();

                    state = 8;
                    writeLater(gatt, data);
                    return;
                }

                // The MAC covers nonce, key and all input received so far. A match sends the
                // pad block in state 9, and that acknowledgement starts sending blocks.
                byte[] macInput = ByteUtils.concatAll(nonce, key, session.getInputBytes());

                byte[] mac = CryptoUtil.computeMac(session.sessionId, macInput);

                session.ready = ByteUtils.bytesEqual(mac, session.challenge);

                if (session.ready) {

                    session.ready = true;

                    KeyValidator.refreshSession(session, cardStore);

                    byte[] data = ByteUtils.concat(new byte[2], session.block);

                    data[0] = session.lastCommand;
                    data[1] = session.padByte();

                    state = 9;
                    writeLater(gatt, data);
                    return;
                }

                // A mismatch sets phase 1; with auto-advance the result is sent and the link
                // dropped, otherwise a 200 ms pause and the restart notice follow.
                session.ready = false;
                session.phase = 1;

                if (session.isAutoAdvance()) {
                    CommandRouter.sendPacket(session, context);

                    gatt.disconnect();
                    return;
                }

                pause(0xc8);
                MessageSender.notifyAutoRestart(context, session);

                if (session.closed) {
                    gatt.disconnect();
                    return;
                }

                // An open session waits 50 ms and polls control only if the device is ready;
                // otherwise no read is queued.
                pause(0x32);

                if (device.isReady()) {
                    readLater(gatt, findControlCharacteristic(gatt));
                }

                break;
            }

            // The reader accepted the previous block, so the next block is taken and chained onto
            // keyBlock.
            case 0xa: {
                // The block index moves only here, after the reader accepts a block, so the first
                // block sent from state 5 or 9 is the one current before any increment.
                session.incrementBlock();

                byte[] data = session.getCurrentBlock();

                byte[] result = ByteUtils.xor(session.keyBlock, data);

                byte nextId = session.nextInputByte();

                CommandRouter.forwardRequest(context, session, nextId, data);

                result = CryptoUtil.encrypt(session.getDerivedKey(), result);

                session.keyBlock = result;

                byte[] packet = ByteUtils.concat(new byte[2], result);
                packet[0] = session.lastCommand;
                packet[1] = nextId;

                // 10 is the same state as 0xa.
                state = 10;

                if (session.isLastBlock()) {
                    state = 0xc;
                }

                writeLater(gatt, packet);
                break;
            }

            // The reader's closing MAC must equal the MAC, under the session id, of a single byte
            // 1 followed by all output bytes.
            case 0xb: {
                byte[] received = ByteUtils.copyRange(response, 2, 16);
                byte[] output = session.getOutputBytes();
                byte[] macInput = ByteUtils.concat(new byte[1], output);
                macInput[0] = 1;

                if (ByteUtils.bytesEqual(received, CryptoUtil.computeMac(session.sessionId, macInput))) {
                    // Phase 0 marks success; for a keyed session an event with the previous card's
                    // name and the device's display name is recorded.
                    session.phase = 0;
                    KeyValidator.completeSession(session, cardStore);

                    if (isKeyedSession()) {
                        SecureSession current = session;
                        if (current != null) {
                            EventRecorder.record(context, current.getPreviousCard().getNameASCII(),
                                    device.getDisplayName(context), 0);
                        }
                    }

                    signalSuccess();
                } else {
                    session.phase = 1;
                    signalFailure();
                }

                CommandRouter.sendPacket(session, context);
                BleDeviceDispatcher.dispatchStatusUpdate(context, session.phase);

                // && binds tighter than ||, so control is polled again when the session does not
                // auto-advance, or when the command is not 4 and the device is not ready;
                // otherwise the link ends. Example: command 4 with auto-advance always
                // disconnects.
                if (session.lastCommand != 4 && !device.isReady() || !session.isAutoAdvance()) {
                    if (!session.isAutoAdvance()) {
                        // Without auto-advance the restart notice comes first, and a session
                        // closed by it ends the link.
                        pause(2);
                        MessageSender.notifyAutoRestart(context, session);

                        if (session.closed) {
                            gatt.disconnect();
                            return;
                        }
                    }

                    pause(2);
                    readLater(gatt, findControlCharacteristic(gatt));
                } else {
                    gatt.disconnect();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Also called by the recovery task and closeGatt.
     */
    void clearConnecting() {
        connecting = false;
    }

    /**
     * Starts a new session from a control value, with the first byte as command; it returns true
     * only when validation fails, telling processNotification to skip loadTimings and keep the
     * 3000 ms (0xbb8) delays set here.
     */
    private boolean handleResponse(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        session = new SecureSession((byte) 0);
        session.lastCommand = ch.getValue()[0];

        if (session.lastCommand < 0) {
            session.lastCommand = (byte) (session.lastCommand + 256);
        }

        BleDeviceDispatcher.dispatchOpcodeRead(context, device, session.lastCommand);

        // Command bytes 0 and -1, or a nonzero second byte, are not acted on; the control
        // characteristic is read again.
        if (session.lastCommand == -1 || session.lastCommand == 0 || ch.getValue()[1] != 0) {
            readLater(gatt, findControlCharacteristic(gatt));
            return false;
        }

        if (!KeyValidator.isSessionValid(session)) {
            readPermitDelayMs = 0xbb8;
            writePermitDelayMs = 0xbb8;

            disconnectGatt(gatt, false);
            return true;
        }

        byte[] nonce = NonceSource.nextNonce();

        // Records the command so that closeGatt can pass the list to hadReaderSession.
        responseBuffer.add(Integer.valueOf(session.lastCommand));

        // The same handshake packet as startHandshake builds.
        byte[] result = ByteUtils.concat(new byte[2], nonce);
        result[0] = session.lastCommand;
        result[1] = session.nextCounter();

        state = 3;
        writeLater(gatt, result);

        return false;
    }

    static GattSessionManager obtain
            (
                    Context context, ArcBlue bleService, ReaderScanner listener,
                    ActiveCard cardStore
            ) {

        if (instance == null) {
            instance = new GattSessionManager(context, bleService, listener, cardStore);
        }
        return instance;
    }

    /**
     * Values shorter than two bytes are dropped with no further read queued.
     */
    private void processNotification(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic ch) {

        if (ch.getValue() == null || ch.getValue().length < 2) {
            return;
        }

        CommandRouter.sendCommand(context, ch.getValue()[0], ch.getValue()[1]);

        // When the device is not active the second byte is a status for the existing session; when
        // it is active the value opens a new session in handleResponse.
        if (!device.isActive()) {
            handleControlByte(gatt, ch.getValue()[1]);
        } else if (handleResponse(gatt, ch)) {
            return;
        }

        // Runs after handleResponse has replaced the session, so it reads the new session's
        // delays.
        loadTimings();
    }

    /**
     * Returns the data characteristic, whose UUID contains "00004303".
     *
     * @param gatt The Bluetooth GATT that contains the service.
     * @return Returns the data characteristic.
     */
    private BluetoothGattCharacteristic findDataCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004303");
    }

    /**
     * Removing the pending runnables first means only the latest delays apply; the scanner stays
     * in low latency until the read permit runs.
     */
    private void rescheduleTimers(boolean restoreFullPower) {
        int readShort = readPermitDelayMs;
        int writeShort = writePermitDelayMs;

        listener.useLowLatencyScan();

        // Remove any pending permit tasks.
        timerHandler.removeCallbacks(readPermitRunnable);
        timerHandler.removeCallbacks(restoreWritePermit);

        // Set the read delay time.
        timerHandler.postDelayed(readPermitRunnable, readShort);

        // Set the write delay time.
        timerHandler.postDelayed(restoreWritePermit, writeShort);
    }

    /**
     * readCharacteristic returns false when the request cannot be started; up to three attempts
     * are made with a zero-length sleep between them.
     */
    private boolean readWithRetry(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        final int maxReadRetries = 3;

        for (int i = 0; i < maxReadRetries; i++) {
            boolean result = gatt.readCharacteristic(ch);

            if (result)
                return true;

            pause(0x0);
        }

        return false;
    }

    /**
     * Handles the status byte of a control value when the device is not active.
     *
     * @param gatt The Bluetooth GATT that contains the service.
     * @param b    The status byte.
     */
    private void handleControlByte(BluetoothGatt gatt, byte b) {
        if (session == null) {
            return;
        }

        // The command list is dropped, so closeGatt passes null to hadReaderSession unless service
        // discovery makes a new list.
        responseBuffer = null;

        // With bit 7 set after an acknowledged nonce write, the control characteristic is read
        // again; otherwise a finished session is reported with phase 3 and closed, and an
        // unfinished one starts the handshake.
        if (!ByteUtils.isBitSet(b, 7) || !writeAcknowledged) {
            if (session.finished) {
                session.phase = 3;
                CommandRouter.sendPacket(session, context);
                BleDeviceDispatcher.dispatchStatusUpdate(context, session.phase);
                gatt.disconnect();
                return;
            }

            startHandshake(gatt);
            return;
        }

        readLater(gatt, findControlCharacteristic(gatt));
    }

    /**
     * Both flags are cleared by closeGatt; reconnectPending also lets the recovery task clear
     * connecting and connected.
     */
    void flagPendingReconnect() {
        reconnectPending = true;
        connecting = true;
    }

    boolean isReadAllowed() {
        return readAllowed;
    }

    /**
     * Returns the control characteristic, whose UUID contains "00004304".
     *
     * @param gatt The Bluetooth GATT that contains the service.
     * @return Returns the control characteristic.
     */
    private BluetoothGattCharacteristic findControlCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004304");
    }

    /**
     * WRITE_TYPE_DEFAULT asks for a response, so each accepted write yields the
     * onCharacteristicWrite callback that drives the next state; a missing characteristic or three
     * refused attempts return false.
     */
    private boolean writeWithRetry(BluetoothGatt gatt, byte[] value) {
        final int attempts = 3;

        BluetoothGattCharacteristic characteristic =
                findSetupCharacteristic(gatt);

        if (characteristic == null) {
            return false;
        }

        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        for (int i = 0; i < attempts; i++) {
            boolean result = gatt.writeCharacteristic(characteristic);

            if (result) {
                return true;
            }

            pause(0);
        }

        return false;
    }

    /**
     * Finds a characteristic of the "00005301" service.
     *
     * @param gatt The Bluetooth GATT that contains the service.
     * @param uuid Text that the characteristic's UUID contains.
     * @return Returns the characteristic, or null if none matches.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuid) {
        // Get all the services
        List<BluetoothGattService> gattServices = gatt.getServices();

        // Matches by substring of the UUID strings and returns the first match in service order;
        // services whose UUID lacks "00005301" are skipped.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Search the service for the characteristic
            if (gattService.getUuid().toString().contains("00005301")) {

                for (BluetoothGattCharacteristic c : gattCharacteristics) {
                    if (c.getUuid().toString().contains(uuid)) {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mirrors readLater: queued on the main thread with no delay, and the connection is closed
     * when all write attempts are refused.
     */
    private void writeLater
            (final BluetoothGatt gatt, final byte[] bytes) {

        long delay = 0;

        Runnable writeTask = new Runnable() {
            public void run() {

                boolean result = writeWithRetry(gatt, bytes);

                if (!result) {
                    disconnectGatt(gatt, false);
                }
            }
        };

        mainHandler.postDelayed(writeTask, delay);
    }

    /**
     * Blocks whichever thread calls it; an interrupt cuts the pause short and is only printed.
     */
    private void pause(int length) {
        try {
            Thread.sleep(length);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    boolean isConnecting() {
        return connecting;
    }

    /**
     * Re-arms the permit timers, returns to idle state 0x63 and closes the last connection; the
     * flag is only passed on to rescheduleTimers.
     */
    void stop(boolean fullPower) {
        rescheduleTimers(fullPower);
        resetState();
        closeGatt(gatt);
    }

    /**
     * disconnect and close are guarded separately, so close still runs when disconnect throws,
     * including for a null gatt.
     */
    private void closeGatt(BluetoothGatt gatt) {

        try {
            gatt.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            gatt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // connected still holds this connection's value here, so both the broadcast and the
        // router's enabled flag reflect it before it is cleared below.
        if (this.connected) {
            BleDeviceDispatcher.dispatchDeviceDisconnect(context, device);
        }

        CommandRouter.setEnabled(this.context, connected);

        if (KeyValidator.hadReaderSession(responseBuffer)) {
            bleService.scheduleUpdateJob();
        }

        if (cardStore != null) {
            cardStore.closeDatabase(null);
        }

        // Start the security check again
        TaptapService s = TaptapService.getInstance();
        if (s != null)
            s.securityCheckStart();

        // Per-connection counters are reset at once; the session wipe runs later on the main
        // looper.
        connectAttempts = 0;

        releaseSession();

        reconnectPending = false;
        clearConnecting();
        connected = false;

        listener.releaseDevice(this.device);
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Re-arms the permit timers before closing, so reading and writing return after the loaded
     * delays.
     */
    private void disconnectGatt(BluetoothGatt gatt, boolean fullPower) {
        rescheduleTimers(fullPower);
        closeGatt(gatt);
    }

    /**
     * Returns to idle state 0x63 and posts the recovery task for 10000 ms later; with safe set,
     * both permits are withheld until it runs, and it restores them only while recoveryScheduled
     * is still set.
     */
    void scheduleRecovery(boolean safe) {
        recoveryScheduled = true;
        recoveryHandler.postDelayed(recoveryTask, 0x2710);
        state = 0x63;

        if (safe) {
            readAllowed = false;
            writeAllowed = false;
        }
    }

    /**
     * Returns the command characteristic, whose UUID contains "00004302".
     *
     * @param gatt The Bluetooth GATT that contains the service.
     * @return Returns the command characteristic.
     */
    private BluetoothGattCharacteristic findCommandCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004302");
    }

    boolean isWriteAllowed() {
        return writeAllowed;
    }
}
