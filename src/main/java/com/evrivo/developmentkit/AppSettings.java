/*
 * Keeps the program's persisted settings in one SharedPreferences file and caches some of them in
 * static fields. loadAllSettings must run first: it takes the file name from FileNameProvider,
 * builds each key string, assigns them to the static key fields and primes the caches. After that,
 * getters read from the file or from a cache, and setters write with apply() and then refresh the
 * matching cache. Boolean flags use an int cache of -1 (not read), 0 or 1, so storage is read at
 * most once per flag until a setter changes it. Two setters also pass the new value to a running
 * TaptapService.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All state is static, so one set of keys and caches serves the whole process.
 */
final class AppSettings {
   /**
    * Each file and key name is null until loadAllSettings assigns it. A field's name does not
    * always match the builder that fills it or the setting read under it, so follow the
    * assignments in loadAllSettings.
    */
   private static String prefsName;
   private static String tapsEnabledKey;
   private static String sensitivityKey;
   private static String timeoutKey;
   private static String unlockKey;
   private static String sensitivityLevelKey;
   private static String beaconFlagKey;
   private static String pairedKey;
   private static String pairedFlagKey;
   private static String unlockedKey;
   private static String deviceKeyName;
   private static String userIdKey;
   private static String installTimeKey;
   private static String autoStartKey;
   private static String deviceNameKey;
   private static String serviceEnabledKey;
   private static String beaconIdKey;
   private static String timestampKey;
   private static String firstRunKey;
   private static String tapEnableKey;
   /**
    * Plain caches, overwritten on each read or write of their setting. They have no unread marker,
    * so they hold Java's defaults (false, 0) until loadAllSettings runs.
    */
   private static boolean nfcEnabledCache;
   private static int sensitivityCache;
   private static boolean enabledCache;
   private static boolean connectedCache;
   /**
    * Filled only by readTimeoutLevel. No method in this class writes timeoutKey.
    */
   private static int timeoutLevel;
   /**
    * -1 marks a value not yet read. A stored time of -1 looks the same, so getInstallTime would
    * read storage again on every call.
    */
   private static long installTime = -1L;
   /**
    * Tri-state caches: -1 unread, 0 false, 1 true. This one holds the firstRunKey value, read by
    * isAutoStartEnabled and written by setFirstRunValue.
    */
   private static int lockedFlagState = -1;
   /**
    * Holds the autoStartKey value, used by isServiceFlagEnabled and setBeaconKey.
    */
   private static int autoStartFlagState = -1;
   /**
    * Holds the beaconFlagKey value, used by isSensitivityLoaded and markBeaconFlag.
    */
   private static int beaconFlagState = -1;
   /**
    * Holds the pairedFlagKey value, used by isRegistered and markRegistered.
    */
   private static int registeredFlagState = -1;
   /**
    * Holds the pairedKey value, used by isSensitivityLevelSet and markPaired.
    */
   private static int pairingFlagState = -1;
   /**
    * Holds the serviceEnabledKey value, used by isServiceEnabled and setConnected.
    */
   private static int serviceEnabledFlagState = -1;
   /**
    * Holds the unlockedKey value, used by isUnlockEnabled and markUnlocked.
    */
   private static int registeredFlagCache = -1;

