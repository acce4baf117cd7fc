// Stand-in for the Mobile Keys SDK's OpeningType: how the phone opened the reader.
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningType {
    PROXIMITY
}
