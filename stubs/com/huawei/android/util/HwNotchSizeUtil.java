// Stand-in for the Huawei device's framework class that BslAlbumActivity loads by reflection; it
// answers from the notch that a run sets here.
package com.huawei.android.util;

public class HwNotchSizeUtil
{
    /** The device's notch as {width, height}; {0, 0} on a phone without a notch. */
    public static int[] notchSize = {0, 0};

    public static boolean hasNotchInScreen() {
        return notchSize[1] > 0;
    }

    public static int[] getNotchSize() {
        return notchSize;
    }
}
