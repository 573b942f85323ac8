/*
 * Shows a full-screen launch screen that holds back the host game until the user accepts the
 * privacy policy, with consent stored and read through DGSdk. onCreate sets up the window and
 * layout and shows the host's splash_bg drawable if one exists. checkPrivacy then either shows the
 * logo and posts a delayed jump to the game Activity named in manifest metadata, or opens a
 * consent dialog that cannot be cancelled. Agreeing stores consent and takes the same delayed
 * path; rejecting shows a toast and kills the process after two seconds. mHandler, the two scroll
 * listeners and mPrivacyDialog are shared between these steps and released in onDestroy.
 */
package com.sdk.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.sdk.R;
import com.sdk.view.dialog.DGPrivacyDetailDialog;

import java.lang.ref.WeakReference;

/**
 * 游戏启动闪屏 Activity
 *
 * 结构：
 *   mSplashContainer     ← FrameLayout，跳转主游戏时 removeAllViews() 清空
 *     背景图             ← 宿主 drawable splash_bg（未授权时显示）
 *     官方 logo + 标题   ← 同意隐私政策后显示
 *   隐私弹窗（Dialog 独立窗口）
 *
 * 关键约束：
 *   - splash_bg 存在时：未授权阶段官方 logo/标题隐藏，只显示背景图
 *   - 拒绝时：提示后退出游戏
 */
