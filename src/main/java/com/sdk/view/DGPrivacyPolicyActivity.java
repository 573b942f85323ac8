/*
 * Gates the game launch on privacy consent. onCreate asks DGSdk whether consent was stored; if so,
 * it starts the Cocos AppActivity through reflection and finishes at once. Otherwise it shows a
 * non-cancelable custom dialog with styled summary text, whose embedded links and two link views
 * open DGPrivacyDetailDialog fragments. A checkbox enables the agree button. Agreeing stores
 * consent, starts the game and finishes; rejecting ends the process after a delay. The dialog is
 * kept in a field so onDestroy can dismiss it.
 */
package com.sdk.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.sdk.R;
import com.sdk.view.dialog.DGPrivacyDetailDialog;

/**
 * 隐私政策弹窗 Activity
 *
 * 功能：
 * - 自定义样式弹窗（无标题栏）
 * - 展示隐私政策摘要
 * - 同意按钮：跳转到主游戏
 * - 拒绝按钮：退出应用
 * - 链接查看用户协议和隐私政策详情
 *
 * 注意：同意后保存状态，后续不再显示弹窗
 */
public class DGPrivacyPolicyActivity extends FragmentActivity {

    private static final String TAG = "PrivacyPolicy";

    // Intent 参数键
    public static final String EXTRA_PRIVACY_CONTENT = "privacy_content";
    public static final String EXTRA_AGREEMENT_CONTENT = "agreement_content";
    public static final String EXTRA_DIALOG_TEXT = "dialog_text";

    // 当前隐私内容
    private String mPrivacyContent;
    private String mAgreementContent;
    private String mDialogText;
    // 隐私弹窗：在 onDestroy 中关闭，防止窗口泄漏
    private AlertDialog mPrivacyDialog;

    /**
     * 默认用户协议内容
     */
    private String getDefaultAgreementContent() {
        return "<h3>用户协议</h3>" +
                "<p>欢迎使用本游戏！在使用前，请您仔细阅读以下条款：</p>" +
                "<h4>1. 服务内容</h4>" +
                "<p>我们为用户提供游戏体验及相关服务。</p>" +
                "<h4>2. 用户义务</h4>" +
                "<ul>" +
                "<li>遵守相关法律法规</li>" +
                "<li>不得利用本游戏从事违法活动</li>" +
                "<li>不得干扰其他用户正常使用</li>" +
                "</ul>" +
                "<h4>3. 免责声明</h4>" +
                "<p>因不可抗力导致的服务中断，我们不承担责任。</p>";
    }

    /**
     * 默认隐私政策内容
     */
    private String getDefaultPrivacyContent() {
        return "<h3>隐私政策</h3>" +
                "<p>我们非常重视您的隐私保护。在使用我们的服务前，请您仔细阅读以下内容：</p>" +
                "<h4>1. 我们收集的信息类型</h4>" +
                "<ul>" +
                "<li>设备标识符（用于防沉迷和账号安全）</li>" +
                "<li>网络状态（用于优化游戏体验）</li>" +
                "<li>存储权限（用于缓存游戏资源）</li>" +
                "</ul>" +
                "<h4>2. 第三方 SDK 说明</h4>" +
                "<ul>" +
                "<li>TapTap SDK：用于账号登录和防沉迷</li>" +
                "<li>穿山甲广告 SDK：用于展示广告</li>" +
                "<li>Bugly SDK：用于崩溃日志上报</li>" +
                "</ul>" +
                "<h4>3. 您的权利</h4>" +
                "<ul>" +
                "<li>您可以随时撤回授权</li>" +
                "<li>您可以申请删除个人信息</li>" +
                "</ul>";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is attached to the window. This
        // activity sets no content view of its own, so what the user sees is the dialog over a
        // fullscreen window.
        super.onCreate(savedInstanceState);

        // 移除标题栏，保持纯自定义样式
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar behind the dialog.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // 获取传入的参数
        mPrivacyContent = getIntent().getStringExtra(EXTRA_PRIVACY_CONTENT);
        mAgreementContent = getIntent().getStringExtra(EXTRA_AGREEMENT_CONTENT);
        mDialogText = getIntent().getStringExtra(EXTRA_DIALOG_TEXT);

        // 检查隐私政策是否已经同意过
        if (isPrivacyAccepted()) {
            // Already accepted: the dialog is skipped entirely and this activity serves only as a
            // launcher.
            DGLog.d(TAG, "用户已同意隐私政策，直接跳转到主游戏");
            jumpToMainGame();
            // finish runs whether or not the game activity could be started, so when the class is
            // missing only the error toast remains.
            finish();
            return;
        }

        // 显示隐私政策弹窗
        showPrivacyConfirmDialog();
    }

    /**
     * 检查隐私政策是否已经同意过
     */
    private boolean isPrivacyAccepted() {
        // Delegates to DGSdk, the counterpart of the setPrivacyPolicyAccepted call in
        // onAgreeClicked.
        return DGSdk.isPrivacyPolicyAccepted(this);
    }

