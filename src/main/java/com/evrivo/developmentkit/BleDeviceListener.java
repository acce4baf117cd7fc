/*
 * Callbacks for scanning and connections: a reader seen first or again, connect and disconnect, a
 * status code, and an opcode read from a reader.
 */
package com.evrivo.developmentkit;

/***
 The BleDeviceListener interface covers the readers found while scanning and their connections
 ***/
interface BleDeviceListener {
    void onNewDeviceFound(BleDevice device);

    void onUpdateDeviceFound(BleDevice device);

    void onDeviceConnect(BleDevice device);

    void onDeviceDisconnect(BleDevice device);

    void onStatusUpdate(int status);

    void onOPcodeRead(BleDevice device, byte opcode);
}
