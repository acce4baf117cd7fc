// Stand-in for react-native-navigation's NavigationActivity: a plain Activity.
package com.reactnativenavigation;

import android.app.Activity;

/**
 * React Native Navigation's extends AppCompatActivity instead.
 */
public class NavigationActivity extends Activity {
}
