/*
 * Holds the activity weakly, as set through init. initDeviceInfo fills three cached strings from
 * DGDevice. The identifier getters instead go through read, which applies a DGDevice reader to the
 * live activity on each call. Until init is given a live activity, initDeviceInfo does nothing and
 * every identifier getter returns "".
 */
package com.utils.device;

import android.app.Activity;
import android.content.Context;

import com.sdk.DGLog;
import com.utils.app.DGInstallation;

import java.lang.ref.WeakReference;
import java.util.function.Function;

/**
 * 设备信息缓存：设备名、品牌、分辨率在 initDeviceInfo 时读取一次；
 * 受隐私政策约束的标识（AndroidId、IMEI、IMSI、卡号）每次调用时经 DGDevice 读取，
 * 因此 init 之后才同意隐私政策也能生效。
 */
public class DGDeviceInfo {

    private static final String TAG = "DGDeviceInfo";

    /**
     * Weak, so an activity can still be collected after it is destroyed; once it is collected,
     * reads behave as if init had never been called.
     */
    private static WeakReference<Activity> activityRef = null;

    /**
     * Empty until initDeviceInfo succeeds; a later call that finds no activity keeps the previous
     * values.
     */
    private static String deviceName = "";
    private static String brand = "";
    private static String resolution = "";

    private static Activity getActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    public static synchronized void init(Activity activity) {
        // Passing null clears the reference, after which initDeviceInfo logs an error and returns.
        activityRef = (activity != null) ? new WeakReference<>(activity) : null;
    }

    public static synchronized void initDeviceInfo() {
        Activity act = getActivity();
        if (act == null) {
            DGLog.e(TAG, "initDeviceInfo: activity 为 null，跳过初始化");
            return;
        }
        deviceName = DGDevice.getDeviceName();
        brand = DGDevice.getBrand();
        resolution = DGDevice.getResolution(act);
        DGLog.d(TAG, "deviceName: " + deviceName + ", brand: " + brand + ", resolution: " + resolution);
    }

    public static String getDeviceName() { return deviceName; }
    public static String getBrand() { return brand; }
    public static String getResolution() { return resolution; }

    /** 本 SDK 不含 OAID 提供方，始终返回 "" */
    public static String getOAID() { return ""; }

    /** 在当前 Activity 上读取；没有 Activity 或系统返回 null 时给 "" */
    private static String read(Function<Activity, String> reader) {
        Activity act = getActivity();
        String value = act != null ? reader.apply(act) : null;
        return value != null ? value : "";
    }

    public static String getAndroidId() { return read(DGDevice::getAndroidId); }
    public static String getImei() { return read(DGDevice::getIMEI); }
    public static String getImsi() { return read(DGDevice::getIMSI); }
    public static String getCardNumber() { return read(DGDevice::getCard1Number); }
    /**
     * The activity serves as the Context for getUniqueDeviceId.
     */
    public static String getDeviceId() { return read(DGDeviceInfo::getUniqueDeviceId); }

    /** AndroidId 非空时用它，否则用本机安装 ID */
    public static String getUniqueDeviceId(Context context) {
        String androidId = DGDevice.getAndroidId(context);
        // Example: an ANDROID_ID of "a1b2c3d4" is returned as is, while a null or empty one falls
        // back to the installation ID from DGInstallation.
        return androidId != null && !androidId.isEmpty() ? androidId : DGInstallation.id(context);
    }
}
