package com.utils.device;

import android.app.Activity;
import android.content.Context;

import com.sdk.DGLog;
import com.utils.app.DGInstallation;

import java.lang.ref.WeakReference;

/**
 * 设备信息缓存：设备名、品牌、分辨率在 initDeviceInfo 时读取一次；
 * 受隐私政策约束的标识（AndroidId、IMEI、IMSI、卡号）每次调用时经 DGDevice 读取，
 * 因此 init 之后才同意隐私政策也能生效。
 */
public class DGDeviceInfo {

    private static final String TAG = "DGDeviceInfo";

    private static WeakReference<Activity> activityRef = null;

    private static String deviceName = "";
    private static String brand = "";
    private static String resolution = "";

    private static Activity getActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    public static synchronized void init(Activity activity) {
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

    /** 系统返回 null 时给 "" */
    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public static String getDeviceName() { return deviceName; }
    public static String getBrand() { return brand; }
    public static String getResolution() { return resolution; }

    /** 本 SDK 不含 OAID 提供方，始终返回 "" */
    public static String getOAID() { return ""; }

    public static String getAndroidId() {
        Activity act = getActivity();
        return act != null ? orEmpty(DGDevice.getAndroidId(act)) : "";
    }

    public static String getImei() {
        Activity act = getActivity();
        return act != null ? orEmpty(DGDevice.getIMEI(act)) : "";
    }

    public static String getImsi() {
        Activity act = getActivity();
        return act != null ? orEmpty(DGDevice.getIMSI(act)) : "";
    }

    public static String getCardNumber() {
        Activity act = getActivity();
        return act != null ? orEmpty(DGDevice.getCard1Number(act)) : "";
    }

    /** AndroidId 非空时用它，否则用本机安装 ID */
    public static String getUniqueDeviceId(Context context) {
        String androidId = orEmpty(DGDevice.getAndroidId(context));
        return !androidId.isEmpty() ? androidId : DGInstallation.id(context);
    }

    public static String getDeviceId() {
        Activity act = getActivity();
        return act != null ? getUniqueDeviceId(act) : "";
    }
}
