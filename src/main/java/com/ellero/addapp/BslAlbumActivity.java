/*
 * Provides static helpers that all reach Android services through the activity held in m_instance:
 * copying a content URI into a directory, reading a document's display name, locating external
 * storage, measuring notch height, asking for a battery-optimization exemption and reporting the
 * current Wi-Fi SSID as text of the form "ssid,5,WPA2;". Every helper dereferences m_instance
 * without a null check, so an activity must have been constructed before any of them runs. For
 * Wi-Fi below Android 12, getWifiInfo reads the connection directly. On 12 and later,
 * excWifiInfo31 must be called first to register a callback that fills curWifiInfo, which
 * getWifiInfo31 then returns.
 */
package com.ellero.addapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.qtproject.qt5.android.bindings.QtActivity;

public class BslAlbumActivity extends QtActivity
{
    /**
     * Shared by every static helper as its source of Context, package name and activity start; it
     * holds the most recently constructed or created instance.
     */
    private static BslAlbumActivity m_instance;

    /**
     * Written only by the callback in excWifiInfo31, in one assignment, and read by getWifiInfo31
     * from another thread; stays empty until the first capabilities change.
     */
    private static volatile String curWifiInfo = "";

    public BslAlbumActivity()
    {
        // Assigned in the constructor so the helpers have a Context even before onCreate runs.
        m_instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Assigned again after super.onCreate, so the instance that completed creation is the one
        // the helpers use.
        m_instance = this;

        //Get current Activity screen
        Window window = getWindow();
        //Keep the screen on while this Activity is visible
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("onCreate", "11111111111111111111");
    }

    /**
     * Copies the content at fnImageUrl into tempPath and returns the new file's path, or "" on any
     * failure. The file is named after the provider's display name reduced to its last segment,
     * for example "dir/a.jpg" becomes tempPath + "/a.jpg". An existing file of that name is
     * overwritten, and tempPath must already exist.
     */
    public static String copyImage(String fnImageUrl, String tempPath) {
        String targetFile = "";

        try {
            Uri uri = Uri.parse(fnImageUrl);

            InputStream inputStream = m_instance.getApplicationContext().getContentResolver().openInputStream(uri);

            //获得文件名称
            String fnImageName = lastPathSegment(getFileName(fnImageUrl));

            // Empty when the provider reports no name or when lastPathSegment rejects it, so the
            // copy still gets a file name.
            if (fnImageName.isEmpty()) {
                fnImageName = "default.jpg";
            }

            targetFile = tempPath + "/" + fnImageName;
            Log.d("11copyImage: ", fnImageName);

            // Both streams are closed when the copy ends, also when opening the file or copying throws.
            try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) { //特别注意目录要存在
                byte[] buf = new byte[1024];
                int ch = -1;

                // read returns -1 at end of stream, which ends the loop; only the ch bytes
                // actually read are written from buf.
                while ((ch = inputStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, ch);
                }

                fileOutputStream.flush();
            }
            Log.d("22copyImage: ", targetFile);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("copyImage", e.getMessage());
            // Callers must treat an empty result as failure; a partly written target file may
            // remain.
            return "";
        }

