/*
 * Shows one of two fixed title-and-text pairs, chosen by the public factories, in a dialog with a
 * single close button.
 */
package com.sdk.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.sdk.R;

/**
 * 隐私政策 / 用户协议详情弹窗：标题 + 可滚动正文（字符串资源）+ 关闭按钮。
 */
public class DGPrivacyDetailDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";

    /**
     * Stores string resource IDs rather than text in the arguments bundle. The fragment framework
     * restores that bundle when it recreates the dialog, so the same title and body come back
     * after a configuration change.
     */
    private static DGPrivacyDetailDialog newInstance(int titleRes, int textRes) {
        DGPrivacyDetailDialog dialog = new DGPrivacyDetailDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_TEXT, textRes);
        dialog.setArguments(args);
        return dialog;
    }

    public static DGPrivacyDetailDialog newPrivacyPolicyInstance() {
        return newInstance(R.string.dg_privacy_policy_title, R.string.dg_privacy_policy_text);
    }

    public static DGPrivacyDetailDialog newUserAgreementInstance() {
        return newInstance(R.string.dg_user_agreement_title, R.string.dg_user_agreement_text);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so instances must come from the
        // factories and not from the public constructor.
        Bundle args = requireArguments();
        // A null listener on the positive button still closes the dialog, because AlertDialog
        // dismisses itself after any button click.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_TEXT))
                .setPositiveButton(R.string.dg_close, null)
                .create();
    }
}