   /**
    * Every character is picked from ByteUtils.getCharTable() by a computed index. If an index falls
    * outside the table, loadAllSettings throws ArrayIndexOutOfBoundsException.
    */
   private static String buildTimeoutKey() {
      char[] chars = ByteUtils.getCharTable();
      // Java evaluates each SeedGenerator call's own randomByte() arguments left to right. The
      // call's result plus a fixed offset is the table index.
      String key = "" + chars[SeedGenerator.combineBytes(SeedGenerator.randomByte(), SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 44];
      key = key + chars[SeedGenerator.zetaFloorInt((float)SeedGenerator.randomByte(), (int)SeedGenerator.randomByte()) + 44];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 3];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 14];
      return key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 29];
   }

   /**
    * loadAllSettings stores this result in installTimeKey, not in prefsName.
    */
   private static String buildPrefsName() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 7];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 18];
      key = key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 26];
      // The index is quadMod4Byte(...) plus zetaFloorInt(...) * 25 / 5. Java does the
      // multiplication before the division, so the division is exact. For example, a second term
      // of 3 gives 75 / 5 = 15.
      key = key + chars[SeedGenerator.quadMod4Byte(SeedGenerator.randomByte()) + SeedGenerator.zetaFloorInt((float)SeedGenerator.randomByte(), (int)SeedGenerator.randomByte()) * 25 / 5];
      return key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte()) + 51];
   }

   /**
    * Reads sensitivityKey, default 6, and refreshes sensitivityCache. This is a different key from
    * sensitivityLevelKey, so setTaptapSensitivity does not change what getSensitivityLevel
    * returns.
    */
   private static int readSensitivityLevel(Context context) {
      SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
      sensitivityCache = sp.getInt(sensitivityKey, 6);
      return sensitivityCache;
   }

   /**
    * The result becomes tapsEnabledKey. Each index is randomIndex(n) * multiplier + offset. Only
    * the first nine of the 100 slots are filled, and the loop reads exactly those nine. If the
    * loop count grew past the filled slots, chars[0] would be appended for each empty slot.
    */
   private static String buildPrefsNameKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[1] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[2] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[3] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[4] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[5] = ByteUtils.randomIndex(18) * 9;
      bytes[6] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[7] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[8] = ByteUtils.randomIndex(99) * 6 + 2;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 9; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * The result becomes beaconFlagKey. It takes the same steps as buildSensitivityLevelKey except
    * the first offset (12 here, 39 there). The keys must stay distinct, because two settings
    * sharing a key would overwrite each other.
    */
   private static String buildRegisteredKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.zetaFloorInt((float)SeedGenerator.randomByte(), (int)SeedGenerator.randomByte()) + 12];
      key = key + chars[SeedGenerator.combineBytes(SeedGenerator.randomByte(), SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 54];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 41];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 10];
      return key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 1];
   }

   /**
    * The result becomes tapEnableKey, which isTaptapEnabled and setEnabled use.
    */
   private static String buildUnlockKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 21];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 47];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.combineBytes(SeedGenerator.randomByte(), SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 43];
      key = key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 23];
      return key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 9];
   }

   /**
    * The result becomes unlockKey, used by isNfcEnabled and setNfcEnabled. It fills nine slots and
    * the loop reads all nine.
    */
   private static String buildTapEnableKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[1] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[2] = ByteUtils.randomIndex(18) * 9;
      bytes[3] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[4] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[5] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[6] = ByteUtils.randomIndex(102) * 11;
      bytes[7] = ByteUtils.randomIndex(18) * 9;
      bytes[8] = ByteUtils.randomIndex(18) * 9;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 9; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * The result becomes sensitivityLevelKey, the entry that holds the clamped level from
    * setTaptapSensitivity.
    */
   private static String buildSensitivityLevelKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.zetaFloorInt((float)SeedGenerator.randomByte(), (int)SeedGenerator.randomByte()) + 39];
      key = key + chars[SeedGenerator.combineBytes(SeedGenerator.randomByte(), SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 54];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 41];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 10];
      return key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 1];
   }

   /**
    * Returns the value cached by readTimeoutLevel during loadAllSettings. It never reads storage,
    * so it returns 0 before loadAllSettings has run.
    */
   static int getTimeoutLevel() {
      return timeoutLevel;
   }

   /**
    * The result becomes sensitivityKey, read by readSensitivityLevel. buildLockedKey repeats every
    * step here except the first index.
    */
   private static String buildSensitivityKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.quadMod4Byte(SeedGenerator.randomByte()) + 25];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 7];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 8];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte()) + 17];
      return key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 33];
   }

   /**
    * The result becomes deviceNameKey, used by setDeviceId and getDeviceId. It builds seven
    * characters, where most builders here build six.
    */
   private static String buildDeviceNameKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 1];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 17];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte()) + 5];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 17];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 1];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 17];
      return key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte()) + 5];
   }

   /**
    * The result becomes pairedKey, used by markPaired and isSensitivityLevelSet.
    */
   private static String buildAutoStartKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[1] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[2] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[3] = ByteUtils.randomIndex(18) * 9;
      bytes[4] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[5] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[6] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[7] = ByteUtils.randomIndex(102) * 11;
      bytes[8] = ByteUtils.randomIndex(18) * 9;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 9; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * Returns sensitivityCache without reading storage. Only readSensitivityLevel updates it, from
    * sensitivityKey.
    */
   static int getSensitivityLevel() {
      return sensitivityCache;
   }

   // Builds every preference key, then primes the cached values.
   static void loadAllSettings(Context context) {
      // Each later assignment pairs a field with a builder whose name may differ. For example,
      // tapEnableKey comes from buildUnlockKey and unlockKey from buildTapEnableKey.
      prefsName = FileNameProvider.prefsName();
      sensitivityKey = buildSensitivityKey();
      timeoutKey = buildTimeoutPrefKey();
      tapEnableKey = buildUnlockKey();
      unlockKey = buildTapEnableKey();
      sensitivityLevelKey = buildSensitivityLevelKey();
      firstRunKey = buildTimeoutKey();
      tapsEnabledKey = buildPrefsNameKey();
      beaconFlagKey = buildRegisteredKey();
      pairedKey = buildAutoStartKey();
      pairedFlagKey = buildPairingKey();
      unlockedKey = buildLastSyncKey();
      deviceKeyName = buildLockedKey();
      userIdKey = buildSensitivityCacheKey();
      installTimeKey = buildPrefsName();
      autoStartKey = buildConnectedKey();
      deviceNameKey = buildDeviceNameKey();
      serviceEnabledKey = buildEnabledKey();
      beaconIdKey = buildHapticKey();
      timestampKey = buildServiceKey();
      // These reads fill the plain caches that the no-argument getters return. Without them
      // getSensitivityLevel and getTimeoutLevel would report 0, and isEnabledCached false,
      // until the first explicit read.
      connectedCache = isTapEnabled(context);
      sensitivityCache = readSensitivityLevel(context);
      timeoutLevel = readTimeoutLevel(context);
      enabledCache = isTaptapEnabled(context);
      // These calls are made for their side effect: each sets its tri-state cache from -1 to 0 or
      // 1, and getInstallTime fills installTime. Their results are discarded.
      isAutoStartEnabled(context);
      isSensitivityLoaded(context);
      getInstallTime(context);
      isServiceFlagEnabled(context);
      isRegistered(context);
   }

   /**
    * The result becomes deviceKeyName, which setUserId writes and getUserName reads. The first
    * index uses the same * 25 / 5 form as buildPrefsName.
    */
   private static String buildLockedKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.quadMod4Byte(SeedGenerator.randomByte()) + SeedGenerator.zetaFloorInt((float)SeedGenerator.randomByte(), (int)SeedGenerator.randomByte()) * 25 / 5];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 7];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 8];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte()) + 17];
      return key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 33];
   }

   /**
    * The result becomes timeoutKey, read by readTimeoutLevel.
    */
   private static String buildTimeoutPrefKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.quadMod4Byte(SeedGenerator.randomByte()) + 16];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 7];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 33];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 8];
      return key + chars[SeedGenerator.combineBytes(SeedGenerator.randomByte(), SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 30];
   }

   /**
    * Returns the last value read by isTaptapEnabled or written by setEnabled, without touching
    * storage.
    */
   static boolean isEnabledCached() {
      return enabledCache;
   }

   /**
    * Writes only true. No method here writes false under beaconFlagKey, so once set the flag stays
    * set. apply() updates the in-memory preferences at once and writes to disk in the background,
    * so a read right after sees the new value.
    */
   static void markBeaconFlag(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(beaconFlagKey, true);
      editor.apply();
      beaconFlagState = 1;
   }

   /**
    * Sets registeredFlagCache, the cache isUnlockEnabled checks, so that getter returns true from
    * then on without a storage read.
    */
   static void markUnlocked(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(unlockedKey, true);
      editor.apply();
      registeredFlagCache = 1;
   }

   /**
    * Sets pairingFlagState, the cache isSensitivityLevelSet returns. Like the other mark methods,
    * it can only store true.
    */
   static void markPaired(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(pairedKey, true);
      editor.apply();
      pairingFlagState = 1;
   }

   /**
    * Writes pairedFlagKey and sets registeredFlagState, the pair isRegistered reads.
    */
   static void markRegistered(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(pairedFlagKey, true);
      editor.apply();
      registeredFlagState = 1;
   }

   /**
    * The result becomes pairedFlagKey. It fills nine slots and the loop reads all nine.
    */
   private static String buildPairingKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[1] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[2] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[3] = ByteUtils.randomIndex(18) * 9;
      bytes[4] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[5] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[6] = ByteUtils.randomIndex(102) * 11;
      bytes[7] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[8] = ByteUtils.randomIndex(18) * 9;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 9; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * Reads beaconFlagKey once, default false. Later calls return the cache, which markBeaconFlag
    * can raise to 1.
    */
   static boolean isSensitivityLoaded(Context context) {
      if (beaconFlagState == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(beaconFlagKey, false);
         beaconFlagState = result ? 1 : 0;
      }

      return beaconFlagState == 1;
   }

   /**
    * The only getter here that locks the class. The other tri-state getters check and fill their
    * caches without a lock. The value comes from setConnected.
    */
   static synchronized boolean isServiceEnabled(Context context) {
      if (serviceEnabledFlagState == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(serviceEnabledKey, false);
         serviceEnabledFlagState = result ? 1 : 0;
      }

      return serviceEnabledFlagState == 1;
   }

   /**
    * Returns the level stored by setTaptapSensitivity, or 4 when none has been stored.
    */
   static int getTaptapSensitivity(Context context) {
      SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
      return sp.getInt(sensitivityLevelKey, 4);
   }

   /**
    * The result becomes autoStartKey, used by setBeaconKey and isServiceFlagEnabled.
    */
   private static String buildConnectedKey() {
      char[] chars = ByteUtils.getCharTable();
      String key = "" + chars[SeedGenerator.halfZetaByte(SeedGenerator.randomByte(), SeedGenerator.randomByte()) + 22];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 17];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
      key = key + chars[SeedGenerator.zetaByte(SeedGenerator.randomByte()) + 1];
      key = key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte()) + 5];
      return key + chars[SeedGenerator.zetaFloorByte(SeedGenerator.randomByte())];
   }

   /**
    * Stores under serviceEnabledKey, so isServiceEnabled returns this value. The cache is set
    * after apply(): false gives 0, true gives 1.
    */
   static void setConnected(Context context, boolean connected) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(serviceEnabledKey, connected);
      editor.apply();
      serviceEnabledFlagState = connected ? 1 : 0;
   }

   /**
    * Stored under unlockKey, which isNfcEnabled reads back with a default of true.
    */
   static void setNfcEnabled(Context context, boolean nfcEnabled) {
      nfcEnabledCache = nfcEnabled;
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(unlockKey, nfcEnabled);
      editor.apply();
   }

   /**
    * Reads unlockedKey once, default false. markUnlocked can only turn it to true.
    */
   static boolean isUnlockEnabled(Context context) {
      if (registeredFlagCache == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(unlockedKey, false);
         registeredFlagCache = result ? 1 : 0;
      }

      return registeredFlagCache == 1;
   }

   /**
    * Reads pairedKey once, default false, into pairingFlagState.
    */
   static boolean isSensitivityLevelSet(Context context) {
      if (pairingFlagState == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(pairedKey, false);
         pairingFlagState = result ? 1 : 0;
      }

      return pairingFlagState == 1;
   }

   /**
    * Writes tapsEnabledKey, which isTapEnabled reads with default false. Here the cache is set
    * before the write, unlike the tri-state setters.
    */
   static void setLocked(Context context, boolean connected) {
      connectedCache = connected;
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(tapsEnabledKey, connected);
      editor.apply();
   }

   /**
    * Reads storage on every call, since there is no unread marker. An unset key gives true.
    */
   static boolean isNfcEnabled(Context context) {
      SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
      nfcEnabledCache = sp.getBoolean(unlockKey, true);
      return nfcEnabledCache;
   }

   /**
    * Reads tapEnableKey on every call, default true, and refreshes enabledCache, the value
    * isEnabledCached returns.
    */
   static boolean isTaptapEnabled(Context context) {
      SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
      enabledCache = sp.getBoolean(tapEnableKey, true);
      return enabledCache;
   }

   /**
    * SharedPreferences treats putString with a null value as a removal, so passing null makes
    * getBeaconId return null again.
    */
   static void setBeaconId(Context context, String beaconId) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putString(beaconIdKey, beaconId);
      editor.apply();
   }

   /**
    * A null context falls back to ArcBlue.getInstance().appContext. If that is null too, the value
    * is dropped without notice. The value goes under deviceKeyName and getUserName reads it back.
    */
   static void setUserId(Context context, String userId) {
      if (context == null) {
         context = ArcBlue.getInstance().appContext;
         if (context == null) {
            return;
         }
      }

      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putString(deviceKeyName, userId);
      editor.apply();
   }

   /**
    * Reads storage once, defaulting to 0 when nothing is stored. setInstallTime keeps the cache
    * current after that.
    */
   static long getInstallTime(Context context) {
      if (installTime == -1L) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         long result = prefs.getLong(installTimeKey, 0L);
         installTime = result;
      }

      return installTime;
   }

   /**
    * Reads timestampKey, the entry setDeviceKeyValue writes. It returns a fixed timestamp string
    * when nothing is stored.
    */
   static String getDeviceName(Context context) {
      return context.getSharedPreferences(prefsName, 0).getString(timestampKey, "1970-01-01T00:00:00.0000000Z");
   }

   /**
    * Writes autoStartKey and sets autoStartFlagState, so isServiceFlagEnabled then returns this
    * value without reading storage.
    */
   static void setBeaconKey(Context context, boolean value) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(autoStartKey, value);
      editor.apply();
      autoStartFlagState = value ? 1 : 0;
   }

   /**
    * Reads pairedFlagKey once, default false. markRegistered can only set it to true.
    */
   static boolean isRegistered(Context context) {
      if (registeredFlagState == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(pairedFlagKey, false);
         registeredFlagState = result ? 1 : 0;
      }

      return registeredFlagState == 1;
   }

   /**
    * Clamps the level to 0..9 before storing it: 12 becomes 9, -3 becomes 0, and 5 stays 5.
    */
   static void setTaptapSensitivity(Context context, int level) {
      if (level < 0) {
         level = 0;
      }

      if (level > 9) {
         level = 9;
      }

      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putInt(sensitivityLevelKey, level);
      editor.apply();
      // The service is told only when an instance exists and isRunning() is true. Otherwise only
      // the stored value changes.
      TaptapService service = TaptapService.getInstance();
      if (service != null && TaptapService.isRunning()) {
         service.onTaptapSensitivity(level);
      }

   }

   /**
    * Returns what setBeaconId stored, or null if nothing was stored.
    */
   static String getBeaconId(Context context) {
      return context.getSharedPreferences(prefsName, 0).getString(beaconIdKey, null);
   }

   /**
    * The default is 6 when unset. The result is also what getTimeoutLevel returns.
    */
   private static int readTimeoutLevel(Context context) {
      SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
      timeoutLevel = sp.getInt(timeoutKey, 6);
      return timeoutLevel;
   }

   /**
    * Reads firstRunKey once, default false, into lockedFlagState. setFirstRunValue overwrites that
    * cache.
    */
   static boolean isAutoStartEnabled(Context context) {
      if (lockedFlagState == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(firstRunKey, false);
         lockedFlagState = result ? 1 : 0;
      }

      return lockedFlagState == 1;
   }

   /**
    * Reads autoStartKey once, default false. setBeaconKey keeps the cache in step with storage.
    */
   static boolean isServiceFlagEnabled(Context context) {
      if (autoStartFlagState == -1) {
         SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
         boolean result = prefs.getBoolean(autoStartKey, false);
         autoStartFlagState = result ? 1 : 0;
      }

      return autoStartFlagState == 1;
   }

   /**
    * Updates enabledCache first, so isEnabledCached shows the new value at once. It then stores
    * the value under tapEnableKey and passes it to TaptapService when one is running.
    */
   static void setEnabled(Context context, boolean enabled) {
      enabledCache = enabled;
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(tapEnableKey, enabled);
      editor.apply();
      TaptapService service = TaptapService.getInstance();
      if (service != null && TaptapService.isRunning()) {
         service.onTaptapEnable(enabled);
      }

   }

   /**
    * Defaults to false, unlike isNfcEnabled and isTaptapEnabled, which default to true. It also
    * refreshes connectedCache.
    */
   static boolean isTapEnabled(Context context) {
      SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
      connectedCache = sp.getBoolean(tapsEnabledKey, false);
      return connectedCache;
   }

   /**
    * Returns what setDeviceId stored, or null if nothing was stored.
    */
   static String getDeviceId(Context context) {
      return context.getSharedPreferences(prefsName, 0).getString(deviceNameKey, null);
   }

   /**
    * Writes timestampKey, which getDeviceName reads back.
    */
   static void setDeviceKeyValue(Context context, String timestamp) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putString(timestampKey, timestamp);
      editor.apply();
   }

   /**
    * Unlike the mark methods, this can store false, which resets lockedFlagState to 0.
    */
   static void setFirstRunValue(Context context, boolean firstRun) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putBoolean(firstRunKey, firstRun);
      editor.apply();
      lockedFlagState = firstRun ? 1 : 0;
   }

   /**
    * Reads deviceKeyName, written by setUserId, and returns an empty string when it is unset.
    */
   static String getUserName(Context context) {
      return context.getSharedPreferences(prefsName, 0).getString(deviceKeyName, "");
   }

   /**
    * Stores under deviceNameKey, which getDeviceId reads.
    */
   static void setDeviceId(Context context, String deviceId) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putString(deviceNameKey, deviceId);
      editor.apply();
   }

   /**
    * The result becomes serviceEnabledKey, shared by setConnected and isServiceEnabled.
    */
   private static String buildEnabledKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(102) * 11;
      bytes[1] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[2] = ByteUtils.randomIndex(72) * 10 - 1;
      bytes[3] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[4] = ByteUtils.randomIndex(102) * 11;
      bytes[5] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[6] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[7] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[8] = ByteUtils.randomIndex(48) * 9 - 1;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 9; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * Reads userIdKey, which setUserNameValue writes, and returns an empty string when it is unset.
    */
   static String getUserNameValue(Context context) {
      return context.getSharedPreferences(prefsName, 0).getString(userIdKey, "");
   }

   /**
    * Uses the same null-context fallback as setUserId: with no usable context, nothing is written.
    */
   static void setUserNameValue(Context context, String value) {
      if (context == null) {
         context = ArcBlue.getInstance().appContext;
         if (context == null) {
            return;
         }
      }

      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putString(userIdKey, value);
      editor.apply();
   }

   /**
    * Uses the same context fallback as setUserId. The cache is updated after the write, so
    * getInstallTime returns the new time without reading storage.
    */
   static void setInstallTime(Context context, long time) {
      if (context == null) {
         context = ArcBlue.getInstance().appContext;
         if (context == null) {
            return;
         }
      }

      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      editor.putLong(installTimeKey, time);
      editor.apply();
      installTime = time;
   }

   /**
    * The result becomes beaconIdKey. It fills eight slots and the loop reads eight.
    */
   private static String buildHapticKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(102) * 11;
      bytes[1] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[2] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[3] = ByteUtils.randomIndex(102) * 11;
      bytes[4] = ByteUtils.randomIndex(72) * 10 - 1;
      bytes[5] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[6] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[7] = ByteUtils.randomIndex(72) * 10 - 1;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 8; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * The result becomes unlockedKey. It fills seven slots and the loop reads seven.
    */
   private static String buildLastSyncKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[1] = ByteUtils.randomIndex(102) * 11;
      bytes[2] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[3] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[4] = ByteUtils.randomIndex(72) * 10 - 1;
      bytes[5] = ByteUtils.randomIndex(102) * 11;
      bytes[6] = ByteUtils.randomIndex(100) * 7 + 1;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 7; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * The result becomes userIdKey, used by setUserNameValue and getUserNameValue. It fills and
    * reads eight slots.
    */
   private static String buildSensitivityCacheKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(102) * 11;
      bytes[1] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[2] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[3] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[4] = ByteUtils.randomIndex(102) * 11;
      bytes[5] = ByteUtils.randomIndex(18) * 9;
      bytes[6] = ByteUtils.randomIndex(100) * 7 + 1;
      bytes[7] = ByteUtils.randomIndex(48) * 9 - 1;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 8; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }

   /**
    * The result becomes timestampKey. At ten characters, it is the longest key any builder here
    * makes.
    */
   private static String buildServiceKey() {
      int[] bytes = new int[100];
      char[] chars = ByteUtils.getCharTable();
      bytes[0] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[1] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[2] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[3] = ByteUtils.randomIndex(60) * 8 + 1;
      bytes[4] = ByteUtils.randomIndex(18) * 9;
      bytes[5] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[6] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[7] = ByteUtils.randomIndex(48) * 9 - 1;
      bytes[8] = ByteUtils.randomIndex(99) * 6 + 2;
      bytes[9] = ByteUtils.randomIndex(48) * 9 - 1;
      StringBuilder sb = new StringBuilder(100);

      for(int i = 0; i < 10; ++i) {
         sb.append(chars[bytes[i]]);
      }

      return sb.toString();
   }
}
