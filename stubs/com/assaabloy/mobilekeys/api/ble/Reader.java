// Stand-in for the Mobile Keys SDK's Reader: a lock's reader; the host runner moves one near the phone.
package com.assaabloy.mobilekeys.api.ble;

public class Reader {
}
