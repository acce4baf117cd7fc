// Stand-in for the calendar-events package: it keeps the permission results it is handed.
package com.calendarevents;

public class CalendarEventsPackage {
    public static int lastRequestCode = -1;

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        lastRequestCode = requestCode;
    }
}
