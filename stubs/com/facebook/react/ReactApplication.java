// Stand-in for React Native: the application that hands the host its packages.
package com.facebook.react;

import java.util.List;

/**
 * React Native's returns a ReactNativeHost instead.
 */
public interface ReactApplication {
    List<ReactPackage> getPackages();
}