    /**
     * 跳转到主游戏
     */
    private void jumpToMainGame() {
        try {
            // 通过反射获取 AppActivity 类
            Class<?> appActivityClass = Class.forName("org.cocos2dx.javascript.AppActivity");
            Intent intent = new Intent(this, appActivityClass);
            startActivity(intent);
            DGLog.d(TAG, "已跳转到主游戏 Activity");
        } catch (ClassNotFoundException e) {
            DGLog.e(TAG, "找不到 AppActivity 类: " + e.getMessage());
            Toast.makeText(this, "启动失败，请联系客服", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 同意隐私政策
     */
    private void onAgreeClicked() {
        // Consent is stored before the game starts, so a later onCreate takes the early path. The
        // activity then finishes, and the click handler dismisses the dialog.
        DGLog.d(TAG, "用户同意隐私政策");

        // 保存同意状态
        DGSdk.setPrivacyPolicyAccepted(this, true);

        // 跳转到主游戏
        jumpToMainGame();

        // 关闭当前 Activity
        finish();
    }

    /**
     * 拒绝隐私政策，退出应用
     */
    private void onRejectClicked() {
        DGLog.d(TAG, "用户拒绝隐私政策");

        // The toast is shown first and the exit is posted 2000 ms later, so the message stays
        // visible briefly before the process ends.
        Toast.makeText(this, "您必须同意隐私政策才能使用本应用", Toast.LENGTH_LONG).show();

        // 延迟退出应用
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 退出应用
                finishAffinity();
                // killProcess ends the whole process after finishAffinity has closed the
                // activities of this task.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 2000);
    }

    /**
     * 显示隐私政策确认弹窗
     */
    private void showPrivacyConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DG_Theme_PrivacyDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so the root view's layout width is not applied; the dialog
        // width is set on the window below instead.
        View view = inflater.inflate(R.layout.dg_dialog_privacy, null);

        builder.setView(view);
        builder.setCancelable(false); // 无法通过返回键关闭

        // Kept in the field so onDestroy can dismiss it if the activity goes away while the dialog
        // is showing.
        final AlertDialog dialog = mPrivacyDialog = builder.create();
        dialog.show();

        // 设置弹窗样式
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // 清除所有可能的内边距
            window.getDecorView().setPadding(0, 0, 0, 0);
            // The transparent window background and zero decor padding let the inflated layout
            // draw its own frame.
            window.getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            // 宽度调整为屏幕90%
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Example: a screen 1080 px wide gives 972 px; the cast drops any fraction.
            params.width = (int) (screenWidth * 0.9);
            // Dims the activity behind the dialog by 60%.
            params.dimAmount = 0.6f;
            window.setAttributes(params);
        }

        // 获取视图
        TextView tvContent = view.findViewById(R.id.dg_privacy_content);
        TextView tvAgreement = view.findViewById(R.id.dg_agreement_link);
        TextView tvPrivacy = view.findViewById(R.id.dg_privacy_link);
        CheckBox cbAgree = view.findViewById(R.id.dg_privacy_checkbox);
        TextView tvReject = view.findViewById(R.id.dg_reject_btn);
        TextView tvConfirm = view.findViewById(R.id.dg_agree_btn);

        // All six ids must exist in dg_dialog_privacy. If any lookup returns null, none of the
        // content or listeners below are set up.
        if (tvContent == null || tvAgreement == null || tvPrivacy == null || cbAgree == null 
                || tvReject == null || tvConfirm == null) {
            DGLog.e(TAG, "showPrivacyDialog: 视图未找到，无法显示隐私弹窗");
            return;
        }

        // ========== 设置隐私内容高亮 ==========
        setupPrivacyContent(tvContent);

        // 设置底部链接样式（带下划线）
        tvAgreement.getPaint().setFlags(android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacy.getPaint().setFlags(android.graphics.Paint.UNDERLINE_TEXT_FLAG);

        // 点击事件：《用户协议》
        tvAgreement.setOnClickListener(v -> {
            // Opens the same detail dialogs, with the same fragment tags, as the links inside the
            // summary text.
            DGPrivacyDetailDialog.newUserAgreementInstance()
                    .show(getSupportFragmentManager(), "PrivacyDetail_UserAgreement");
            DGLog.d(TAG, "显示用户协议");
        });

        // 点击事件：《隐私政策》
        tvPrivacy.setOnClickListener(v -> {
            DGPrivacyDetailDialog.newPrivacyPolicyInstance()
                    .show(getSupportFragmentManager(), "PrivacyDetail_PrivacyPolicy");
            DGLog.d(TAG, "显示隐私政策");
        });

        // 同意复选框状态变化
        final TextView btnConfirm = tvConfirm;
        // Only this listener changes the agree button's enabled state and alpha, so its starting
        // state comes from the layout. Unchecked gives an alpha of 0.4.
        cbAgree.setOnCheckedChangeListener((cb, isChecked) -> {
            btnConfirm.setEnabled(isChecked);
            btnConfirm.setAlpha(isChecked ? 1.0f : 0.4f);
        });

        // 同意按钮点击事件
        tvConfirm.setOnClickListener(v -> {
            // onAgreeClicked already calls finish; dismissing here closes the dialog at once
            // instead of waiting for onDestroy.
            onAgreeClicked();
            dialog.dismiss();
        });

        // 拒绝按钮点击事件
        tvReject.setOnClickListener(v -> {
            // The dialog closes immediately, while the process ends 2000 ms later, leaving only
            // the toast during that interval.
            onRejectClicked();
            dialog.dismiss();
        });
    }

    /**
     * 设置隐私内容样式
     * 褐红色正文 + 红色「隐私权政策」+ 褐红色其余 + 红色「服务协议」
     */
    private void setupPrivacyContent(TextView tvContent) {
        // Each piece records builder.length() before appending, so its spans cover exactly the
        // appended text. For example, 《隐私权政策》 is 7 chars, so its spans run from start2 to start2 +
        // 7; then 和 adds 1 char and 《服务协议》 adds 6.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // 1. 褐红色主体部分
        int start1 = builder.length();
        builder.append("为更好地保障用户合法权益，结合最新的监管要求，我们更新了青木互娱的");
        // Colors are ARGB ints: 0xFF8A2925 is an opaque brownish red and 0xFFFF0000 is opaque red.
        builder.setSpan(new ForegroundColorSpan(0xFF8A2925), start1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 2. 红色「隐私权政策」（可点击）
        int start2 = builder.length();
        builder.append("《隐私权政策》");
        builder.setSpan(new ForegroundColorSpan(0xFFFF0000), start2, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // true selects the privacy policy detail dialog. The color span and the clickable span
        // share the same range.
        builder.setSpan(new PrivacyClickableSpan(true), start2, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 3. 褐红色「和」
        int start3 = builder.length();
        builder.append("和");
        builder.setSpan(new ForegroundColorSpan(0xFF8A2925), start3, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 4. 红色「服务协议」（可点击）
        int start4 = builder.length();
        builder.append("《服务协议》");
        builder.setSpan(new ForegroundColorSpan(0xFFFF0000), start4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new PrivacyClickableSpan(false), start4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 5. 褐红色其余部分
        int start5 = builder.length();
        // These five appends share one span: start5 is taken before the first append, and setSpan
        // runs after the last.
        builder.append("，特向您说明如下:");
        builder.append("1、为向您提供基本功能，我们会收集、使用必要的信息;");
        builder.append("2、基于您的明示授权，我们可能会获取您的电话状态(推送游戏信息)、存储(游客登录、保存相片等)、读取OAID、MAC地址、IP地址、粗略的位置信息等信息，您有权拒绝或取消授权;");
        builder.append("3、我们会采取业界先进的安全措施保护您的信息安全;");
        builder.append("4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。");
        builder.setSpan(new ForegroundColorSpan(0xFF8A2925), start5, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        tvContent.setText(builder);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it onClick never
        // fires.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        // Fully transparent, so a tapped link shows no highlight background.
        tvContent.setHighlightColor(0x00000000);
    }
    
    /**
     * 自定义可点击 Span
     */
    public class PrivacyClickableSpan extends ClickableSpan {
        /**
         * Chooses which detail dialog a tap opens: true for the privacy policy, false for the user
         * agreement. As a non-static inner class, the span can call the enclosing activity's
         * getSupportFragmentManager.
         */
        private final boolean isPrivacyPolicy;
        
        public PrivacyClickableSpan(boolean isPrivacyPolicy) {
            this.isPrivacyPolicy = isPrivacyPolicy;
        }
        
        @Override
        public void onClick(View widget) {
            if (isPrivacyPolicy) {
                DGPrivacyDetailDialog.newPrivacyPolicyInstance()
                        .show(getSupportFragmentManager(), "PrivacyDetail_PrivacyPolicy");
                DGLog.d(TAG, "点击《隐私权政策》");
            } else {
                DGPrivacyDetailDialog.newUserAgreementInstance()
                        .show(getSupportFragmentManager(), "PrivacyDetail_UserAgreement");
                DGLog.d(TAG, "点击《服务协议》");
            }
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // super applies the TextPaint's link color; overriding it here keeps both links red
            // and underlined regardless of the theme's link color.
            ds.setColor(0xFFFF0000);
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate took the early path, since only showPrivacyConfirmDialog creates the
        // dialog.
        if (mPrivacyDialog != null) {
            mPrivacyDialog.dismiss();
        }
        DGLog.d(TAG, "PrivacyPolicyActivity destroyed");
    }
}
