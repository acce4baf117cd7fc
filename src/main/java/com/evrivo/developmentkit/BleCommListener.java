package com.evrivo.developmentkit;

/***
 The BleCommListener interface covers the reader communication events and their content
 ***/
interface BleCommListener {
    /***
     * Event that notifies that a full Bluetooth frame is going to be sent
     * @param cardType the type of the card
     */
    void onBleCommStart(byte cardType);

    /***
     * Event that notifies that a full Bluetooth frame has ended
     */
    void onBleCommEnd(int statusCode);

    /***
     * Event that notifies that data has been sent to the card reader
     * @param checkSum the checksum of the sent data
     * @param readerdata the actual data itself
     * @param size the actual size of the sent data
     */
    void onBleCommDataOut(byte checkSum, byte[] readerdata, int size);

    /***
     * Event that notifies that data has been received from the card reader
     * @param checkSum the checksum of the received data
     * @param readerdata the actual data itself
     */
    void onBleCommDataIn(byte checkSum, byte[] readerdata);

    /***
     * Event that notifies that reader has disconnected.
     */
    void onBleCommDisconnected(boolean gatt133);

    /***
     * Event that notifies that reader has connected.
     */
    void onBleCommConnect();

    /***
     * Event that notifies that reader has triggered an auto restart event.
     */
    void onBleCommAutoRestart(SecureSession comm);

    /***
     * Event that notifies the opcode received from the reader
     */
    void onBleCommOpCode(byte opCode, byte crc);
}
