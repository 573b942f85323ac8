/*
 * Starts the system camera with an output file and later resolves where the captured photo is.
 * takePhoto creates the directory, builds an output Uri for dirToSave/tempFileName and starts
 * ACTION_IMAGE_CAPTURE for a result. In onActivityResult, getResultPhotoPath passes the returned
 * Intent to resolvePhotoFromIntent, which tries three sources in order: the MediaStore DATA column
 * of the Intent's Uri, then that Uri's path if a file exists there, then a Bitmap in the "data"
 * extra saved as JPEG in dirToSave. No state is kept between calls, so the caller must remember
 * the output file.
 */
package com.utils.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.utils.DGLogUtils;
import com.utils.DGStringUtils;
import com.utils.encrypt.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class DGCamera {

    private static final String TAG = "[DGCamera]";

    private DGCamera() {
    }

    //从 extras.data 提取 Bitmap 并保存
    private static String extractFromInlineData(Intent data, String dirToSave) {
        // Without extras, or when "data" is not a Bitmap, this last source yields null and the
        // whole chain fails.
        if (data.getExtras() == null) {
            return null;
        }
        Object bmp = data.getExtras().get("data");
        if (!(bmp instanceof Bitmap)) {
            return null;
        }
        BufferedOutputStream bos = null;
        try {
            // The name comes from a second-resolution timestamp passed through MD5.encode, so two
            // saves in the same second share a name and the later overwrites the earlier.
            String fileName = MD5.encode(
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
            ) + ".jpg";
            String resultFileName = dirToSave + File.separator + fileName;
            File destFile = new File(resultFileName);
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            ((Bitmap) bmp).compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.flush();
            DGLogUtils.d(TAG, "photo from inline-data: " + resultFileName);
            return resultFileName;
        } catch (Exception e) {
            DGLogUtils.e(TAG, "extractFromInlineData error", e);
            return null;
        } finally {
            // Closing in finally releases the stream on success and failure; a close error is
            // ignored because the result is already decided.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    //构造输出文件 Uri（N 及以上使用 "<包名>.fileprovider" 的 FileProvider）
    private static Uri getOutputUri(@NonNull Context context, File destFile) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", destFile) :
                    Uri.fromFile(destFile);
        } catch (Exception e) {
            DGLogUtils.e(TAG, "getOutputUri fail", e);
        }
        return null;
    }

    //从 Intent data 直接取文件路径
    private static String getPathFromIntentData(Intent resultData) {
        try {
            if (resultData.getData() != null) {
                // For a content Uri this is only the Uri path, so a media path like
                // /external/images/media/12 does not exist on disk and fails the check below.
                String result = resultData.getData().getPath();
                if (!DGStringUtils.isBlank(result) && new File(result).exists()) {
                    DGLogUtils.d(TAG, "photo from data path: " + result);
                    return result;
                }
            }
        } catch (Exception e) {
            DGLogUtils.e(TAG, "getPathFromIntentData error", e);
        }
        return null;
    }

    /**
     * 获取拍照的图片地址
     *
     * @param context    context
     * @param resultData 在方法 onActivityResult 内直接使用即可 （拍照完之后会发送一个数据）
     * @param dirToSave  临时图片需要存储的目录
     * @return 拍照的照片所在的完整路径
     */
    public static String getResultPhotoPath(Context context, Intent resultData, String dirToSave) {
        if (context == null) {
            DGLogUtils.e(TAG, "getResultPhotoPath fail: context is null");
            return null;
        }

        // resultData 为空时，照片可能已写入 EXTRA_OUTPUT 指定的文件
        if (resultData == null) {
            DGLogUtils.e(TAG, "getResultPhotoPath: intent is null, photo may have been saved to EXTRA_OUTPUT");
            return null;
        }

        return resolvePhotoFromIntent(context, resultData, dirToSave);
    }

    //从 ContentResolver 媒体库查询路径
    private static String queryFromContentResolver(@NonNull Context context, Intent resultData) {
        Uri uri = resultData.getData();
        if (uri == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            // All columns are queried; the DATA column can be absent for Uris outside MediaStore,
            // giving index -1, which is skipped.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (index >= 0) {
                    String realPath = cursor.getString(index);
                    if (!DGStringUtils.isBlank(realPath)) {
                        DGLogUtils.d(TAG, "photo from resolver: " + realPath);
                        return realPath;
                    }
                }
            }
        } catch (Exception e) {
            DGLogUtils.e(TAG, "queryFromContentResolver error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    //逐级尝试获取路径（共三种方法，按优先级顺序）
    private static String resolvePhotoFromIntent(@NonNull Context context, Intent resultData, String dirToSave) {
        // A blank dirToSave fails the whole lookup, though only the inline-data step writes into
        // it.
        if (DGStringUtils.isBlank(dirToSave)) {
            DGLogUtils.e(TAG, "resolvePhotoFromIntent fail: targetDir is blank");
            return null;
        }

        // 确保目录存在
        File targetDir = new File(dirToSave);
        if (!targetDir.exists()) {
            // The mkdirs result is not checked; if creation fails, the inline-data step fails when
            // opening its output and returns null.
            targetDir.mkdirs();
        }

        // 定义方法执行顺序
        String callStr = queryFromContentResolver(context, resultData);
        // Path lookups come first and the inline Bitmap last, so a new JPEG is written only when
        // no existing file was found.
        if (callStr != null) {
            return callStr;
        }

        callStr = getPathFromIntentData(resultData);
        if (callStr != null) {
            return callStr;
        }

        callStr = extractFromInlineData(resultData, dirToSave);
        if (callStr != null) {
            return callStr;
        }

        DGLogUtils.e(TAG, "resolvePhotoFromIntent: all methods failed");
        return null;
    }

    //打开系统相机拍照, 返回 true 表示已启动相机, 结果在 onActivityResult 中处理
    public static boolean takePhoto(Activity activity, String dirToSave, String tempFileName, int requestCode) {
        if (activity == null || DGStringUtils.isBlank(dirToSave) || DGStringUtils.isBlank(tempFileName)) {
            DGLogUtils.e(TAG, "takePhoto fail: invalid param");
            return false;
        }

        // 检查目录是否存在，不存在则创建
        File destDir = new File(dirToSave);
        if (!destDir.exists()) {
            boolean mkResult = destDir.mkdirs();
            if (!mkResult) {
                DGLogUtils.e(TAG, "takePhoto fail: dir not exist and create failed, dir=" + dirToSave);
                return false;
            }
        }

        // 获取输出 Uri
        Uri uri = getOutputUri(activity, new File(dirToSave, tempFileName));
        if (uri == null) {
            DGLogUtils.e(TAG, "takePhoto fail: cannot get output uri");
            return false;
        }

        // 构造 Intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Both grants let the camera app open the FileProvider Uri; without the write grant it
        // could not save into a content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            //调用系统摄像头
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            DGLogUtils.e(TAG, "takePhoto fail: no camera activity found", e);
            return false;
        }
    }
}
