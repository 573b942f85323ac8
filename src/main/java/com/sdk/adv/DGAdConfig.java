/*
 * Reads the ad settings string from DGAppInfo.getAdsConf(), removes two characters at fixed
 * positions, Base64-decodes the rest into JSON and copies the fields of its "Toutiao" node into
 * the one AdChannelConf held by the singleton. init must run before the getters. Until then, and
 * whenever the string is missing or a step fails, the getters return the field defaults: empty
 * strings, DEFAULT_AD_TYPE and disabled. Every failure is logged and swallowed, so callers never
 * see a parsing exception.
 */
package com.sdk.adv;

import android.content.Context;
import android.util.Base64;

import com.sdk.DGLog;
import com.utils.app.DGAppInfo;

import org.json.JSONObject;

/**
 * 广告渠道配置解析。
 *
 * 广告配置来自 DGAppInfo.getAdsConf()。
 *
 * 【解码流程】
 *   字符串 → 移除倒数第 3 位的干扰字符 'G' → 再移除第 2 位的干扰字符 'D' → Base64 解码 → JSON
 */
public class DGAdConfig {

    private static final String TAG = "DGAdConfig";

    // ── 单例 ────────────────────────────────────────────────────────
    private static DGAdConfig sInstance;

    private Context mContext; // 记录初始化时的 Context

    // ── 渠道配置模型 ─────────────────────────────────────────────────

    /** 广告渠道配置数据模型（仅 Toutiao 渠道） */
    public static class AdChannelConf {
        public String  appId          = "";  // 渠道 AppId
        public String  appKey         = "";  // 渠道 AppKey
        public String  rewardId       = "";  // 激励视频广告位 ID
        public String  splashId       = "";  // 开屏广告位 ID
        public String  interstitialId = "";  // 插屏广告位 ID
        public String  bannerId       = "";  // 横幅广告位 ID
        public int     adType         = DGAdConst.DEFAULT_AD_TYPE; // 聚合类型
        public boolean enabled        = false; // open=1

        /** 配置是否有效（已启用且 appId 非空） */
        public boolean isConfigured() {
            // Both conditions must hold, so a node with open=1 but no appid still counts as
            // unconfigured and getActiveConf returns null for it.
            return enabled
                && appId != null
                && !appId.isEmpty();
        }
    }

    // ── 渠道配置（仅 Toutiao） ──────────────────────────────────────
    private final AdChannelConf mToutiaoConf = new AdChannelConf();

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static DGAdConfig getInstance() {
        if (sInstance == null) {
            synchronized (DGAdConfig.class) {
                if (sInstance == null) {
                    sInstance = new DGAdConfig();
                }
            }
        }
        return sInstance;
    }

    // ── 初始化 ──────────────────────────────────────────────────────

    /**
     * 解析广告配置。
     *
     * @param context Context
     */
    public void init(Context context) {
        mContext = context;
        // Parsing fills mToutiaoConf in place, so a later init overwrites only what the new JSON
        // supplies; a missing node or failed decode keeps the earlier values.
        parseAdsConf();
        DGLog.d(TAG, "init: toutiao=" + maskString(mToutiaoConf.appId)
            + " (enabled=" + mToutiaoConf.enabled + ")");
    }

    // ── 配置解析 ────────────────────────────────────────────────────

    /**
     * 从 DGAppInfo.getAdsConf() 解析 Toutiao 渠道广告配置。
     */
    private void parseAdsConf() {
        String encodedConf = DGAppInfo.getAdsConf();

        // A missing or empty string is treated as ads being off: it is logged as a warning rather
        // than an error and leaves the conf as it is.
        if (encodedConf == null || encodedConf.isEmpty()) {
            DGLog.w(TAG, "LD_ADS_CONF 未配置，广告已禁用");
            return;
        }

        DGLog.d(TAG, "LD_ADS_CONF 原始值: [length=" + encodedConf.length() + "]");
        try {
            String decodedJson = decodeAdsConf(encodedConf);
            // A null result means decoding has already logged its own error, so no JSON parsing is
            // attempted.
            if (decodedJson == null) return;
            DGLog.d(TAG, "LD_ADS_CONF 解码成功，开始解析渠道配置");
            parseJsonConfig(decodedJson);
        } catch (Exception e) {
            DGLog.e(TAG, "parseAdsConf 异常: " + e.getMessage());
        }
    }

