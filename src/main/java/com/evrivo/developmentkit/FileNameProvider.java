/*
 * Keeps the fixed names of the SDK's settings file, seed preference and key file in one place, so
 * the classes that write these and the classes that read them use the same names.
 */
package com.evrivo.developmentkit;

/**
 * Names of the SDK's settings file, its stored key preference and its key file.
 */
final class FileNameProvider {
    /**
     * A private constructor: the class holds static names only.
     */
    private FileNameProvider() {
    }

    // SharedPreferences file of AppSettings and SeedGenerator.
    static String prefsName() {
        return "devkit_settings";
    }

    // Preference that holds the encoded key seed (SeedGenerator).
    static String getSeedPrefName() {
        return "devkit_seed";
    }

    // Key file under getFilesDir() (KeyDerivationTask, KeyFileLoader).
    static String getFileName() {
        return "devkit_key";
    }
}
