// Stand-in for the Mobile Keys SDK's ReaderConnectionInfoType: a type in HceConnectionListener only.
package com.assaabloy.mobilekeys.api;

public enum ReaderConnectionInfoType {
}
