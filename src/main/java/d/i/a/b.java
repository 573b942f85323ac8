package d.i.a;

import com.sdk.R;

/**
 * DGPrivacyPolicyActivity 使用的资源 id：与 DGSplashActivity 共用同一隐私弹窗样式与布局。
 */
public final class b {

    /** 样式 */
    public static final class p {
        public static final int E3 = R.style.DG_Theme_PrivacyDialog;
    }

    /** 布局 */
    public static final class k {
        public static final int a0 = R.layout.dg_dialog_privacy;
    }

    /** 控件 id */
    public static final class h_2 {
        public static final int ta = R.id.dg_privacy_content;
        public static final int Na = R.id.dg_agreement_link;
        public static final int ua = R.id.dg_privacy_link;
        public static final int a1 = R.id.dg_privacy_checkbox;
        public static final int R0 = R.id.dg_reject_btn;
        public static final int O0 = R.id.dg_agree_btn;
    }
}
