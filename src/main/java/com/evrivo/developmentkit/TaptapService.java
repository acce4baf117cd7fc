package com.evrivo.developmentkit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

/*
 *****************************************************************************
 *
 *               SERVICE : TAPTAP BACKGROUND SERVICE
 *
 *****************************************************************************
 * PURPOSE: USE ACCELEROMETER SENSOR TO MONITOR DEVICE MOVEMENTS 
 *          TO DETECT TAPS AND WAKE UP THE TAPTAP REMOTE FUNCTIONALITY
 *****************************************************************************
 */
public final class TaptapService extends IntentService implements TaptapCallback, BleCommListener {


	private static TaptapService instance;
	private static boolean running = false;
	static boolean statusBusy = false;
	protected static TaptapService getInstance(){ return instance;}

	/*
	 *****************************************************************************
	 *
	 *               IMPLEMENT SERVICE ROUTINES
	 *
	 *****************************************************************************
	 */
	@Override
	protected void onHandleIntent(Intent arg0) {
		// Acquire wakelock if Build <= 23
		if (Build.VERSION.SDK_INT <= 23) {
			// Below API 24 a wake lock keeps sampling alive. onDestroy releases it under the same
			// version check.
			WakeLockHelper.acquireWakeLock(this);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// super is not called, so started intents are not queued to onHandleIntent. START_STICKY
		// asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	@Override
	public void onCreate() {
		super.onCreate();

		// Running indicator
		running = true;

		// Get context
		this.appContext = this;

		// Record the instance
		instance = this;

		// Required to run as foreground service
		startForegroundNotification();

		// Init BLE Adapter
		this.bleAdapter = initBleAdapter();

		// Load sensitivity
		loadSensitivity();

		// Load enabled state
		loadEnabledState(); 

		// Register the screen receiver for API 23 and below
		if (Build.VERSION.SDK_INT <= 23)
			registerScreenReceiver();

		// CONNECT TO BLE COMM
		BleCommRegistry.register(this, this.bleAdapter);

		// Start security monitor if available
		securityCheckStart();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onDestroy() {
		// SUPER METHOD CALL
		super.onDestroy();

		// Unregister broadcast receiver, registered only with the Bluetooth permission
		if (DeviceHelper.hasBluetoothPermission(this.appContext)) unregisterReceiver(bluetoothStateReceiver);

		// REMOVE LISTENER FROM SERVICE
		this.bleAdapter.removeListener((BleCommListener)this);
		this.bleAdapter.removeListener((TaptapCallback)this);
		
		// Clear the instance
		instance = null;

		// Set running flag to false
		running = false;

		// Unregister the sensor from the OS
		unregisterSensor();

		// Unregister screen receiver
		if (android.os.Build.VERSION.SDK_INT <= 23) {
			// This is registered only for API 23 and below, so it must be unregistered under the
			// same condition.
			unregisterReceiver(screenReceiver);
			// Release wakelock
			WakeLockHelper.releaseWakeLock(this.appContext);
		}

		// Stop the security monitor
		if (securityMonitor != null)
			securityMonitor.stop();
	}


	/*
	 *****************************************************************************
	 *
	 *               COMM CALLBACK ROUTINES
	 *
	 *****************************************************************************
	 */
	@Override
	public void onBleCommAutoRestart(SecureSession session) 			{}
	@Override
	public void onBleCommConnect()  									{}
	@Override
	public void onBleCommDataIn(byte opcode, byte[] data)				{}
	@Override
	public void onBleCommDataOut(byte opcode, byte[] data, int size) 	{}
	@Override
	public void onBleCommDisconnected(boolean serverDisconnect)  
	{
		// RELEASE THE STATUS BUSY FLAG
		statusBusy = false;  
	}
	@Override
	public void onBleCommEnd(int authstatus) {}
	@Override
	public void onBleCommOpCode(byte opcode, byte value) {}
	@Override
	public void onBleCommStart(byte rolevalue)  { }



	/*
	 *****************************************************************************
	 *
	 *               TAPTAP ROUTINES
	 *
	 *****************************************************************************
	 */
	// STATIC CLASS FOR RUNNING STATE
	static boolean isRunning() {
		return running;
	}

	// POWER CONSUMPTION SAVE FEATURES
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The screen going off acquires the wake lock and the screen coming on releases it, so
			// sampling continues while the display is dark.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				WakeLockHelper.acquireWakeLock(context);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				WakeLockHelper.releaseWakeLock(context);
			}
		}
	};

