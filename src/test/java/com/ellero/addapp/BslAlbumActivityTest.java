/*
 * Runs BslAlbumActivity under Robolectric: the activity is launched from the package's launch
 * intent, and its static helpers are then called directly and checked against what the framework
 * reports. The nested Documents provider is registered under the authority documents and answers
 * every content URI the copy and name helpers read, so tests steer those helpers by setting its
 * static name and data. Tests change static device values (SDK_INT, the notch array in
 * HwNotchSizeUtil and the FtFeature mask), and these outlive a test in the same JVM, so
 * resetDevice restores them after each one.
 */
package com.ellero.addapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.FtFeature;
import android.view.WindowManager;

import com.huawei.android.util.HwNotchSizeUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The activity started as Android starts it, and each helper called the way the Qt side calls it. */
@RunWith(RobolectricTestRunner.class)
public class BslAlbumActivityTest
{
    /**
     * The application id, which differs from the Java package of this test; the launch-intent
     * lookup, getPackageName and the battery request URI all use it.
     */
    private static final String PACKAGE = "com.ellero.addmark";

    /**
     * Gives each test a fresh directory that is deleted afterwards, so one test's copies cannot
     * satisfy another test's path checks.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The activity as setup() left it: created, started and resumed. Tests read its window and use
     * its package manager and system services.
     */
    private Activity activity;