public class DGSplashActivity extends FragmentActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Keys of the optional string extras that onCreate copies into mPrivacyContent and
     * mAgreementContent; either field is null when the launching Intent lacks its extra.
     */
    public static final String EXTRA_PRIVACY_CONTENT  = "privacy_content";
    public static final String EXTRA_AGREEMENT_CONTENT = "agreement_content";

    // 单例引用
    private static WeakReference<DGSplashActivity> sInstanceRef;
    /**
     * Returns the live instance, or null if no instance got past the task-root check or the last
     * one has been destroyed; the static field is a weak reference, so it never keeps a finished
     * Activity in memory.
     */
    @Nullable
    public static DGSplashActivity getInstance() {
        return sInstanceRef != null ? sInstanceRef.get() : null;
    }

    // ── 常量 ──
    private static final long SPLASH_DISPLAY_DURATION = 1500L; // 闪屏显示时长(ms)

    // ── Handler ──
    private Handler mHandler;

    // ── 滚动监听（在 onDestroy 中清理，防止内存泄漏）──
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    // ── 隐私内容（从 Intent extras 读取）──
    private String mPrivacyContent;
    private String mAgreementContent;

    // ── 视图 ──
    private FrameLayout mSplashContainer; // 闪屏容器：跳转时 removeAllViews() 清空
    private AlertDialog mPrivacyDialog;   // 隐私弹窗：在 onDestroy 中关闭，防止窗口泄漏

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查是否是任务栈根Activity，如果不是则返回
        if (!isTaskRoot()) {
            // Returning before sInstanceRef, mHandler and the dialog are set means onDestroy's
            // checks find nothing of this instance to release, and any instance already in the
            // task keeps its singleton slot.
            DGLog.d(TAG, "不是任务栈根 Activity，直接返回");
            finish();
            return;
        }

        // 设置单例引用
        sInstanceRef = new WeakReference<>(this);

        // 初始化Handler
        mHandler = new Handler(Looper.getMainLooper());

        // 设置全屏
        setupFullScreen();

        // 设置内容视图
        setContentView(R.layout.dg_activity_splash);
        // Kept as a field so goToMainActivity can empty the container right after starting the
        // game Activity.
        mSplashContainer = findViewById(R.id.dg_splash_container);

        // ── 横竖屏布局自适应 ──
        adjustLayoutForOrientation();

        // ── 背景图加载（宿主 drawable → 隐藏）──
        // 宿主有 splash_bg：官方 logo/标题一律隐藏，只显示背景图
        // 宿主无 splash_bg：全部隐藏
        setupSplashBackground();

        // ── 读取隐私内容（从传入的 Intent extras）──
        mPrivacyContent = getIntent().getStringExtra(EXTRA_PRIVACY_CONTENT);
        mAgreementContent = getIntent().getStringExtra(EXTRA_AGREEMENT_CONTENT);

        // 执行隐私检查
        checkPrivacy();
    }

    /**
     * 设置全屏沉浸式体验
     * 隐藏状态栏和导航栏，背景延伸到边缘
     */
    private void setupFullScreen() {
        // setupFullScreen must run before setContentView, because requestWindowFeature throws once
        // content has been added to the window.
        Window window = getWindow();

        // 隐藏标题栏
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // 设置全屏标志
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 设置UI可见性标志：稳定全屏布局 + 隐藏导航栏 + 粘性沉浸式
        int uiOptions = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // The same flag set is applied again in onWindowFocusChanged, because the system clears
        // the hide-navigation flag when the user touches the screen or a dialog takes focus.
        window.getDecorView().setSystemUiVisibility(uiOptions);

        // 清除半透明标志（如果之前设置过）
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 设置状态栏颜色为透明
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar colour only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
        // and FLAG_TRANSLUCENT_STATUS is cleared, hence the two flag calls just above.
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);

        // Android 9+ (API 28) 支持刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets the window draw into the cutout area in both orientations; the
            // field does not exist below API 28, hence the version guard.
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * 根据横竖屏调整闪屏布局
     * - 横屏：缩小 logo 和标题
     * - 竖屏：保持默认大尺寸
     */
    private void adjustLayoutForOrientation() {
        View titleGroup = findViewById(R.id.dg_title_group);
        ImageView logo = findViewById(R.id.dg_splash_logo);
        TextView titleText = findViewById(R.id.dg_splash_title);
        // When any of the three views is missing, the sizes from the XML layout stay as they are.
        if (titleGroup == null || logo == null || titleText == null) {
            DGLog.w(TAG, "adjustLayoutForOrientation: 视图未找到，跳过布局调整");
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        float density = getResources().getDisplayMetrics().density;

        // Sizes are dp multiplied by density; at density 3.0, landscape gives a 180 px logo and a
        // -90 px shift, and portrait gives a 240 px logo and a -300 px shift.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏：缩小 logo (60dp) 和标题 (14sp)，向上移动
            int logoSize = (int) (60 * density);
            // The existing params object is edited in place and then passed back through
            // setLayoutParams so the new size triggers a relayout.
            ViewGroup.LayoutParams lp = logo.getLayoutParams();
            lp.width = logoSize;
            lp.height = logoSize;
            logo.setLayoutParams(lp);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            // 整体上移 30dp
            float offset = -30 * density;
            titleGroup.setTranslationY(offset);
            DGLog.d(TAG, "横屏模式 - logo 60dp, translationY=" + offset);
        } else {
            // 竖屏：恢复默认尺寸 (80dp)
            int logoSize = (int) (80 * density);
            ViewGroup.LayoutParams lp = logo.getLayoutParams();
            lp.width = logoSize;
            lp.height = logoSize;
            logo.setLayoutParams(lp);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            // 竖屏上移 100dp
            float offset = -100 * density;
            // translationY only moves where the group is drawn; its layout bounds and the
            // positions of sibling views do not change.
            titleGroup.setTranslationY(offset);
            DGLog.d(TAG, "竖屏模式 - logo 80dp, translationY=" + offset);
        }
    }

    /**
     * 设置背景图（宿主 drawable → 隐藏）
     *
     * 宿主有 splash_bg：显示背景图，官方 logo 和标题隐藏
     * 宿主无 splash_bg：隐藏所有官方素材
     */
    private void setupSplashBackground() {
        Resources res = getResources();
        // getIdentifier returns 0 when the app package has no drawable named splash_bg, which
        // selects the second branch below.
        int resId = res.getIdentifier("splash_bg", "drawable", getPackageName());
        ImageView bgImage = findViewById(R.id.dg_splash_bg);
        View logoGroup = findViewById(R.id.dg_title_group);
        if (bgImage == null || logoGroup == null) {
            DGLog.e(TAG, "setupSplashBackground: 视图未找到");
            return;
        }
        // Both branches hide the logo group; only switchToAuthorizedSplash makes it visible again,
        // once consent is known.
        if (resId != 0) {
            // 宿主有 splash_bg：显示背景图，logo/标题一律隐藏
            bgImage.setImageResource(resId);
            bgImage.setVisibility(View.VISIBLE);
            logoGroup.setVisibility(View.GONE);
            DGLog.d(TAG, "未授权 - 使用宿主APP闪屏背景图");
        } else {
            // 宿主无 splash_bg：隐藏所有官方素材
            bgImage.setVisibility(View.GONE);
            logoGroup.setVisibility(View.GONE);
            DGLog.d(TAG, "未授权 - 无 splash_bg，全白背景");
        }
    }

    /**
     * 隐私检查入口
     * 已同意 → 显示 logo + 标题，延迟后跳转主游戏 Activity
     * 未同意 → 弹隐私弹窗
     */
    private void checkPrivacy() {
        boolean isPrivacyAccepted = isPrivacyAccepted();
        DGLog.d(TAG, "checkPrivacy: " + isPrivacyAccepted);

        // The accepted path never creates the dialog, so mPrivacyDialog and both scroll listeners
        // stay null for onDestroy.
        if (isPrivacyAccepted) {
            // 已同意隐私：显示官方 logo + 标题，延迟后跳转
            switchToAuthorizedSplash();
            DGLog.d(TAG, "隐私政策已同意，显示闪屏页 " + SPLASH_DISPLAY_DURATION + "ms 后跳转");
            if (mHandler != null) {
                // The runnable runs on the main looper after 1500 ms; the finishing and destroyed
                // check covers a close during the wait, and onDestroy also drops it through
                // removeCallbacksAndMessages.
                mHandler.postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        goToMainActivity();
                    }
                }, SPLASH_DISPLAY_DURATION);
            }
        } else {
            // 未同意隐私：弹出隐私弹窗
            showPrivacyDialog();
        }
    }

    private boolean isPrivacyAccepted() {
        return DGSdk.isPrivacyPolicyAccepted(this);
    }

    /**
     * 显示隐私政策弹窗
     */
    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DG_Theme_PrivacyDialog);
        // 使用自定义布局
        View view = LayoutInflater.from(this).inflate(R.layout.dg_dialog_privacy, null);
        builder.setView(view);
        // Because the dialog cannot be cancelled and onBackPressed is empty, the Agree and Reject
        // buttons are the only way out of the dialog.
        builder.setCancelable(false);

        // 创建 Dialog
        AlertDialog alertDialog = mPrivacyDialog = builder.create();
        // Window size and dim are set after show(), once the dialog window exists, so they
        // override the default size the dialog takes when it is shown.
        alertDialog.show();

        // 设置 Dialog 窗口属性
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);

            WindowManager.LayoutParams lp = window.getAttributes();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // 横屏：60%；竖屏：90%
            boolean isLandscape = width > height;
            // Worked example: a 1080x2400 portrait screen gives a 972x2040 dialog, and a 2400x1080
            // landscape screen gives 1440x918.
            int dialogWidth = (int) (width * (isLandscape ? 0.60 : 0.90));
            int dialogHeight = (int) (height * 0.85);
            lp.width = dialogWidth;
            lp.height = dialogHeight;
            // Dims the splash behind the dialog to 60 percent.
            lp.dimAmount = 0.6f;
            window.setAttributes(lp);
        }

        // 获取视图引用
        TextView privacyContentTextView = view.findViewById(R.id.dg_privacy_content);
        TextView agreementLink = view.findViewById(R.id.dg_agreement_link);
        TextView privacyLink = view.findViewById(R.id.dg_privacy_link);
        CheckBox privacyCheckbox = view.findViewById(R.id.dg_privacy_checkbox);
        TextView agreeBtn = view.findViewById(R.id.dg_agree_btn);
        TextView rejectBtn = view.findViewById(R.id.dg_reject_btn);

        // 检查视图是否找到
        if (privacyContentTextView == null || privacyLink == null || agreementLink == null
                || privacyCheckbox == null || agreeBtn == null || rejectBtn == null) {
            DGLog.e(TAG, "showPrivacyDialog: 视图未找到，无法显示隐私弹窗");
            return;
        }

        // 设置隐私内容
        setupPrivacyContent(privacyContentTextView);

        // 内容超出且未滚动到底部时显示滚动提示
        ScrollView scrollView = view.findViewById(R.id.dg_scroll_content);
        TextView scrollHint = view.findViewById(R.id.dg_scroll_hint);
        if (scrollView != null && scrollHint != null) {
            // Both listeners run the same visibility check. The global-layout listener covers the
            // first layout and later size changes; the scroll listener covers user scrolling.
            mGlobalLayoutListener = () -> {
                ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
                if (contentView != null) {
                    boolean needScroll = contentView.getHeight() > scrollView.getHeight();
                    // The 5 px tolerance counts the view as at the bottom when it is close to the
                    // end. Example: content 1500 px tall in a 1000 px view scrolled to 495 gives
                    // 1495 >= 1495, so the hint is hidden.
                    boolean isAtBottom = scrollView.getScrollY() + scrollView.getHeight() >= contentView.getHeight() - 5;
                    scrollHint.setVisibility((needScroll && !isAtBottom) ? View.VISIBLE : View.GONE);
                }
            };
            mScrollChangedListener = () -> {
                ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
                if (contentView != null) {
                    boolean needScroll = contentView.getHeight() > scrollView.getHeight();
                    boolean isAtBottom = scrollView.getScrollY() + scrollView.getHeight() >= contentView.getHeight() - 5;
                    scrollHint.setVisibility((needScroll && !isAtBottom) ? View.VISIBLE : View.GONE);
                }
            };
            // Both listeners are registered on the scroll view's observer; onDestroy finds the
            // same view again through mPrivacyDialog to remove them.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        }

        // 隐私政策链接
        agreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // 点击《隐私政策》
        privacyLink.setOnClickListener(v -> {
            // The link views and the clickable spans inside the content text open the same
            // DGPrivacyDetailDialog factories under the same fragment tags.
            DGPrivacyDetailDialog.newPrivacyPolicyInstance()
                    .show(getSupportFragmentManager(), "PrivacyDetail_PrivacyPolicy");
            DGLog.d(TAG, "显示隐私政策");
        });

        // 点击《服务协议》
        agreementLink.setOnClickListener(v -> {
            DGPrivacyDetailDialog.newUserAgreementInstance()
                    .show(getSupportFragmentManager(), "PrivacyDetail_UserAgreement");
            DGLog.d(TAG, "显示用户协议");
        });

        // 复选框切换 Agree 按钮 — 必须勾选才能点允许
        privacyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Enabled state and alpha follow the checkbox from its first change onwards; the
            // initial state comes from the dialog layout.
            agreeBtn.setEnabled(isChecked);
            agreeBtn.setAlpha(isChecked ? 1.0f : 0.4f);
        });

        // Agree 按钮
        agreeBtn.setOnClickListener(v -> {
            // onAgreeClicked stores consent and schedules the jump before the dialog is dismissed;
            // the guard ignores taps that arrive while the Activity is closing.
            if (!isFinishing() && !isDestroyed()) {
                onAgreeClicked();
                alertDialog.dismiss();
            }
        });

        // Reject 按钮
        rejectBtn.setOnClickListener(v -> {
            if (!isFinishing() && !isDestroyed()) {
                // The dialog is dismissed at once, so the reject toast shows over the splash
                // during the two-second wait before exit.
                onRejectClicked();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * 设置隐私内容
     * 内容：说明更新 + 政策/协议链接 + 4 条列表
     */
    private void setupPrivacyContent(TextView contentTextView) {
        // Each start index is taken before its append, and every span uses
        // SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later never inherits an earlier span. For
        // example, start2 equals the length of the first sentence.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Line 1：说明更新 + 《隐私政策》+ 和 + 《服务协议》
        int start1 = builder.length();
        builder.append("为更好地保障用户合法权益，结合最新的监管要求，我们更新了示例游戏的");
        builder.setSpan(new ForegroundColorSpan(0xFF8A2925), start1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start2 = builder.length();
        builder.append("《隐私政策》");
        builder.setSpan(new ForegroundColorSpan(0xFFFF0000), start2, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link segments carry both a colour span and a PrivacyClickableSpan; the clickable
        // span's updateDrawState also applies red and an underline.
        builder.setSpan(new PrivacyClickableSpan(true), start2, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start3 = builder.length();
        builder.append("和");
        builder.setSpan(new ForegroundColorSpan(0xFF8A2925), start3, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start4 = builder.length();
        builder.append("《服务协议》");
        builder.setSpan(new ForegroundColorSpan(0xFFFF0000), start4, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new PrivacyClickableSpan(false), start4, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Line 2：小标题 + 4 条列表
        int start5 = builder.length();
        builder.append("，特向您说明如下:\n");
        builder.append("1、为向您提供基本功能，我们会收集、使用必要的信息;\n");
        builder.append("2、基于您的明示授权，我们可能会获取您的电话状态(推送游戏信息)、存储(游客登录、保存相片等)、读取OAID、MAC地址、IP地址、粗略的位置信息等信息，您有权拒绝或取消授权;\n");
        builder.append("3、我们会采取业界先进的安全措施保护您的信息安全;\n");
        builder.append("4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。");
        // One colour span covers the text from start5 to the end, which is the lead-in clause and
        // all four numbered items.
        builder.setSpan(new ForegroundColorSpan(0xFF8A2925), start5, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentTextView.setText(builder);
        // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod; the
        // transparent highlight removes the tint shown on a pressed link.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        contentTextView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 同意隐私政策
     * 记录同意状态，切换为官方 logo + 标题，延迟后进入游戏
     */
    private void onAgreeClicked() {
        DGLog.d(TAG, "用户同意隐私政策");

        // Consent is stored before the switch, so later launches take the accepted branch in
        // checkPrivacy and never show this dialog again.
        DGSdk.setPrivacyPolicyAccepted(this, true);

        // 用户同意后切换到官方 logo + 标题，延迟后跳转
        switchToAuthorizedSplash();
        if (mHandler != null) {
            // This is the same delayed, guarded jump as the accepted branch in checkPrivacy.
            mHandler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    goToMainActivity();
                }
            }, SPLASH_DISPLAY_DURATION);
        }
    }

    /**
     * 切换到已授权状态：显示官方 logo + 标题
     */
    private void switchToAuthorizedSplash() {
        ImageView bgImage = findViewById(R.id.dg_splash_bg);
        View logoGroup = findViewById(R.id.dg_title_group);
        if (bgImage == null || logoGroup == null) {
            DGLog.e(TAG, "switchToAuthorizedSplash: 视图未找到");
            return;
        }
        // The only place the logo group becomes visible; the host background is hidden at the same
        // time.
        bgImage.setVisibility(View.GONE);
        logoGroup.setVisibility(View.VISIBLE);
        DGLog.d(TAG, "已授权 - 切换为 logo + 标语模式");
    }

    /**
     * 拒绝隐私政策
     * 用户拒绝时，显示提示信息，并在延迟后退出应用
     */
    private void onRejectClicked() {
        DGLog.d(TAG, "用户拒绝隐私政策");
        // The application context keeps the toast tied to the app rather than to this Activity,
        // which is about to finish.
        Toast.makeText(getApplicationContext(), "您必须同意隐私政策才能使用本应用", Toast.LENGTH_LONG).show();

        // 延迟退出应用，给用户时间阅读提示
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                // finishAffinity closes this Activity and the ones below it in the task that share
                // its affinity, then the process is killed. If onDestroy removes this runnable
                // before it runs, neither step happens.
                finishAffinity();
                Process.killProcess(Process.myPid());
            }, 2000); // 延迟 2 秒
        } else {
            finishAffinity();
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * 跳转到主游戏 Activity
     */
    private void goToMainActivity() {
        // Only ClassNotFoundException is caught; in that case the splash stays on screen and shows
        // the error toast.
        try {
            // 读取启动 Activity 类名
            String appActivityName = getAppActivityName();

            // The name comes from manifest metadata or the built-in default, so a wrong or missing
            // class surfaces here as ClassNotFoundException.
            Class<?> launchActivityClass = Class.forName(appActivityName);
            Intent intent = new Intent(DGSplashActivity.this, launchActivityClass);
            // NEW_TASK together with CLEAR_TASK empties the task, so the game Activity becomes its
            // root and the splash cannot be reached with back.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // 在跳转前隐藏宿主 drawable 背景图
            ImageView bgImage = findViewById(R.id.dg_splash_bg);
            if (bgImage != null) bgImage.setVisibility(View.GONE);

            startActivity(intent);

            // 使用淡入动画，过渡更平滑
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            // 清空闪屏容器
            if (mSplashContainer != null) {
                // Empties the container so the splash views are not kept on screen while the fade
                // and finish complete.
                mSplashContainer.removeAllViews();
            }

            DGLog.d(TAG, "已跳转到主游戏 Activity: " + appActivityName);

            // 关闭闪屏 Activity
            finish();
        } catch (ClassNotFoundException e) {
            DGLog.e(TAG, "找不到 AppActivity 类: " + e.getMessage());
            // 类不存在时提示错误
            Toast.makeText(DGSplashActivity.this, "启动失败，请联系客服", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 从 AndroidManifest.xml 读取 DG_APP_ACTIVITY_NAME 应用 Activity
     * 游戏项目需要在 AndroidManifest.xml 中配置：
     * <meta-data android:name="DG_APP_ACTIVITY_NAME" android:value="org.cocos2dx.javascript.AppActivity"/>
     */
    private String getAppActivityName() {
        // Returned when the metadata bundle is absent, the key is missing or empty, or the package
        // lookup throws.
        String defaultActivity = "org.cocos2dx.javascript.AppActivity";

        try {
            // Without GET_META_DATA the returned ApplicationInfo has a null metaData bundle.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String activityName = appInfo.metaData.getString("DG_APP_ACTIVITY_NAME");
                if (activityName != null && !activityName.isEmpty()) {
                    DGLog.d(TAG, "从 AndroidManifest 读取 AppActivity: " + activityName);
                    return activityName;
                }
            }
        } catch (Exception e) {
            DGLog.e(TAG, "读取 DG_APP_ACTIVITY_NAME 失败: " + e.getMessage());
        }

        // 未配置时返回默认值
        return defaultActivity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the manifest declares orientation in configChanges; otherwise the
        // Activity is recreated and onCreate applies the same adjustment.
        adjustLayoutForOrientation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 当窗口获得焦点时，重新应用全屏标志（防止系统栏显示）
        if (hasFocus) {
            // Re-hides the system bars after they have been revealed, for example when focus comes
            // back after the dialog or a swipe.
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Applies the same task-root rule as onCreate, so a non-root instance closes instead of
        // notifying the SDK.
        if (!isTaskRoot()) {
            DGLog.d(TAG, "onRestart: 不是任务栈根 Activity，直接返回");
            finish();
            return;
        }
        // 通知 SDK 回到前台
        DGSdk.getInstance().onRestart();
    }

    /**
     * Leaving out super.onBackPressed makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // 禁止使用返回键退出闪屏页
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清除单例引用（仅当引用的是本实例）
        if (sInstanceRef != null && sInstanceRef.get() == this) {
            sInstanceRef.clear();
            sInstanceRef = null;
        }

        // 清理Handler，防止内存泄漏
        if (mHandler != null) {
            // Passing null removes every pending runnable, including a scheduled jump to the game
            // and a scheduled exit after rejection.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // 清理 ScrollView 监听器（防止内存泄漏）
        if (mGlobalLayoutListener != null || mScrollChangedListener != null) {
            // The scroll view is found again through the dialog; when it cannot be found, the
            // listener fields are left set.
            ScrollView scrollView = mPrivacyDialog != null ? mPrivacyDialog.findViewById(R.id.dg_scroll_content) : null;
            if (scrollView != null) {
                android.view.ViewTreeObserver vto = scrollView.getViewTreeObserver();
                if (mGlobalLayoutListener != null) {
                    vto.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    mGlobalLayoutListener = null;
                }
                if (mScrollChangedListener != null) {
                    vto.removeOnScrollChangedListener(mScrollChangedListener);
                    mScrollChangedListener = null;
                }
            }
        }
        if (mPrivacyDialog != null) {
            // Dismissing here keeps the dialog window from outliving its Activity; for a dialog
            // that was already dismissed this call does nothing.
            mPrivacyDialog.dismiss();
        }

        DGLog.d(TAG, "SplashActivity destroyed");
    }

    /**
     * 可点击的 Span，用于隐私政策和协议链接
     */
    public class PrivacyClickableSpan extends ClickableSpan {
        /**
         * As an inner class, onClick can reach the enclosing Activity's getSupportFragmentManager;
         * the flag picks the privacy policy (true) or the service agreement (false).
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
            // Colour and underline are set after super, so they replace the default link colour
            // that super applies.
            super.updateDrawState(ds);
            ds.setColor(0xFFFF0000);
            ds.setUnderlineText(true);
        }
    }
}