    /** 解码广告配置字符串：去除干扰字符后 Base64 解码 */
    private String decodeAdsConf(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            DGLog.e(TAG, "decodeAdsConf: 字符串为空");
            return null;
        }
        // Both removals below need at least four characters, so shorter input is rejected here.
        final int len = encoded.length();
        if (len < 4) {
            DGLog.e(TAG, "decodeAdsConf: 字符串长度不足 (len=" + len + ")");
            return null;
        }

        String withoutG;
        if (len >= 4) {
            // Removes the character third from the end; for example "abcdefghij" (length 10) gives
            // gIndex 7, drops 'h' and leaves "abcdefgij".
            int gIndex = len - 3;
            withoutG = encoded.substring(0, gIndex) + encoded.substring(gIndex + 1);
        } else {
            DGLog.e(TAG, "decodeAdsConf: 长度不足，无法删除 G (需要至少3个字符)");
            return null;
        }

        String withoutD;
        if (withoutG.length() >= 2) {
            // Then removes the second character of the shortened string, so "abcdefgij" loses 'b'
            // and becomes "acdefgij", which is the text passed to Base64.
            int dIndex = 1;
            withoutD = withoutG.substring(0, dIndex) + withoutG.substring(dIndex + 1);
        } else {
            DGLog.e(TAG, "decodeAdsConf: 删除 G 后长度不足，无法删除 D");
            return null;
        }