    /** A document provider like the picker's: rows of display names, the first one set by a test, and the document's bytes. */
    public static class Documents extends ContentProvider
    {
        /**
         * Display name of the first row. It is static because Robolectric builds the provider
         * instance itself, so tests reach it only through class fields; null is stored as a null
         * cell.
         */
        static String name;
        /**
         * Bytes that every openFile call writes out; startFromLauncher sets 3000 bytes, all of
         * value 7.
         */
        static byte[] data;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection and always returns two rows, so a helper that
         * reads the first row gets name and never second.jpg.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {name});
            cursor.addRow(new Object[] {"second.jpg"});
            return cursor;
        }
        /**
         * Each call writes data to a new temporary file and returns it read-only, so the helper
         * reads through a real file descriptor.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("document", null);
                Files.write(file.toPath(), data);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // This override declares no checked exception, so a failed write is rethrown
                // unchecked and fails the calling test.
                throw new IllegalStateException(e);
            }
        }
        /**
         * Type, insert, delete and update answer null or 0; the tests only query and open
         * documents.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void startFromLauncher() throws Exception {
        // Resolves the launcher entry that the manifest declares for PACKAGE; if there is none,
        // launch is null and the next line throws NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // The class is taken from the intent's component rather than named directly, so the test
        // checks which class the manifest actually launches.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible, as a real launch does,
        // with launch as the activity's intent.
        activity = Robolectric.buildActivity(main, launch).setup().get();
        Robolectric.setupContentProvider(Documents.class, "documents");
        // 3000 bytes of 7 let copies be checked by both length and content.
        Documents.data = new byte[3000];
        Arrays.fill(Documents.data, (byte) 7);
    }

    @After
    public void resetDevice() {
        // SDK_INT is changed by reflection in some tests; it is put back to the level Robolectric
        // runs at.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        HwNotchSizeUtil.notchSize = new int[] {0, 0};
        FtFeature.features = 0;
    }

    @Test
    public void launcherOpensActivityThatKeepsScreenOn() {
        assertTrue(activity instanceof BslAlbumActivity);
        assertEquals(PACKAGE, activity.getPackageName());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void copyImageKeepsLastPathPartAndFailsEmpty() throws Exception {
        // The name carries directory parts, yet the copy must land directly in dir as photo.jpg,
        // so only the part after the last slash is kept.
        Documents.name = "../album/photo.jpg";
        String dir = temp.getRoot().getPath();
        String copied = BslAlbumActivity.copyImage("content://documents/1", dir);
        assertEquals(dir + "/photo.jpg", copied);
        assertArrayEquals(Documents.data, Files.readAllBytes(new File(copied).toPath()));

        // A name of .. leaves no usable last part and falls back to default.jpg.
        Documents.name = "..";
        assertEquals(dir + "/default.jpg", BslAlbumActivity.copyImage("content://documents/1", dir));
        // A target directory that does not exist gives an empty string, and so does an authority
        // with no provider.
        assertEquals("", BslAlbumActivity.copyImage("content://documents/1", dir + "/missing"));
        assertEquals("", BslAlbumActivity.copyImage("content://unknown/1", dir));
    }

    @Test
    public void copyVectorgraphFallsBackToDefaultPlt() throws Exception {
        // A null display name also falls back, here to default.plt; the length of 3000 confirms
        // that the whole document was copied.
        Documents.name = null;
        String dir = temp.getRoot().getPath();
        String copied = BslAlbumActivity.copyVectorgraph("content://documents/2", dir);
        assertEquals(dir + "/default.plt", copied);
        assertEquals(3000, new File(copied).length());
    }

    @Test
    public void getFileNameReadsFirstRowsDisplayName() {
        // The provider returns plan.plt and then second.jpg, so the expected result is the first
        // row's value.
        Documents.name = "plan.plt";
        assertEquals("plan.plt", BslAlbumActivity.getFileName("content://documents/3"));
    }

    @Test
    public void getSDPathIsExternalRootWhileMounted() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(root, BslAlbumActivity.getSDPath());
        // With storage mounted, level 28 (the last level before Android 10's scoped storage) must
        // give the same root as the default level; unmounted storage gives an empty string.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        assertEquals(root, BslAlbumActivity.getSDPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", BslAlbumActivity.getSDPath());
    }

    @Test
    public void getNotchSizeAsksTheMakersDevice() {
        // For this manufacturer the result is the height element of the {width, height} array:
        // {324, 80} gives 80. With no notch the result falls back to 5.
        ShadowBuild.setManufacturer("HUAWEI");
        HwNotchSizeUtil.notchSize = new int[] {324, 80};
        assertEquals(80, BslAlbumActivity.getNotchSize());
        HwNotchSizeUtil.notchSize = new int[] {0, 0};
        assertEquals(5, BslAlbumActivity.getNotchSize());

        ShadowBuild.setManufacturer("vivo");
        // For this manufacturer the FtFeature bit 0x20 means a notch and the result equals the
        // status bar height; a mask with only 0x40 gives 5.
        FtFeature.features = 0x20;
        int statusBar = BslAlbumActivity.getStatusBarHeight(activity);
        assertTrue(statusBar > 0);
        assertEquals(statusBar, BslAlbumActivity.getNotchSize());
        FtFeature.features = 0x40;
        assertEquals(5, BslAlbumActivity.getNotchSize());

        // Any other manufacturer gets 5 even though both notch sources report a notch, so the
        // helper picks its source by manufacturer.
        ShadowBuild.setManufacturer("Xiaomi");
        HwNotchSizeUtil.notchSize = new int[] {324, 80};
        FtFeature.features = 0x20;
        assertEquals(5, BslAlbumActivity.getNotchSize());
    }

    @Test
    public void hasNotchInOppoAsksForTheSystemFeature() {
        assertFalse(BslAlbumActivity.hasNotchInOppo(activity));
        // The answer follows the system feature set on the package manager, which reports none
        // until a test adds it.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(BslAlbumActivity.hasNotchInOppo(activity));
    }

    @Test
    public void ignoreBatteryOptimizationAsksOnlyWhenNotExempt() {
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + PACKAGE));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        // Makes the request intent resolvable on the package manager before either call.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(request, settings);
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        // The app is already exempt, so nothing is started.
        shadowOf(power).setIgnoringBatteryOptimizations(PACKAGE, true);
        BslAlbumActivity.ignoreBatteryOptimization();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The app is not exempt, so the helper starts the request action with data
        // package:com.ellero.addmark.
        shadowOf(power).setIgnoringBatteryOptimizations(PACKAGE, false);
        BslAlbumActivity.ignoreBatteryOptimization();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:" + PACKAGE, started.getDataString());
    }

    @Test
    public void getSdkIntIsTheBuildVersion() {
        assertEquals(Build.VERSION.SDK_INT, BslAlbumActivity.getSdkInt());
    }

    @Test
    public void getWifiInfoBelowAndroid12() {
        // Empty at the level the run starts with; level 30 is set next to reach the path for
        // releases below 12.
        assertEquals("", BslAlbumActivity.getWifiInfo());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);

        // The quotes around the SSID are stripped; each entry is name, 5 and WPA2 joined by commas
        // and ended by a semicolon.
        shadowOf(info).setSSID("\"Home\"");
        assertEquals("Home,5,WPA2;", BslAlbumActivity.getWifiInfo());

        // For <unknown ssid> the name is empty until the connection's network id matches a saved
        // configuration, whose quoted SSID is then used.
        shadowOf(info).setSSID("<unknown ssid>");
        assertEquals(",5,WPA2;", BslAlbumActivity.getWifiInfo());
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        shadowOf(info).setNetworkId(wifi.addNetwork(office));
        assertEquals("Office,5,WPA2;", BslAlbumActivity.getWifiInfo());
    }

    @Test
    public void excWifiInfo31StoresEachCapabilitiesChange() {
        // Registers the network callback; the test then takes it from the ConnectivityManager and
        // drives it by hand.
        BslAlbumActivity.excWifiInfo31();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Lab\"");
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).setTransportInfo(info);

        // A change that carries WifiInfo with SSID Lab is stored and read back by getWifiInfo31 in
        // the same format.
        callback.onCapabilitiesChanged(null, capabilities);
        assertEquals("Lab,5,WPA2;", BslAlbumActivity.getWifiInfo31());
        // A change without transport info clears the stored value, so each change replaces the one
        // before it.
        callback.onCapabilitiesChanged(null, ShadowNetworkCapabilities.newInstance());
        assertEquals("", BslAlbumActivity.getWifiInfo31());
    }
}
