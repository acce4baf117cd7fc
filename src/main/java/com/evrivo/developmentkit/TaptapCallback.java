package com.evrivo.developmentkit;

/***
 The TaptapCallback interface covers the readers found while scanning and the tap-tap settings
 ***/
interface TaptapCallback extends BleDeviceListener {
    /***
     * Event that notifies that tap-tap has been switched on or off in the settings
     */
    void onTaptapEnable(boolean enabled);

    /***
     * Event that notifies the new sensitivity level (0 to 9) set in the settings
     */
    void onTaptapSensitivity(int setting);
}