        DGLog.d(TAG, "decodeAdsConf: 去除干扰字符完成，长度=" + withoutD.length());

        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch turns into a null
            // result.
            byte[] decoded = Base64.decode(withoutD, Base64.DEFAULT);
            return new String(decoded, "UTF-8");
        } catch (Exception e) {
            DGLog.e(TAG, "decodeAdsConf Base64 解码失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 解析 JSON 配置字符串，提取各渠道参数。
     *
     * JSON 示例：
     * <pre>
     * {
     *   "Toutiao": {
     *     "appid": "5001234", "reward": "901101234",
     *     "interstitial": "901101235", "splash": "801101234",
     *     "banner": "502101234", "type": "2", "open": "1"
     *   }
     * }
     * </pre>
     *
     * @param json 解码后的 JSON 字符串
     */
    private void parseJsonConfig(String json) {
        try {
            JSONObject root     = new JSONObject(json);

            // optJSONObject returns null when the key is absent or is not an object, and
            // parseChannelConf then copies nothing.
            JSONObject toutiao  = root.optJSONObject(DGAdConst.CHANNEL_TOUTIAO);

            parseChannelConf(toutiao,  mToutiaoConf);

            if (toutiao != null) {
                DGLog.d(TAG, "Toutiao: appId=" + maskString(mToutiaoConf.appId)
                    + ", reward="       + maskString(mToutiaoConf.rewardId)
                    + ", splash="       + maskString(mToutiaoConf.splashId)
                    + ", interstitial=" + maskString(mToutiaoConf.interstitialId)
                    + ", banner="       + maskString(mToutiaoConf.bannerId)
                    + ", open=" + mToutiaoConf.enabled
                );
            }
            if (toutiao == null) {
                DGLog.e(TAG, "parseJsonConfig: JSON 中无任何渠道节点");
            }
        } catch (Exception e) {
            DGLog.e(TAG, "parseJsonConfig JSON 解析失败: " + e.getMessage());
        }
    }

    /**
     * 解析单个渠道节点的通用字段。
     *
     * @param node JSONObject 渠道节点，可为 null
     * @param conf 目标 AdChannelConf，直接原地填充
     */
    private void parseChannelConf(JSONObject node, AdChannelConf conf) {
        // A null node returns without resetting conf, so values from any earlier parse survive.
        if (node == null) return;
        conf.appId          = optStringSafe(node, DGAdConst.KEY_APP_ID);
        conf.appKey         = optStringSafe(node, DGAdConst.KEY_APP_KEY);
        conf.rewardId       = optStringSafe(node, DGAdConst.KEY_REWARD_ID);
        conf.splashId       = optStringSafe(node, DGAdConst.KEY_SPLASH_ID);
        conf.interstitialId = optStringSafe(node, DGAdConst.KEY_INTERSTITIAL_ID);
        conf.bannerId       = optStringSafe(node, DGAdConst.KEY_BANNER_ID);
        // A missing or non-numeric "type" falls back to DEFAULT_AD_TYPE (2); optInt coerces
        // numeric strings, so the example's "2" becomes 2.
        conf.adType         = node.optInt(DGAdConst.KEY_AD_TYPE, DGAdConst.DEFAULT_AD_TYPE);
        // Only a value equal to 1 enables the channel: "1" or 1 gives true, while "0", a missing
        // key or non-numeric text gives false.
        conf.enabled        = node.optInt(DGAdConst.KEY_OPEN, 0) == 1;
    }

    /**
     * 安全获取字符串字段，防止 null。
     *
     * @param obj  JSONObject 对象
     * @param key  字段名
     * @return 字段值，找不到返回空字符串
     */
    private String optStringSafe(JSONObject obj, String key) {
        // A missing key yields "", and non-string values come back as text, so a numeric appid
        // 5001234 becomes "5001234".
        String val = obj.optString(key, "");
        return val != null ? val : "";
    }

    // ── 公开 getter ─────────────────────────────────────────────────

    /**
     * 获取当前启用的渠道配置。
     *
     * @return 已启用渠道的配置，未启用返回 null
     */
    public AdChannelConf getActiveConf() {
        // Callers must null-check the result, because it is null whenever isConfigured is false.
        if (mToutiaoConf.isConfigured()) return mToutiaoConf;
        return null;
    }

    /**
     * 获取当前广告聚合类型。
     * 默认返回 {@link DGAdConst#DEFAULT_AD_TYPE}。
     */
    public int getAdType() {
        // Returns adType even when the channel is disabled; if no node was parsed, this is
        // DEFAULT_AD_TYPE.
        return mToutiaoConf.adType;
    }

    /** 获取头条渠道配置 */
    public AdChannelConf getToutiaoConf() { return mToutiaoConf; }

    /**
     * 获取头条渠道 AppId，未配置返回空字符串。
     *
     * @return 头条 AppId
     */
    public String getToutiaoAppId() {
        return mToutiaoConf.appId;
    }

    /** 获取头条 AppKey */
    public String getToutiaoAppKey() { return mToutiaoConf.appKey; }

    /** 获取激励视频广告位 ID */
    public String getRewardId() {
        return mToutiaoConf.rewardId;
    }

    /** 获取插屏广告位 ID */
    public String getInterstitialId() {
        return mToutiaoConf.interstitialId;
    }

    /** 获取开屏广告位 ID */
    public String getSplashId() {
        return mToutiaoConf.splashId;
    }

    /** 获取横幅广告位 ID */
    public String getBannerId() {
        return mToutiaoConf.bannerId;
    }

    /**
     * 判断头条渠道是否已配置并启用。
     *
     * @return true=配置有效且 open=1
     */
    public boolean isToutiaoConfigured() {
        return mToutiaoConf.isConfigured();
    }

    /**
     * 判断广告功能总开关。
     *
     * @return true=头条渠道 open=1
     */
    public boolean isAdEnabled() {
        // Checks only the open flag, unlike isToutiaoConfigured, so open=1 with an empty appid
        // makes this true while that returns false.
        return mToutiaoConf.enabled;
    }

    /**
     * 广点通 GDTAdSdk.initWithoutStart 所需 AppId，取头条渠道的 appId。
     *
     * @return 广点通 AppId，未配置返回空字符串
     */
    public String getGdtAppId() {
        // Gives the same value as getToutiaoAppId, which is empty until a node has been parsed.
        return mToutiaoConf.appId;
    }

    /**
     * 日志脱敏：保留前4后4位，中间用****替换。
     *
     * @param s 原字符串
     * @return 脱敏后字符串
     */
    private String maskString(String s) {
        if (s == null || s.isEmpty()) return "(empty)";
        // Values of eight characters or fewer are hidden completely, so "5001234" (7 characters)
        // is logged as "****".
        if (s.length() <= 8) return "****";
        // Longer values keep their first and last four characters, so "901101234" becomes
        // "9011****1234".
        return s.substring(0, 4) + "****" + s.substring(s.length() - 4);
    }
}
