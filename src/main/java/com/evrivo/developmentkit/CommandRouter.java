package com.evrivo.developmentkit;

import android.content.Context;

/**
 * CommandRouter
 *
 * <p>Dispatches parsed {@link SecureSession} objects to
 * {@link BleDataDispatcher} and {@link MessageSender} based on the
 * command byte carried in the packet.</p>
 */
final class CommandRouter {
    /**
     * Initializes the message sender.
     *
     * @param context Application context.
     */
    static void initialize(Context context) {
        MessageSender.initialize(context);

    }

    /**
     * Tells the message sender that a reader has connected.
     *
     * @param context Application context.
     */
    static void notifyConnected(Context context) {
        MessageSender.notifyConnected(context);
    }

    /**
     * Routes a parsed command packet to the message sender.
     *
     * <p>Commands 33, 64 and 65 are preceded by a
     * {@link BleDataDispatcher#resetAndDispatchStart} call before the command is forwarded.</p>
     *
     * @param cp      Parsed command packet.
     * @param context Application context.
     */
    static void handleMessage(SecureSession cp, Context context) {
        // For these commands the dispatcher is reset before the command is announced. Every
        // command, including these, still reaches notifyCommand.
        if (cp.lastCommand == 33
                || cp.lastCommand == 64
                || cp.lastCommand == 65)
            BleDataDispatcher.resetAndDispatchStart(context);

        MessageSender.notifyCommand(context, cp.lastCommand);
    }

    /**
     * Sends a command together with a value byte.
     *
     * @param context    Application context.
     * @param controlLsb Command byte.
     * @param value      Value byte.
     */
    static void sendCommand(Context context, byte controlLsb, byte value) {
        MessageSender.sendStatus(context, controlLsb, value);

    }

    /**
     * Handles a request carrying data. Unless the packet's last command is 33 the data
     * goes to the message sender; otherwise credential commands are decoded from the
     * first 14 bytes and the bytes after them, and any other data goes to the dispatcher.
     *
     * @param pc      Parsed command packet.
     * @param cmd     Command byte.
     * @param data    Data bytes.
     * @param context Application context.
     */
    static void handleRequest(SecureSession pc, byte cmd, byte[] data, Context context) {
        if (pc.lastCommand != 33) {
            MessageSender.sendData(context, cmd, data);
        } else {
            // Java bytes are signed, so -125 is 0x83 and -123 is 0x85.
            if (cmd == -125) {
                int headerLength = 14;
                // Hashes bytes 0 to 13 and reads the next 2 bytes as an int, so data needs at
                // least 16 bytes. The -123 branch reads 1 byte and needs 15.
                BleDataDispatcher.dispatchPairReceived(context, HashUtils.hash(ByteUtils.copyRange(data, 0, headerLength)), String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyRange(data, headerLength, 2), false)));
            } else if (cmd == -123) {
                int headerLength = 14;
                BleDataDispatcher.dispatchPairUpdated(context, HashUtils.hash(ByteUtils.copyRange(data, 0, headerLength)), String.valueOf(ByteUtils.bytesToInt(ByteUtils.copyRange(data, headerLength, 1), false)));

            } else {
                BleDataDispatcher.dispatchFrame(context, data);
            }
        }
    }

    /**
     * Forwards a request to the message sender.
     *
     * @param context        Application context.
     * @param cp             Parsed command packet.
     * @param controlLsb     Control byte.
     * @param data           Data bytes to forward.
     */
    static void forwardRequest(Context context, SecureSession cp, byte controlLsb, byte[] data) {
        MessageSender.forwardRequest(context, cp, controlLsb, data);
    }

    /**
     * Passes the previous card to the dispatcher for commands 33, 64 and 65,
     * then hands the phase to the message sender.
     *
     * @param cp
     * @param context
     */
    static void sendPacket(SecureSession cp, Context context) {
        // The previous card reaches the dispatcher before the phase is sent.
        if (cp.lastCommand == 33
                || cp.lastCommand == 64
                || cp.lastCommand == 65)
            BleDataDispatcher.dispatchVcard(context, cp.getPreviousCard(), cp.phase);

        MessageSender.sendPhase(context, cp.phase);

    }

    static void sendVcard(Vcard vcard, Context context) {
        // A standalone vcard is always dispatched with phase 0.
        BleDataDispatcher.dispatchVcard(context, vcard, 0);

    }

    /**
     * Resets the data dispatcher and switches the message sender on or off.
     *
     * @param context Application context.
     * @param enabled {@code true} to enable the message sender; {@code false}
     *                to disable it.
     */
    static void setEnabled(Context context, boolean enabled) {
        // The dispatcher is reset on both enable and disable.
        BleDataDispatcher.dispatchFrameEnd(context);
        MessageSender.notifyDisconnected(context, enabled);
    }

}
