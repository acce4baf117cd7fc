package com.mellarel.app.pacific;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.List;

/**
 * React Native module named "MobileKeys". Every method lazily creates one shared
 * IntegrationActivity in iAct. That creation also starts the SDK and registers receivers.
 */
public class MobileKeysBridge extends ReactContextBaseJavaModule {
	/**
	 * All events go out on the single "MobileKeysEvents" channel. JavaScript tells them apart by
	 * the "name" key.
	 */
	public void sendEvent(WritableMap params) {
		getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit("MobileKeysEvents", params);
	}

	private static final String TAG = MobileKeysBridge.class.getName();
	private static final String E_LAYOUT_ERROR = "E_LAYOUT_ERROR";

	private IntegrationActivity iAct = null;

	public MobileKeysBridge(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@ReactMethod
	public void getStatus(Callback successCallback) {
		// Always reports "ON", with null as the first argument.
		successCallback.invoke(null, "ON");
	}

	@Override
	public String getName() {
		return "MobileKeys";
	}

	@ReactMethod
	public void isEndpointSetup(Promise promise) {

		try {
			if (iAct == null) {
				iAct = new IntegrationActivity(getReactApplicationContext());
			}

			promise.resolve(iAct.isEndpointSetUpComplete());
		} catch (IllegalViewOperationException e) {
			promise.reject(E_LAYOUT_ERROR, e);
		}
	}

	@ReactMethod
	public void deviceHasBluetoothTurnedOn(Promise promise) {
		if (iAct == null) {
			iAct = new IntegrationActivity(getReactApplicationContext());
		}

		promise.resolve(isBluetoothEnabled());
	}

	/**
	 * As a side effect, this may request location permission before Bluetooth is checked.
	 */
	private boolean isBluetoothEnabled() {

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!this.hasLocationPermissions()) {
			requestLocationPermission();
		}
		// Can't check for Bluetooth. Assume it is available and enabled.
		if (null == mBluetoothAdapter) {
			return true;
		}

		return mBluetoothAdapter.isEnabled();
	}

	@ReactMethod
	public void deviceSupportsBluetoothLowEnergy(Promise promise) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean _supportsle = false;

		// Needs an adapter plus both the Bluetooth and Bluetooth LE system features.
		if (null != mBluetoothAdapter
				&& getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
				&& getReactApplicationContext().getPackageManager()
						.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			_supportsle = true;
		}

		promise.resolve(_supportsle);
	}

	@ReactMethod
	public void registerEndPoint(String _serial, Promise promise) {
		if (iAct == null) {
			iAct = new IntegrationActivity(getReactApplicationContext());
		}
		iAct.registerEndpoint(_serial);
		// Resolves at once. The real outcome arrives later as an event.
		promise.resolve(true);
	}

	@ReactMethod
	public void setupEndpoint(Promise promise) {
		if (iAct == null) {
			iAct = new IntegrationActivity(getReactApplicationContext());
		}
		// Runs an endpoint update. Completion is reported as mobileKeysDidUpdateEndpoint.
		iAct.setupEndpoint();
		promise.resolve(true);
	};

	@ReactMethod
	public void getSeosKeys(Promise promise) {
		if (iAct == null) {
			iAct = new IntegrationActivity(getReactApplicationContext());
		}

		List _keys = iAct.getKeysList();

		// Holds one null when any key exists and is empty otherwise, so JavaScript learns only
		// whether keys exist.
		WritableNativeArray result = new WritableNativeArray();
		if (_keys != null && !_keys.isEmpty()) {
			result.pushNull();
		}
		promise.resolve(result);
	}

	@ReactMethod
	public void enableScanning() {

		try {
			if (iAct == null) {
				iAct = new IntegrationActivity(getReactApplicationContext());
			}
			boolean _supportsle = false;
			// Scanning is toggled only when both Bluetooth features exist. Nothing is returned to
			// JavaScript either way.
			if (getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
					&& getReactApplicationContext().getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				_supportsle = true;
			}
			if (_supportsle == true) {
				iAct.toggleScan(true);
			}

		} catch (IllegalViewOperationException e) {

		}
	};

	@ReactMethod
	public void stopScanning() {
		if (iAct == null) {
			iAct = new IntegrationActivity(getReactApplicationContext());
		}
		iAct.toggleScan(false);
	};

	private boolean hasLocationPermissions() {
		return ActivityCompat.checkSelfPermission(getReactApplicationContext(),
				"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getReactApplicationContext(),
						"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermission() {
		// Without an attached activity there is nothing to ask from, so the request is left out.
		if (!this.hasLocationPermissions() && this.getCurrentActivity() != null) {
			// Request code 10 matches IntegrationActivity.REQUEST_LOCATION_PERMISSION.
			ActivityCompat.requestPermissions(this.getCurrentActivity(),
					new String[] { "android.permission.ACCESS_COARSE_LOCATION" }, IntegrationActivity.REQUEST_LOCATION_PERMISSION);
		}
	}

	/**
	 * Ignores the result and reruns enableScanning. startScanning then checks the permission
	 * again.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		this.enableScanning();
	}

}