	// INTERNALS
	private float baseline;
	private long lastSampleTime;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Context appContext;
	private ArcBlue bleAdapter;
	private Handler timeoutHandler;

	
	
	/*
	 *****************************************************************************
	 *
	 *               TUNING PARAMETERS AND ALGORITHM WORK AREAS
	 *
	 *****************************************************************************
	 */
	// USER TUNABLE SENSITIVITY LEVEL
	private int sensitivity = 4;
	// TIMING
	private static int tapResetDelay;
	private static int stateResetDelay;	
	// MINIMUM TIME BETWEEN THE MOTION SETTLING AND THE PEAK
	private static final long MIN_TAP_INTERVAL_MS = 75L;
	private static final int SAMPLE_WINDOW_SIZE = 5;
	// THRESHOLDS
	private static float highThreshold;
	private static float lowThreshold;
	private static float peakThreshold;
	private static float settleThreshold;
	// TAP ALGORITH STATES AND STATE VARIABLES
	private int tapState = 0; // 0=IDLE, 1=MOTION, 2=STILLNESS, 3=PEAK
	private boolean tapDetected = false;
	private long lastPeakTime = 0;
	private float[] prevDelta = new float[3];            // Tracked axis deltas
	private int sampleCount = 0;                         // Tracked samples collected in the window
	private float[] sampleWindow = new float[SAMPLE_WINDOW_SIZE];
	private int windowIndex = 0;
	private float[] gravity = new float[3];
	
	
	/*
	 *****************************************************************************
	 *
	 *               REMOTE ROUTINES
	 *
	 *****************************************************************************
	 */

