// Stand-in for the Mobile Keys SDK's OpeningStatus: why an opening attempt failed.
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningStatus {
    TIMED_OUT
}
