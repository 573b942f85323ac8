package com.sdk.adv;

/**
 * 广告聚合层常量定义：渠道名、JSON key、默认值。
 */
public final class DGAdConst {

    /**
     * Holds constants only and is never instantiated. CHANNEL_TOUTIAO is the single top-level key
     * DGAdConfig reads, and it is case-sensitive. DEFAULT_AD_TYPE applies when "type" is missing
     * or non-numeric. Only an "open" value of 1 enables a channel.
     */
    private DGAdConst() {}

    // ── 广告渠道名 ──────────────────────────────────────────────────
    /** 穿山甲渠道 JSON 节点名 */
    public static final String CHANNEL_TOUTIAO    = "Toutiao";

    /** 广点通渠道标识 */
    public static final String CHANNEL_GDT        = "Guangdiantong";
    /** 百度渠道标识 */
    public static final String CHANNEL_BAIDU      = "Baidu";
    /** 快手渠道标识 */
    public static final String CHANNEL_KUAISHOU   = "Kuaishou";

    /** Singmob 渠道标识 */
    public static final String CHANNEL_SINGMOB    = "Singmob";
    /** Google AdMob 渠道标识 */
    public static final String CHANNEL_ADMOB      = "AdMob";
    /** UnityAds 渠道标识 */
    public static final String CHANNEL_UNITYADS   = "UnityAds";
    /** AppLovin 渠道标识 */
    public static final String CHANNEL_APPLOVIN   = "AppLovin";
    // ── JSON 字段名 ─────────────────────────────────────────────────
    /** 渠道 AppId */
    public static final String KEY_APP_ID          = "appid";
    /** 渠道 AppKey */
    public static final String KEY_APP_KEY         = "appkey";
    /** 激励视频广告位 ID */
    public static final String KEY_REWARD_ID       = "reward";
    /** 开屏广告位 ID */
    public static final String KEY_SPLASH_ID       = "splash";
    /** 插屏广告位 ID */
    public static final String KEY_INTERSTITIAL_ID = "interstitial";
    /** 横幅广告位 ID */
    public static final String KEY_BANNER_ID       = "banner";
    /** 平台聚合类型 */
    public static final String KEY_AD_TYPE         = "type";
    /** 渠道开关（0/1） */
    public static final String KEY_OPEN            = "open";

    // ── 平台聚合类型 ────────────────────────────────────────────────
    /** 默认平台聚合类型 */
    public static final int    DEFAULT_AD_TYPE     = 2;
}
