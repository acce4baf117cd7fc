// Stand-in for the Mobile Keys SDK's ScanConfiguration: a type only (the app never sets one).
package com.assaabloy.mobilekeys.api.ble;

public class ScanConfiguration {
}
