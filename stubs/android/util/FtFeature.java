// Stand-in for the Vivo device's framework class that BslAlbumActivity loads by reflection; it
// answers from the features that a run sets here.
package android.util;

public class FtFeature
{
    /** Bit mask of the features the phone has; 0x00000020 is the notch. */
    public static int features = 0;

    public static boolean isFeatureSupport(int feature) {
        return (features & feature) != 0;
    }
}
