/*
 * Keeps an installation identifier (a random UUID) and a first-use timestamp. Each is stored as
 * one line in its own file under getFilesDir and cached in a static field. id and installTime load
 * lazily through readOrGenerate, which reads the file or, when it is missing or empty, generates a
 * value and writes it. clear resets both caches and deletes both files. Public methods are
 * synchronized on the class.
 */
package com.utils.app;

import android.content.Context;

import com.utils.DGLogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@SuppressWarnings({"unused", "ALL"})
public class DGInstallation {

    private static final String TAG = "[DGInstallation]";
    // Both names resolve against getFilesDir; renaming one makes existing installs lose the stored
    // value.
    private static final String FILE_ID = "INSTALLATION";
    private static final String FILE_TIMESTAMP = "INSTALLATION_TIME";

    // Null means not yet loaded; sInstallTime is a boxed Long so null can mark that state.
    private static String sId;
    private static Long sInstallTime;

    private DGInstallation() {
    }

    /**
     * 生成值的接口
     */
    public interface ValueGenerator {
        String generate();
    }

    /**
     * UUID 生成器
     */
    public static class IdGenerator implements ValueGenerator {
        private IdGenerator() {
        }

        @Override
        public String generate() {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * 时间戳生成器
     */
    public static class TimestampGenerator implements ValueGenerator {
        private TimestampGenerator() {
        }

        @Override
        public String generate() {
            return String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * 清除缓存和本地文件
     */
    public static synchronized void clear(Context context) {
        // Caches are cleared even if a delete fails; a file left behind is then read back,
        // returning the old value.
        sId = null;
        sInstallTime = null;
        if (!deleteFile(context, FILE_ID)) {
            DGLogUtils.w(TAG, "clear: failed to delete " + FILE_ID);
        }
        if (!deleteFile(context, FILE_TIMESTAMP)) {
            DGLogUtils.w(TAG, "clear: failed to delete " + FILE_TIMESTAMP);
        }
    }

    /**
     * 删除文件
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 是否删除成功（文件不存在也算成功）
     */
    private static boolean deleteFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file counts as success.
        return !file.exists() || file.delete();
    }

    /**
     * 获取应用安装唯一标识
     *
     * @param context 上下文
     * @return 应用安装唯一标识，读写失败时返回临时生成的值
     */
    public static synchronized String id(Context context) {
        if (sId == null) {
            // Only the first call touches the file; a value from the error fallback is cached too,
            // so it stays fixed in this process though not on disk.
            sId = readOrGenerate(context, FILE_ID, new IdGenerator());
        }
        return sId;
    }

    /**
     * 获取应用安装时间
     *
     * @param context 上下文
     * @return 安装时间戳
     */
    public static synchronized long installTime(Context context) {
        if (sInstallTime == null) {
            String timestampStr = readOrGenerate(context, FILE_TIMESTAMP, new TimestampGenerator());

            try {
                // Content that is not a plain long, such as text edited into the file, throws
                // here; the time is then reset to now and the file overwritten.
                sInstallTime = Long.parseLong(timestampStr);
            } catch (NumberFormatException e) {
                DGLogUtils.e(TAG, "installTime parse error, reset", e);
                sInstallTime = System.currentTimeMillis();
                //覆盖
                persistValue(context, FILE_TIMESTAMP, String.valueOf(sInstallTime));
            }
        }
        return sInstallTime;
    }

    /**
     * 持久化值到文件
     *
     * @param context  上下文
     * @param fileName 文件名
     * @param value    要写入的值
     */
    private static void persistValue(Context context, String fileName, String value) {
        File file = new File(context.getFilesDir(), fileName);

        // FileOutputStream truncates any existing file, and readFile reads only up to the first
        // line break.
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            writer.write(value);
            writer.flush();
        } catch (IOException e) {
            DGLogUtils.e(TAG, "persistValue failed: " + fileName, e);
        }
    }

    /**
     * 读取文件内容
     *
     * @param file 文件
     * @return 文件第一行内容，如果文件为空则返回 null
     * @throws IOException 读取文件时发生的错误
     */
    private static String readFile(File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            return bufferedReader.readLine();
        }
    }

    /**
     * 读取文件内容，如果文件不存在或内容为空则生成新值
     *
     * @param context   上下文
     * @param fileName  文件名
     * @param generator 值生成器
     * @return 读取到的值或生成的新值
     */
    private static String readOrGenerate(Context context, String fileName, ValueGenerator generator) {
        File inst = new File(context.getFilesDir(), fileName);

        try {
            if (inst.exists()) {
                String content = readFile(inst);
                // Whitespace such as " " counts as content and is returned as is; for the
                // timestamp file that leads to the parse-error path.
                if (content != null && !content.isEmpty()) {
                    return content;
                }
                DGLogUtils.w(TAG, fileName + " exists but content is empty, regenerate");
            }

            // 生成新值并持久化
            String newValue = generator.generate();
            // persistValue logs and swallows write errors, so the new value is returned even if
            // nothing was stored.
            persistValue(context, fileName, newValue);
            return newValue;

        } catch (Exception e) {
            // Reached on read errors; the fallback value is not persisted, so it differs from run
            // to run.
            DGLogUtils.e(TAG, "readOrGenerate error for " + fileName, e);
            // 兜底返回临时值，不持久化
            return generator.generate();
        }
    }
}