        return targetFile;
    }

    /**
     * Works like copyImage, except the fallback name is "default.plt" when no usable display name
     * is found.
     */
    public static String copyVectorgraph(String fnVectorgraphUrl, String tempPath) {
        String targetFile = "";

        try {
            Uri uri = Uri.parse(fnVectorgraphUrl);

            InputStream inputStream = m_instance.getApplicationContext().getContentResolver().openInputStream(uri);

            //获得文件名称
            String fnVectorgraphUrlName = lastPathSegment(getFileName(fnVectorgraphUrl));

            if (fnVectorgraphUrlName.isEmpty()) {
                fnVectorgraphUrlName = "default.plt";
            }

            targetFile = tempPath + "/" + fnVectorgraphUrlName;
            Log.d("11copyVectorgraph: ", fnVectorgraphUrlName);

            // Both streams are closed when the copy ends, also when opening the file or copying throws.
            try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) { //特别注意目录要存在
                byte[] buf = new byte[1024];
                int ch = -1;

                while ((ch = inputStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, ch);
                }

                fileOutputStream.flush();
            }
            Log.d("22copyVectorgraph: ", targetFile);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("copyVectorgraph", e.getMessage());
            return "";
        }

        return targetFile;
    }

    /**
     * Reduces a provider-supplied name to a plain file name so the copy lands directly in
     * tempPath, for example "../../x.plt" gives "x.plt". A null name, ".", or ".." gives "", which
     * callers replace with their default name.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return "";
        }
        // File.getName keeps only the text after the last '/', dropping any directory parts.
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Queries the provider for the DISPLAY_NAME column of the first row. Any exception inside the
     * try, such as a missing column (index -1) or an empty cursor, is logged, and "" is returned.
     * The column value itself can be null, which lastPathSegment handles.
     */
    public static String getFileName(String imageUrl) {
        Uri returnUri = Uri.parse(imageUrl);
        String fileName = "";
        Cursor cursor = m_instance.getApplicationContext().getContentResolver().query(returnUri, null, null, null, null);

        try {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // The result of moveToFirst is not checked; on an empty cursor the following getString
            // throws and the name stays "".
            cursor.moveToFirst();
            fileName = cursor.getString(nameIndex);
            Log.d("fileName: ", fileName);
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        } finally {
            cursor.close();
        }

        return fileName;
    }

    /**
     * Returns the external storage root, and an empty string when storage is not mounted.
     */
    public static String getSDPath() {
        Context context = m_instance.getApplicationContext();
        String sdDir = null;
        String sdCardState = Environment.getExternalStorageState();

        if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {//判断sd卡是否存在
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File sdDir2 = context.getExternalFilesDir("");

                do {
                    sdDir2 = Objects.requireNonNull(sdDir2).getParentFile();
                } while (Objects.requireNonNull(sdDir2).getAbsolutePath().contains("/Android"));
            }

            // The returned path comes from the legacy external storage directory whenever the
            // state is MEDIA_MOUNTED, on every API level.
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            sdDir = "";
        }

        return sdDir;
    }

    /**
     * Returns the notch height in pixels. The default of 5 is kept for other manufacturers and for
     * devices that report no notch. On Huawei it is the vendor-reported height, and on Vivo it is
     * the status bar height. An exception keeps whatever value was last assigned.
     */
    public static int getNotchSize() {
        int size = 5;

        try {
            String manu = Build.MANUFACTURER;
            Log.d("制造商=", manu);
            // Uppercased so that manufacturer strings match regardless of case, for example
            // "huawei" or "Vivo".
            String manufacturer = manu.toUpperCase();

            if (manufacturer.equals("HUAWEI") && hasNotchInHuawei(m_instance)) {
                size = getNotchSizeHuaWei(m_instance);
            }

            if (manufacturer.equals("VIVO") && hasNotchInVivo(m_instance)) {
                size = getStatusBarHeight(m_instance);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return size;
    }

    /**
     * True only when the package manager reports this vendor feature name; devices without it
     * return false.
     */
    public static boolean hasNotchInOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Looks up the Huawei utility class by reflection. Where the class or method is absent, the
     * exception is caught and the result is false, so other devices report no notch.
     */
    public static boolean hasNotchInHuawei(Context context) {
        boolean ret = false;

        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");

            if (get != null) {
                // hasNotchInScreen is invoked as a static method, so the Class object passed as
                // receiver is ignored.
                ret = (boolean) get.invoke(HwNotchSizeUtil);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    public static int getNotchSizeHuaWei(Context context) {
        // Starts as {0, 0} so the reads of ret[0] and ret[1] in finally still succeed when
        // reflection fails.
        int[] ret = new int[] {0, 0};

        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");

            // The reflected call returns {width, height}; the height, index 1, is the notch size.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            Log.e("error:", ex.getMessage());
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
            Log.e("error:", ex.getMessage());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("error:", ex.getMessage());
        }
        finally {
            Log.d("ret[0]=", String.valueOf(ret[0]));
            Log.d("ret[1]=", String.valueOf(ret[1]));

            // Because the return sits in finally, this always returns ret[1], and any reflection
            // failure leaves it at the initial 0.
            return ret[1];
        }
    }

    /**
     * Scans the declared methods of the vendor class for the first one named isFeatureSupport,
     * ignoring case, and invokes it with 0x00000020 as its only argument. A missing class, no
     * matching method or a failed invoke leaves the result false.
     */
    public static boolean hasNotchInVivo(Context context) {
        boolean ret = false;

        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method[] methods = FtFeature.getDeclaredMethods();//获得FtFeature中所有的方法

            if (methods != null) {
                for (int j = 0; j < methods.length; j++) {
                    Method method = methods[j];

                    if (method != null) {
                        if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                            ret = (boolean) method.invoke(FtFeature, new Object[] { 0x00000020 });
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the platform "status_bar_height" dimension. getIdentifier returns 0 when it is not
     * found, and the result then stays 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Does nothing below API 23. Otherwise, if the package is not yet exempt from battery
     * optimizations, it opens the system request screen for this package.
     */
    public static void ignoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager)m_instance.getApplicationContext().getSystemService(POWER_SERVICE);
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(m_instance.getPackageName());

            if (hasIgnored == false) {//未加入白名单
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + m_instance.getPackageName()));

                // Starting an intent that no activity handles throws ActivityNotFoundException, so
                // the screen is launched only when one resolves.
                if (intent.resolveActivity(m_instance.getPackageManager()) != null) {
                    m_instance.startActivity(intent);
                }
            }
            else{
                Log.d("ignoreBattery", "hasIgnored");
            }

        }

    }

    //安卓系统版本号
    public static int  getSdkInt(){
        return Build.VERSION.SDK_INT;
    }

    //返回excWifiInfo31回调中缓存的wifi信息
    public static String getWifiInfo31() {
        // Returns "" until excWifiInfo31 has registered and its callback has received a
        // capabilities change.
        return curWifiInfo;
    }

    //获取wifi信息（Android 12以下）：取不到ssid时从已配置的网络中查找
    public static String getWifiInfo() {

        // Returns "" on Android 12 and later, because only the branch below S fills it, and also
        // when an exception is caught. Otherwise the result is one entry of the form
        // "ssid,5,WPA2;".
        String wifi_info = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                WifiManager wifiManager = (WifiManager)m_instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    // On this API range the SSID is appended unchanged, including any surrounding
                    // quotes.
                    wifi_info += wifiInfo.getSSID();
                    wifi_info += ",5,WPA2;";
                } else {
                    int idNetwork = wifiInfo.getNetworkId();
                    String ssid = wifiInfo.getSSID();
                    // When the connection hides its SSID, the configured network with the same
                    // networkId supplies it; if none matches, ssid keeps the unknown value.
                    if (ssid.toLowerCase().contains("unknown ssid")) {
                        Log.e("aaaaaaaaa", "");
                        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                        Log.e("list : ", String.valueOf(configs.size()));
                        for(WifiConfiguration wifiCfg:configs){
                            Log.e("idNetwork  ", String.valueOf(idNetwork));
                            Log.e("wifiCfg.networkId  ", String.valueOf(wifiCfg.networkId));

                            if(wifiCfg.networkId == idNetwork){
                                ssid = wifiCfg.SSID;
                                Log.e("wifiCfg.SSID  ", ssid);

                                break;
                            }
                        }
                    }

                    Log.e("getWifiInfo  ", ssid);
                    // Quotes are stripped, for example "\"Home\"" gives "Home,5,WPA2;". A
                    // still-unknown SSID gives just ",5,WPA2;".
                    wifi_info += ssid.toLowerCase().contains("unknown ssid") ? "" : ssid.replace("\"", "");
                    wifi_info += ",5,WPA2;";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("getWifiInfo  ",e.getMessage());
        }

        return wifi_info;
    }

    /**
     * Registers a callback for Wi-Fi transport networks and returns without waiting; results
     * arrive later in curWifiInfo. FLAG_INCLUDE_LOCATION_INFO, available from API 31, asks for
     * capabilities whose WifiInfo includes the SSID. Each call registers another callback, and all
     * of them write the same field.
     */
    public static void excWifiInfo31() {

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                //网络可用的回调
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                try {
                    super.onCapabilitiesChanged(network, networkCapabilities);

                    // Built in a local and stored once, so a reader never sees a partial value; an
                    // update without a WifiInfo stores an empty string rather than the previous SSID.
                    String wifiInfoText = "";

                    //当网络连接改变了之后会调用，即在监听之后第一次监听到网络变化的时候、当网络刚好连接或刚好断开的时候都会调用这个函数
                    //可以在这个函数中刷新网络连接状态，参数 network 为刚刚连接的网络， networkCapabilities 为新的网络状态
                    WifiInfo wifiInfo = (WifiInfo)networkCapabilities.getTransportInfo();

                    if (wifiInfo != null){
                        // Quotes and angle brackets are removed, for example "\"Office\"" gives
                        // "Office,5,WPA2;", and "<unknown ssid>" gives "unknown ssid,5,WPA2;".
                        wifiInfoText += wifiInfo.getSSID().replace("\"","").replace("<","").replace(">","");

                        wifiInfoText += ",5,WPA2;";
                    }
                    curWifiInfo = wifiInfoText;
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("getWifiInfo  ",e.getMessage());
                }
            }
        };

        try {
            ConnectivityManager connManager = (ConnectivityManager) m_instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // If registration throws, the error is only logged and curWifiInfo keeps its previous
            // value.
            connManager.registerNetworkCallback(request, networkCallback);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("getConnectedWifi  ", e.getMessage());
        }
    }
}
