/*
 * Computes hex digests of an installed package's signing certificates. getSignatures picks the
 * signer list for the running API level, getSignInfo hashes each signer through
 * computeFingerprint, and getFirstSignInfo reduces the result to its first entry. Failures along
 * the way are logged and turn into null, an empty list or an empty string.
 */
package com.utils.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.utils.DGLogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class DGAppSigning {

    private static final String TAG = "[DGAppSigning]";
    /**
     * These names are passed straight to MessageDigest.getInstance, so they must be algorithm
     * names the platform provider accepts.
     */
    public static final String TYPE_MD5 = "MD5";
    public static final String TYPE_SHA1 = "SHA1";
    public static final String TYPE_SHA256 = "SHA256";

    private DGAppSigning() {}

    public static Signature[] getSignatures(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) return null;
            // From API 28 the method reads signingInfo, preferring the current APK signers and
            // falling back to the certificate history when that array is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (signingInfo == null) return null;
                Signature[] contentSigs = signingInfo.getApkContentsSigners();
                if (contentSigs != null && contentSigs.length > 0) return contentSigs;
                return signingInfo.getSigningCertificateHistory();
            }
            // Older API levels use the GET_SIGNATURES flag and read its signatures array.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return pi != null ? pi.signatures : null;
        } catch (PackageManager.NameNotFoundException e) {
            DGLogUtils.e(TAG, "getSignatures: package not found: " + packageName, e);
            return null;
        } catch (Exception e) {
            DGLogUtils.e(TAG, "getSignatures error: " + e.getMessage(), e);
            return null;
        }
    }

    public static List<String> getSignInfo(Context context, String packageName, String type) {

        List<String> list = new ArrayList<>();

        try {

            Signature[] signs = getSignatures(context, packageName);

            if (signs == null || signs.length == 0) {
                DGLogUtils.w(TAG, "getSignInfo: no signatures for package " + packageName);
                return list;
            }

            // Adds one entry per signature in array order, so a package with several signers
            // yields several fingerprints; an unsupported algorithm adds "" entries.
            for (Signature sig : signs) {
                String value = computeFingerprint(sig, type);
                list.add(value);
            }
        } catch (Exception e) {
            DGLogUtils.e(TAG, "getSignInfo error: " + e.getMessage(), e);
        }

        return list;
    }

    /**
     * Returns "" both when there are no signatures and when the algorithm is unsupported, so
     * callers cannot tell the two cases apart.
     */
    public static String getFirstSignInfo(Context context, String packageName, String type) {

        List<String> infos = getSignInfo(context, packageName, type);

        if (infos == null || infos.isEmpty()) return "";

        return infos.get(0);
    }

    public static String computeFingerprint(Signature sig, String algorithm) {
        if (sig == null) return "";
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(sig.toByteArray());
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            DGLogUtils.e(TAG, "computeFingerprint: unsupported algorithm " + algorithm, e);
            return "";
        }
    }

    /**
     * %02x on a byte gives two lowercase digits even for negative values; for example, -1 becomes
     * "ff" and 10 becomes "0a". The builder's capacity is preset to two characters per byte.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