	private boolean calibrationPending = false;
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Only the final off and on states act here. Intermediate turning states are
				// ignored. The instance is fetched again on each change.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					bleAdapter = ArcBlue.getInstance(appContext);
					bleAdapter.stopScan();
				} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					bleAdapter = ArcBlue.getInstance(appContext);
					bleAdapter.startScan();
				}
			}
		}
	};
	private SecurityMonitor securityMonitor;
	private Handler handler = new Handler();
	private Runnable resetTapRunnable = new Runnable() {
		@Override
		public void run() {
			tapState = 0;
			tapDetected = false;
		}
	};

	
	/*
	 *****************************************************************************
	 *
	 *               CONSTRUCTOR : SERVICE INITIALIZATON
	 *
	 *****************************************************************************
	 */
	@SuppressWarnings("deprecation")
	public TaptapService() {
		super("TaptapService");
		handler = new Handler();
	}
	
	
	/*
	 *****************************************************************************
	 *
	 *               TAPTAP ENABLE/DISABLE ROUTINES
	 *
	 *****************************************************************************
	 */
	public void onTaptapEnable(boolean enabled) {
		// Enabling does nothing here. The sensor is registered only when an authorized device
		// update arrives.
		if (!enabled) unregisterSensor();
	}
	public void onTaptapSensitivity(int setting) {
		applySensitivity(setting);
		updateThresholds();
	}
	private void loadSensitivity() {
		int sensitivity 	= AppSettings.getTaptapSensitivity(appContext);
		applySensitivity(sensitivity);
	}
	private void loadEnabledState() {
		boolean enabled = AppSettings.isTaptapEnabled(appContext);
		onTaptapEnable(enabled);
	}
	private void applySensitivity(int sensitivity) {
		// The delays are static, so every instance shares the latest sensitivity's timings.
		tapResetDelay = (int)SensitivityTable.tapResetFor(sensitivity);
		stateResetDelay = (int)SensitivityTable.stateResetFor(sensitivity);
		this.sensitivity = sensitivity;
	}
	
	
	
	/*
	 *****************************************************************************
	 *
	 *               FOREGROUND SERVICE -- REPORT WHAT THIS SERVICE IS
	 *
	 *****************************************************************************
	 */
	@SuppressWarnings("deprecation")
	private void startForegroundNotification() {
		
		// REQUIRED TO RUN AS A FOREGOUND SERVICE
		if (Build.VERSION.SDK_INT >= 26) {
			String channelName = "ForegroundService";

			String CHANNEL_ID = "2";
			NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
					channelName, NotificationManager.IMPORTANCE_HIGH);

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
			Notification notification =
					new Notification.Builder(this,CHANNEL_ID)
					.setContentTitle(getAppLabel(this.appContext))
					.setColor(0x1E62AB)
					.setSmallIcon(R.drawable.notification_icon_foreground_service)
					.setContentText(this.appContext.getResources().getString(R.string.foreground_notification_body)) 
					.build();
			// The notification id matches the channel id. Creating an existing channel again does
			// not change it.
			startForeground(2, notification);
		}
	}
	static void shutdown() {
		try { 
			// When no instance exists, the NullPointerException is caught, so the call does
			// nothing.
			getInstance().stopSelf();
		} catch (Exception e) {}
	}
	



	/*
	 *****************************************************************************
	 *
	 *               INITIALIZATION ROUTINES
	 *
	 *****************************************************************************
	 */
	protected void securityCheckStart() {
		// START THE SECURITY CHECKS
		boolean configAvailable = AppSettings.isSensitivityLoaded(this.appContext);
		if (configAvailable) {
			// The monitor is created once and reused if this runs again.
			if (securityMonitor == null) securityMonitor = new SecurityMonitor(bleAdapter, appContext);
			securityMonitor.start();
		}
	}
	private void registerScreenReceiver() {

		// LISTEN FOR SCREEN ON/OFF TO MANAGE THE WAKELOCK
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
	}
	private ArcBlue initBleAdapter() {
		// CONNECT TO ANY VISIBLE DEVICES AND LISTEN FOR AN INTERRUPT
		this.bleAdapter = ArcBlue.getInstance(this.appContext);

		if (this.bleAdapter.isBluetoothOn()) bleAdapter.startScan();
		this.bleAdapter.addListener((BleCommListener) this);
		this.bleAdapter.addListener((TaptapCallback) this);
		if (DeviceHelper.hasBluetoothPermission(this.appContext)) registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		return this.bleAdapter;
	}
	
	private void updateThresholds() {
		// Thresholds are static and only refreshed while an accelerometer is held. Until then they
		// keep their last values, or 0 if never set.
		if (this.accelerometer == null)
			return;

		highThreshold = SensitivityTable.highFor(sensitivity);
		lowThreshold = SensitivityTable.lowFor(sensitivity);
		peakThreshold = SensitivityTable.peakFor(sensitivity);
		settleThreshold = SensitivityTable.settleFor(sensitivity);
	}

	private void registerSensor() {


		// REGISTER SENSORS IF NEEDED
		if (this.sensorManager == null || this.accelerometer == null) {

			if (AppSettings.isTaptapEnabled(this.appContext)) {
				this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				updateThresholds();
				this.sensorManager.registerListener(this.sensorListener, this.accelerometer,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	private void unregisterSensor() {
		// Unregister this activity with the sensor manager
		if (this.sensorManager != null) {
			this.sensorManager.unregisterListener(this.sensorListener);
			this.sensorManager.flush(this.sensorListener);
		}
		this.sensorManager = null;
		this.accelerometer = null;
	}

	/*
	 *****************************************************************************
	 *
	 *               TAPTAP SENSOR LISTENER
	 *
	 *****************************************************************************
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		private static final int SAMPLE_DELAY_MS = 1; // Sample every 1 millisecond

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Avoid too frequent samples
			long now = System.currentTimeMillis();
			// Events arriving within the same millisecond as the last accepted one are dropped.
			if (now - lastSampleTime < SAMPLE_DELAY_MS)
				return;
			lastSampleTime = now;

			// Acquire the delta value from the sensor -- compute the delta 
			float delta = computeDelta(event, now);
			sampleWindow[windowIndex] = delta;

			// Update sample count
			windowIndex = (windowIndex + 1) % SAMPLE_WINDOW_SIZE;
			if (sampleCount < SAMPLE_WINDOW_SIZE)
				sampleCount++;

			float avg = ByteUtils.average(sampleWindow);
			// A tap counts only after this sequence: motion above the high threshold, then a drop
			// to the low threshold, then a peak at least 75 ms after that drop, then settling. Any
			// state returns to idle when the pending reset timer fires.
			switch (tapState) {
			case 0: // IDLE
				if (avg > highThreshold) {
					tapState = 1;
					scheduleStateReset();
					sampleCount = 0;
				}
				break;
			case 1: // MOTION
				if (avg <= lowThreshold) {
					tapState = 2;
					scheduleTapReset();
					// This is the time the motion settled, not the time of a peak. The stillness
					// state measures its 75 ms gap from here.
					lastPeakTime = now;
					sampleCount = 0;
				}
				break;
			case 2: // STILLNESS
			{
				if (now - lastPeakTime >= MIN_TAP_INTERVAL_MS) {
					if (avg > peakThreshold) {
						tapState = 3;
						scheduleStateReset();
						sampleCount = 0;
					}
				}
			}
			break;
			case 3: // PEAK
			{
				// If motion settles after the peak, register the tap once
				if (!tapDetected && avg <= settleThreshold) {		
					tapDetected = true;
					scheduleTapReset();
					sampleCount = 0;
					// A confirmed tap -- call the function to report status
					reportStatus();
				}
			}
			break;
			default:
				tapState = 0;
				break;
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			updateThresholds();
		}
	};
	
	/*
	 * PERFORM THE DELTA COMPUTE -- GRAVITY FILTER FIRST (LOW PASS)
	 * @param event - Sensor event as recorded by the sensor
	 * @param now - Current time at event receipt
	 * @return - mean absolute change of the linear acceleration over the three axis (x, y, z)
	 */
	private float computeDelta(SensorEvent event, long now) {
		// Low-pass filter with weight 0.8 that tracks gravity; the rest of each reading is the
		// linear part. Example with gravity 0 and a steady reading of 10: gravity becomes 2 and
		// linear is 8, then 3.6 and 6.4, so a constant tilt fades out over a few samples.
		final float gravityFilter = 0.8f;
		float[] linearDelta = new float[3];
		gravity[0] = gravity[0] * gravityFilter + event.values[0] * (1 - gravityFilter);
		gravity[1] = gravity[1] * gravityFilter + event.values[1] * (1 - gravityFilter);
		gravity[2] = gravity[2] * gravityFilter + event.values[2] * (1 - gravityFilter);

		linearDelta[0] = event.values[0] - gravity[0];
		linearDelta[1] = event.values[1] - gravity[1];
		linearDelta[2] = event.values[2] - gravity[2];

		// Find average of delta for each axis
		float delta = (Math.abs(prevDelta[0] - linearDelta[0]) + Math.abs(prevDelta[1] - linearDelta[1])
				+ Math.abs(prevDelta[2] - linearDelta[2])) / 3.0f;

		// Set the previous delta values
		prevDelta = linearDelta;

		return delta;
	}
	/*
	 * SCHEDULE A RESET OF THE TAPSTATE AFTER A DELAY
	 */
	private void scheduleStateReset() {
		// Both schedulers share one runnable. Each new schedule cancels the previous one, so only
		// the most recent delay decides when the state resets.
		handler.removeCallbacks(resetTapRunnable);
		handler.postDelayed(resetTapRunnable, stateResetDelay);
	}
	private void scheduleTapReset() {
		handler.removeCallbacks(resetTapRunnable);
		handler.postDelayed(resetTapRunnable, tapResetDelay);
	}
	private Runnable adapterCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if (bleAdapter == null || !bleAdapter.isScanning()) unregisterSensor();
		}};
	private Runnable calibrateSenseRunnable = new Runnable() {
		public void run() {
			calibrationPending = false;
			baseline = ByteUtils.average(sampleWindow);
		}
	};


	/*
	 *****************************************************************************
	 *
	 *               REPORT STATUS
	 *
	 *****************************************************************************
	 */
	private void reportStatus()
	{
		// statusBusy is static and also cleared by onBleCommDisconnected. While it is set, taps
		// neither report nor vibrate.
		if (statusBusy) return;  
		else statusBusy = true;  

		// GET THE CURRENT COMM STATUS
		int status = bleAdapter.getStatus();

		if (bleAdapter.manager != null)
		{
			long now = System.currentTimeMillis();

			// Show at most one toast every 2 seconds, depending on the status code
			if (now >= (bleAdapter.manager.lastToastMillis + 2000)) { 
				if 		(status == 81)		{ bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_revoke_defunct)), Toast.LENGTH_SHORT).show(); }
				else if (status == 83)		{ bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_cards_inactive)), Toast.LENGTH_SHORT).show(); }
				else if (status == 82)	{ bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_card_inactive)), Toast.LENGTH_SHORT).show(); }
				else if (status == 6 || status == 50) {  bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_taptap_NoSiteCode)), Toast.LENGTH_SHORT).show(); }
				else if (status == 18)		{ bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_remote_CONN)), Toast.LENGTH_SHORT).show(); }
				else if (status == 12)  	    { bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_remote_BLE)), Toast.LENGTH_SHORT).show(); }
				else if (status == 10) 	{ bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_remote_COOL)), Toast.LENGTH_SHORT).show(); }
				else if (status == 7)       { bleAdapter.manager.lastToastMillis = System.currentTimeMillis(); Toast.makeText(appContext, (this.appContext.getResources().getString(R.string.toast_remote_NoDevice)), Toast.LENGTH_SHORT).show(); }
			}
		}

		// DISABLE THE SENSOR ON STATUS 5, KEEP THE BUSY FLAG SET
		if (status == 5)
		{
			unregisterSensor();
		}
		else
		{
			// Free up to get notified again
			statusBusy = false;
		}

		// KICK OFF THE VIBRATION -- IN THE MAIN THREAD -- DELAY THE VIBRATION 1/100 of 1 SECOND
		new Handler(this.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				DeviceHelper.vibrateTap(appContext);
			}
		}, 10);
	}









	/*
	 *****************************************************************************
	 *
	 *               TAPTAP BROADCAST CALLBACK -- REPORT DISCOVERED DEVICES
	 *
	 *****************************************************************************
	 */
	@Override
	public void onNewDeviceFound(BleDevice device) {	}


	@Override
	public void onUpdateDeviceFound(BleDevice device) {

		// BAIL IF NOT AUTHORIZED
		if (!device.isAuthorized()) return;

		// SCHEDULE A CHECK THAT THE ADAPTER IS STILL SCANNING
		scheduleAdapterCheck();
		
		// ENSURE THAT THE SENSOR IS LISTENING FOR TAPS
		registerSensor();
	}

	/**
	 * Every authorized device update pushes the check 30 s further out. The sensor is dropped only
	 * after 30 s with no such update and the adapter not scanning.
	 */
	private void scheduleAdapterCheck() {
		
		if (timeoutHandler == null) timeoutHandler = new Handler();
		try {
			timeoutHandler.removeCallbacks(adapterCheckRunnable);
		} catch (Exception e) { }
		timeoutHandler.postDelayed(adapterCheckRunnable, 30000);

	}
	@Override
	public void onDeviceConnect(BleDevice device) {}
	@Override
	public void onDeviceDisconnect(BleDevice device) {}
	@Override
	public void onOPcodeRead(BleDevice device, byte opcode){}
	@Override
	public void onStatusUpdate(int status) {}


	/*
	 *****************************************************************************
	 *
	 *               UTILITIES
	 *
	 *****************************************************************************
	 */
	private static String getAppLabel(Context context) {
		return context.getApplicationInfo()
				.loadLabel(context.getPackageManager())
				.toString();
	}
	/**
	 * False while securityCheckStart has not created the monitor. It is only created when the
	 * sensitivity config is loaded.
	 */
	boolean isMonitorActive() {
		return securityMonitor != null && securityMonitor.isMonitorActive();
	}  	








}
