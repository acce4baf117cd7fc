package com.mellarel.app.pacific;

import android.os.Bundle;

import com.calendarevents.CalendarEventsPackage;
import com.reactnativenavigation.NavigationActivity;

import javax.annotation.Nullable;

/**
 * Shows the launch_screen layout after the base onCreate.
 */
public class MainActivity extends NavigationActivity {
    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);
    }

    /**
     * Calendar events get the permission result first, then the default handling runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CalendarEventsPackage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
