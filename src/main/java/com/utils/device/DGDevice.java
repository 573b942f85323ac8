/*
 * Collects device information and drives a few device features through static helpers: network
 * hardware addresses, telephony identifiers, the Android ID, screen, volume, brightness, battery,
 * vibration and the camera torch. The hardware address source depends on the API level, falling
 * back from network interfaces to system files to a shell command. Runtime permissions are asked
 * for by requestAdPermissions, which parks its callback in a static field until the host passes
 * the system result to onRequestPermissionsResult. Denials are stored in shared preferences so
 * that later requests skip those permissions. Several entry points stop early while DGSdk reports
 * the privacy policy as not accepted, and the torch keeps its Camera in a static field between
 * openFlashlight and closeFlashlight.
 */
package com.utils.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sdk.DGLog;
import com.sdk.DGSdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Every member is static, so callers use the class directly and state such as the torch camera and
 * the pending permission callback is shared process-wide.
 */
public class DGDevice {

    private static final String TAG = "DGDevice";
    private static final String WLAN_TAG="DGDevice.WlanMac";

    /**
     * Request code passed to Activity.requestPermissions and matched again in
     * onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private static final int REQUEST_AD_PERMISSIONS = 1001;
    /**
     * Preferences file used only for denial flags, which is why clearAllPermissionDenialRecords
     * can wipe the whole file.
     */
    private static final String PREFS_NAME = "dg_device_permissions";
    /**
     * Prefix of each flag key; the full key is this prefix plus the permission string, e.g.
     * "denied_permanently_android.permission.READ_PHONE_STATE".
     */
    private static final String PREF_KEY_DENIED_PERMANENTLY = "denied_permanently_";
    /** The camera whose torch openFlashlight turned on; closeFlashlight turns it off and releases it. */
    private static Camera sFlashCamera;

