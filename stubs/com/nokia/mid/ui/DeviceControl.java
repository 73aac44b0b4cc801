// Stand-in for the Nokia UI API's DeviceControl: the emulated phone has no backlight
// or vibrator, so both calls are accepted and do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int light, int level)
    {
    }

    public static void startVibra(int frequency, long duration)
    {
    }
}