    /**
     * Gets true when nothing had to be requested or every requested permission was granted, and
     * false when consent is missing, no Activity is available or any permission was denied.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so
     * an isPermissionPermanentlyDenied call right after already sees true.
     */
    private static void setPermissionPermanentlyDenied(Activity activity, String permission) {
        if (activity == null) return;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(PREF_KEY_DENIED_PERMANENTLY + permission, true).apply();
            DGLog.d(TAG, "已标记权限为永久拒绝: " + permission);
        } catch (Exception e) {
            DGLog.e(TAG, "setPermissionPermanentlyDenied 异常: " + e.getMessage());
        }
    }

    /**
     * Answers false on a null activity or a read failure, so the permission is then treated as one
     * that may still be requested.
     */
    private static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        if (activity == null) return false;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(PREF_KEY_DENIED_PERMANENTLY + permission, false);
        } catch (Exception e) {
            DGLog.e(TAG, "isPermissionPermanentlyDenied 异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Removing the flag lets the next requestAdPermissions call prompt for this permission again.
     */
    public static void clearPermissionDenialRecord(Activity activity, String permission) {
        if (activity == null) return;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().remove(PREF_KEY_DENIED_PERMANENTLY + permission).apply();
            DGLog.d(TAG, "已清除权限拒绝记录: " + permission);
        } catch (Exception e) {
            DGLog.e(TAG, "clearPermissionDenialRecord 异常: " + e.getMessage());
        }
    }

    /**
     * Clears every key in the file; this only drops denial flags because PREFS_NAME holds nothing
     * else.
     */
    public static void clearAllPermissionDenialRecords(Activity activity) {
        if (activity == null) return;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
            DGLog.d(TAG, "已清除所有权限拒绝记录");
        } catch (Exception e) {
            DGLog.e(TAG, "clearAllPermissionDenialRecords 异常: " + e.getMessage());
        }
    }

    /**
     * Appends 4096-char chunks until read returns -1; the reader is left open for the caller to
     * close.
     */
    private static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int len;
        while ((len = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, len);
        }
        return builder.toString();
    }

    /**
     * Reads the whole file through loadReaderAsString and closes the reader after the text is
     * built; read errors are thrown to the caller.
     */
    private static String loadFileAsString(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }

    /**
     * Asks the application context's WifiManager for the current connection's address; returns
     * null when the manager or connection info is missing or a call throws.
     */
    private static String getMacFromWifiInfo(Context context) {
        try {
            WifiManager wifiMan = (WifiManager)
                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null) {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                if (wifiInfo != null)
                    return wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            DGLog.e(WLAN_TAG, "getMacFromWifiInfo 异常: " + e.toString());
        }
        return null;
    }

    /**
     * Chooses the source by API level: below M (23) the Wi-Fi connection info, from M up to below
     * N (24) the sysfs files, and from N on three sources tried in order. Each later source is
     * used only when the one before it gave null or empty. The result can be null or an empty
     * string, so callers must check both.
     */
    public static String getMacAddress(Context context) {
        String macSerial = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0以下：通过 WifiInfo 获取 MAC
            DGLog.d(WLAN_TAG, "6.0以下：通过 WifiInfo 获取 MAC");
            macSerial = getMacFromWifiInfo(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 6.0以上7.0以下：通过 /sys/class/net/wlan0/address 获取 MAC
            DGLog.d(WLAN_TAG, "6.0以上7.0以下：通过 /sys/class/net/wlan0/address 获取 MAC");
            macSerial = getMacFromSysFile();
        } else {
            // 7.0以上：依次尝试 NetworkInterface、HardwareAddress，最后尝试 busybox
            String mac = getMacFromNetworkInterface();
            if (!TextUtils.isEmpty(mac)) {
                macSerial = mac;
                DGLog.d(WLAN_TAG, "7.0以上：通过 NetworkInterface 获取 MAC");
            } else {
                mac = getMachineHardwareAddress();
                if (!TextUtils.isEmpty(mac)) {
                    macSerial = mac;
                    DGLog.d(WLAN_TAG, "7.0以上：通过 HardwareAddress 获取 MAC");
                } else {
                    DGLog.d(WLAN_TAG, "7.0以上：通过 busybox 获取 MAC");
                    macSerial = getMacFromBusyBox();
                }
            }
        }
        return macSerial;
    }


    /**
     * 获取第一个非回环的 IPv4 本机地址
     */
    private static InetAddress getLocalInetAddress() {
        try {
            // Iterate all interfaces (NetworkInterface), stored in enumeration
            Enumeration<NetworkInterface> netInterfaces =
                    NetworkInterface.getNetworkInterfaces();
            InetAddress ip;
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = netInterfaces.nextElement();

                // Iterate all IP addresses (InetAddress), stored in enumeration
                Enumeration<InetAddress> ips = netInterface.getInetAddresses();
                while (ips.hasMoreElements()) {
                    ip = ips.nextElement();

                    // Exclude loopback and IPv6 addresses
                    if (!ip.isLoopbackAddress() &&
                            ip.getHostAddress().indexOf(':')==-1) {
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the interface that owns getLocalInetAddress's address and formats its hardware bytes
     * as colon-separated, upper-case hex pairs. Any missing step returns null, and exceptions are
     * logged and also give null.
     */
    private static String getMacFromNetworkInterface() {
        try {
            InetAddress ip = getLocalInetAddress();

            if (ip==null) {
                return null;
            }
            NetworkInterface networkInterface =
                    NetworkInterface.getByInetAddress(ip);

            if (networkInterface == null) {
                return null;
            }
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac==null) {
                return null;
            }

            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    buf.append(':');
                }
                // Masking with 0xFF reads the byte as unsigned: byte -1 becomes 255 and prints
                // "ff" rather than a negative value.
                String s = Integer.toHexString(mac[i] & 0xFF);
                // 0 + s is int-to-String concatenation, which pads a single digit: "a" becomes
                // "0a", and the final toUpperCase turns it into "0A".
                buf.append(s.length() == 1 ? 0 + s : s);
            }

            return buf.toString().toUpperCase();
        } catch (Exception e) {
            DGLog.e(WLAN_TAG, "getMacFromNetworkInterface 异常: " + e.toString());
            return null;
        }
    }

    /**
     * Returns the first interface in enumeration order that has a non-empty hardware address,
     * whatever its name or state. A SocketException on one interface only skips to the next, and
     * null is returned when none qualifies.
     */
    private static String getMachineHardwareAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface netInterface = interfaces.nextElement();
                try {
                    byte[] mac = netInterface.getHardwareAddress();
                    if (mac != null && mac.length > 0) {
                        return bytesToMacString(mac);
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Worked example: bytes {0x0A, (byte) 0xFF} build "0A:FF:" and dropping the trailing colon
     * gives "0A:FF". For a Byte argument, %02X prints negative values unsigned, so -1 becomes
     * "FF". Null or empty input returns null.
     */
    private static String bytesToMacString(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            StringBuilder buf = new StringBuilder();
            for (byte b : bytes) {
                buf.append(String.format("%02X:", Byte.valueOf(b)));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();
        }
        return null;
    }

    /**
     * 执行命令，返回第一行包含 filter 的输出；没有匹配时返回 null
     */
    private static String callCmd(String cmd,String filter) {
        String result = "";
        String line = "";
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(is);

            // The null test comes first so contains is never called after the output ends; the
            // loop stops at the first line that contains filter.
            while ((line = br.readLine ()) != null && line.contains(filter)== false) {
                result = result + line;
            }

            // Replaces whatever the loop gathered: result becomes the matching line, or null when
            // the output ran out without a match.
            result = line;
            br.close();
            proc.destroy();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the first busybox ifconfig line that contains "HWaddr". For example, "eth0 HWaddr
     * 00:11:22:33:44:55 " keeps the text after the 6 letters of "HWaddr", drops the last character
     * and trims, giving "00:11:22:33:44:55". Returns null when no line matched.
     */
    private static String getMacFromBusyBox() {
        String macAddress ="busybox ifconfig";

        String marResult=callCmd(macAddress,"HWaddr");
        if(marResult==null) {
            return null;
        }

        if(marResult.length()>0 && marResult.contains("HWaddr")) {
            return marResult.substring(marResult.indexOf("HWaddr") + 6, marResult.length() - 1).trim();
        }

        return null;

    }

    /**
     * Reads the first line printed by cat on the wlan0 address file and trims it. Only when that
     * is empty does it read the eth0 file directly. Returns "" when both attempts fail.
     */
    private static String getMacFromSysFile() {

        String macSerial = "";
        String str = "";

        try {

            String macAdress ="cat /sys/class/net/wlan0/address";

            // 执行命令
            Process pp = Runtime.getRuntime().exec(macAdress);
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // 获取命令执行结果
            if ((str = input.readLine()) != null) {
                macSerial = str.trim();// 去空格
            }
            input.close();
            ir.close();

        } catch (Exception ex) {
            DGLog.e(WLAN_TAG, "getMacFromSysFile wlan0 异常: " + ex.toString());
        }

        if(TextUtils.isEmpty(macSerial)==true){

            try {

                String retStr=loadFileAsString("/sys/class/net/eth0/address");
                // 17 is the length of "XX:XX:XX:XX:XX:XX", which cuts off the trailing newline; a
                // shorter file makes substring throw, which is caught below and leaves macSerial
                // as "".
                macSerial=retStr.toUpperCase().substring(0,17);

            } catch (Exception e) {

                DGLog.e(WLAN_TAG, "getMacFromSysFile eth0 异常: " + e.toString());

            }
        }

        return macSerial;

    }


    /**
     * Returns "" before privacy consent without touching settings; after consent it returns the
     * Settings.Secure value, which can be null.
     */
    public static String getAndroidId(Context c) {
        if (!DGSdk.isPrivacyPolicyAccepted()) {
            DGLog.w(TAG, "[合规拦截] getAndroidId - 用户尚未同意隐私政策，禁止获取AndroidId");
            return "";
        }
        return Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * On O and later it tries getImei and then getMeid when that is empty; older levels use
     * getDeviceId. Exceptions such as a SecurityException when the phone-state permission is
     * missing are printed, and the method then returns null.
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == telephonyManager) {
                return null;
            }

            String imei;
            // Android 8.0+ 优先使用 getImei/getMeid
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
                if (TextUtils.isEmpty(imei)) {
                    // getMeid has its own try so that if it throws, imei keeps what getImei
                    // returned (null or empty) instead of leaving the method through the outer
                    // handler.
                    try {
                        imei = telephonyManager.getMeid();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                imei = telephonyManager.getDeviceId();
            }
            if (null != imei) {
                return imei;
            }

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the subscriber ID, or null when there is no telephony service or the call throws,
     * for example without permission.
     */
    @SuppressLint("MissingPermission")
    public static String getIMSI(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (null != telephonyManager) {
                return telephonyManager.getSubscriberId();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the line-1 number as the platform reports it, which can be null or empty. Null is
     * also returned on a missing service or an exception.
     */
    @SuppressLint("MissingPermission")
    public static String getCard1Number(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                return telephonyManager.getLine1Number();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always returns an Intent carrying FLAG_ACTIVITY_NEW_TASK, which allows starting it from a
     * non-Activity context. When DGSdk has no Activity, the intent has no action or data. On
     * GINGERBREAD (9) and later it targets the app-details settings screen with a "package" URI
     * built from the Activity's package name.
     */
    public static Intent getAppDetailSettingIntent() {
        Activity mActivity = DGSdk.getInstance().getView();
        // Android 设置里应用信息界面跳转
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (mActivity == null) {
            DGLog.e(TAG, "getAppDetailSettingIntent: activity is null");
            return localIntent;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
            localIntent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) { // 2.2
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName",
                    mActivity.getPackageName());
        }

        return localIntent;

    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    @SuppressLint("MissingPermission")
    public static String getEI_SI(String param, Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        String imsi = null;
        try {
            imei = tm.getDeviceId();       // 获取IMEI 设备唯一标识
            imsi = tm.getSubscriberId();    // 获取IMSI 用户唯一标识
        } catch (Exception e) {
            // 无权限或 Android 10+ 时抛 SecurityException，无电话服务时 tm 为 null：按取不到处理
            DGLog.e(TAG, "getEI_SI 异常: " + e.toString());
        }

        String ret = "";
        if ("imei".equals(param)) {
            ret = imei;
        } else if ("imsi".equals(param)) {
            ret = imsi;
        } else {
            ret = "imei=" + imei + "\nimsi=" + imsi;
        }
        return ret;
    }

    /**
     * Builds a string with a fixed Chinese prefix followed by width*height in pixels from the
     * default display, e.g. 1080 and 2340 give "…1080*2340". Returns "" for a null activity.
     */
    public static String getResolution(Activity activity) {
        if (activity == null) {
            return "";
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return "分辨率为" + dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * Uses the context when it is an Activity and otherwise DGSdk's Activity. The flag belongs to
     * that window, so it lasts only as long as the window does, and it is a no-op when no Activity
     * is found.
     */
    public static void keepScreenOn(Context context) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = DGSdk.getInstance().getView();
        }
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Resolves the Activity the same way as keepScreenOn, so only a flag on that same window is
     * cleared.
     */
    public static void cancelKeepScreenOn(Context context) {
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = DGSdk.getInstance().getView();
        }
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns "ok" or the exception's message, which can be null. The camera goes into
     * sFlashCamera only after every step succeeds.
     */
    public static String openFlashlight() {
        try {
            // 已打开的手电筒复用同一个 Camera，不再重复 open（同一时刻只能持有一个）
            Camera camera = sFlashCamera != null ? sFlashCamera : Camera.open();
            Camera.Parameters parameter = camera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameter);
            camera.startPreview();
            sFlashCamera = camera;
            return "ok";
        } catch (Exception e) {
            DGLog.e(TAG, "openFlashlight 异常: " + e.toString());
            return e.getMessage();
        }
    }

    /**
     * Returns "ok" when nothing is open. After a full shutdown the field is nulled so the next
     * openFlashlight opens a fresh camera; if a step throws, the field keeps the camera.
     */
    public static String closeFlashlight() {
        if (sFlashCamera == null) {
            return "ok";
        }
        try {
            Camera.Parameters parameter = sFlashCamera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            sFlashCamera.setParameters(parameter);
            sFlashCamera.stopPreview();
            sFlashCamera.release();
            sFlashCamera = null;
            return "ok";
        } catch (Exception e) {
            DGLog.e(TAG, "closeFlashlight 异常: " + e.toString());
            return e.getMessage();
        }
    }

    /**
     * Returns the music-stream volume as a decimal string, or "" for a null context, a missing
     * service or an exception.
     */
    public static String getVolume(Context context) {
        if (context == null) {
            return "";
        }
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                return String.valueOf(volume);
            }
        } catch (Exception e) {
            // ignore
        }
        return "";
    }

    /**
     * Clamps to the stream's range; with a maximum of 15, "20" becomes 15 and "-3" becomes 0. Flag
     * 0 shows no volume UI. Non-numeric or null input returns the parse exception's message, and
     * "ok" is also returned when no AudioManager exists.
     */
    public static String setVolume(Context context, String volumeStr) {
        if (context == null) {
            return "context is null";
        }
        try {
            int volume = Integer.parseInt(volumeStr);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volume = Math.max(0, Math.min(maxVolume, volume));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
            return "ok";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Returns "auto" in automatic mode and otherwise the stored manual level, usually 0 to 255, as
     * a string. A missing setting or any other exception gives "".
     */
    public static String getScreenBrightness(Context context) {
        if (context == null) {
            return "";
        }
        try {
            int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                return "auto";
            } else {
                int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                return String.valueOf(brightness);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Activity is only checked for presence; the writes use the context's content resolver and
     * need the right to change system settings, and failing writes return the exception's message.
     * "auto" only switches the mode and leaves the stored level alone. A number is clamped first,
     * e.g. "300" becomes 255 and "-5" becomes 0, then stored, then manual mode is set.
     */
    public static String setScreenBrightness(final Context context, String brightnessStr) {
        if (context == null) {
            return "context is null";
        }
        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                activity = DGSdk.getInstance().getView();
            }
            if (activity == null) {
                return "activity is null";
            }

            if ("auto".equals(brightnessStr)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                int brightness = Integer.parseInt(brightnessStr);
                brightness = Math.max(0, Math.min(255, brightness));
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            return "ok";
        } catch (Exception e) {
            DGLog.e(TAG, "setScreenBrightness 异常: " + e.toString());
            return e.getMessage();
        }
    }

    /**
     * Returns the battery capacity property as a percentage string, or "" for a null context, a
     * missing service or an exception.
     */
    public static String getBatteryLevel(Context context) {
        if (context == null) return "";
        try {
            android.os.BatteryManager bm = (android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                int level = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY);
                return String.valueOf(level);
            }
        } catch (Exception e) {
            // ignore
        }
        return "";
    }

    /**
     * Returns the text "true" only when the status equals CHARGING, so a full or discharging
     * battery gives "false", as do all failure paths.
     */
    public static String isCharging(Context context) {
        if (context == null) return "false";
        try {
            android.os.BatteryManager bm = (android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                boolean charging = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_STATUS) == android.os.BatteryManager.BATTERY_STATUS_CHARGING;
                return String.valueOf(charging);
            }
        } catch (Exception e) {
            // ignore
        }
        return "false";
    }

    /**
     * duration is in milliseconds. On O and later a one-shot effect at the default amplitude is
     * used, and that factory rejects durations of zero or below by throwing, which is caught and
     * logged. A device without a vibrator is skipped silently.
     */
    public static void vibrate(Context context, long duration) {
        if (context == null) return;
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(duration);
                }
            }
        } catch (Exception e) {
            DGLog.e(TAG, "vibrate 异常: " + e.toString());
        }
    }

    /**
     * Does nothing before the user has accepted the privacy policy: consent is never recorded
     * here, only by the user's own choice.
     */
    public static void checkPermission() {
        // The check here stops before any permission prompt; initComponentsWithPermissions repeats
        // it because it is reachable only through this method yet logs its own state.
        if (!DGSdk.isPrivacyPolicyAccepted()) {
            DGLog.w(TAG, "[合规拦截] checkPermission - 用户尚未同意隐私政策，禁止请求权限");
            return;
        }

        DGLog.d(TAG, "checkPermission: 开始初始化组件");
        initComponentsWithPermissions();
    }

    /**
     * Logs the consent state, then asks for the permissions and runs the SDK's two init methods
     * from the callback whether or not the permissions were granted. The callback may run at once,
     * when nothing needs asking, or later from onRequestPermissionsResult, so initialization can
     * finish after this method returns.
     */
    private static void initComponentsWithPermissions() {
        DGLog.d(TAG, "========== initComponentsWithPermissions 开始 ==========");
        DGLog.d(TAG, "隐私政策状态: " + (DGSdk.isPrivacyPolicyAccepted() ? "已同意" : "未同意"));

        if (!DGSdk.isPrivacyPolicyAccepted()) {
            DGLog.w(TAG, "[合规拦截] initComponentsWithPermissions - 用户尚未同意隐私政策，禁止初始化组件");
            DGLog.w(TAG, "请先调用 DGSdk.setPrivacyPolicyAccepted(true)");
            return;
        }

        DGLog.d(TAG, "开始初始化组件（Bugly/广告/平台）");
        // If the host never passes the permission result to onRequestPermissionsResult, this
        // callback never runs and the two init methods are not called.
        requestAdPermissions(new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    DGLog.d(TAG, "广告权限已授予，开始初始化组件");
                } else {
                    DGLog.w(TAG, "部分广告权限被拒绝，仍继续初始化（可能影响功能）");
                }
                DGSdk.getInstance().initBugly();
                DGSdk.getInstance().initPlatform();
                DGLog.d(TAG, "========== initComponentsWithPermissions 完成 ==========");
            }
        });
    }

    /**
     * Checks storage, phone state and fine location in that order, skipping any permission flagged
     * as denied and queuing the ones not yet granted. Phone state is checked only on M and later.
     * An empty queue reports true at once even when some permissions are flagged as denied.
     * Otherwise the callback is stored and the system dialog is shown, with the answer arriving
     * through onRequestPermissionsResult.
     */
    public static void requestAdPermissions(PermissionCallback callback) {
        if (!DGSdk.isPrivacyPolicyAccepted()) {
            DGLog.w(TAG, "[合规拦截] requestAdPermissions - 用户尚未同意隐私政策，禁止请求权限");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        Activity activity = DGSdk.getInstance().getView();
        if (activity == null) {
            DGLog.e(TAG, "requestAdPermissions: activity is null");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        List<String> needRequest = new ArrayList<>();
        List<String> permanentlyDenied = new ArrayList<>();

        // 检查存储权限
        if (!isPermissionPermanentlyDenied(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Short names are collected only for the log line written when nothing is left to
            // request.
            permanentlyDenied.add("WRITE_EXTERNAL_STORAGE");
            DGLog.w(TAG, "存储权限已被用户永久拒绝，跳过请求");
        }

        // 检查电话状态权限
        if (!isPermissionPermanentlyDenied(activity, Manifest.permission.READ_PHONE_STATE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(Manifest.permission.READ_PHONE_STATE);
                }
            }
        } else {
            permanentlyDenied.add("READ_PHONE_STATE");
            DGLog.w(TAG, "电话状态权限已被用户永久拒绝，跳过请求");
        }

        // 检查定位权限
        if (!isPermissionPermanentlyDenied(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            permanentlyDenied.add("ACCESS_FINE_LOCATION");
            DGLog.w(TAG, "位置权限已被用户永久拒绝，跳过请求");
        }

        if (needRequest.isEmpty()) {
            if (permanentlyDenied.isEmpty()) {
                DGLog.d(TAG, "所有广告权限已授予");
            } else {
                DGLog.w(TAG, "部分权限被永久拒绝，但仍可继续初始化: " + permanentlyDenied);
            }
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        // A single pending slot: a second call before the result arrives replaces the first
        // callback, and the first is never called.
        mAdPermissionCallback = callback;
        String[] permissions = needRequest.toArray(new String[0]);
        DGLog.d(TAG, "请求广告权限: " + Arrays.toString(permissions));
        activity.requestPermissions(permissions, REQUEST_AD_PERMISSIONS);
    }

    /**
     * Holds the callback for the request in flight; onRequestPermissionsResult calls it once and
     * then clears it.
     */
    private static PermissionCallback mAdPermissionCallback;

    /**
     * Must be called from the host Activity's own result override. It reports true only when no
     * entry was denied, so an empty result array, as when the request was interrupted, also gives
     * true. Each denied permission is flagged in preferences, so requestAdPermissions will not ask
     * for it again until its record is cleared.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DGLog.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);
        if (requestCode == REQUEST_AD_PERMISSIONS) {
            Activity activity = DGSdk.getInstance().getView();
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    if (activity != null) {
                        setPermissionPermanentlyDenied(activity, permissions[i]);
                        // The rationale check only picks the log message; the flag was already
                        // written in both cases.
                        if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                            DGLog.w(TAG, "权限被永久拒绝（用户勾选不再询问）: " + permissions[i]);
                        } else {
                            DGLog.w(TAG, "权限被拒绝，标记为永久拒绝（避免下次再弹窗）: " + permissions[i]);
                        }
                    }
                }
            }
            if (allGranted) {
                DGLog.d(TAG, "广告权限已全部授予");
            } else {
                DGLog.w(TAG, "部分广告权限被拒绝，可能影响广告填充率");
            }

            if (mAdPermissionCallback != null) {
                mAdPermissionCallback.onResult(allGranted);
                mAdPermissionCallback = null;
            }
        }
    }
}
