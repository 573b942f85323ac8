/*
 * Runs HTTP requests off the calling thread and hands results back through an Android Handler, and
 * offers two connectivity checks. sendWxAPI queues an HttpGetTask that reads a text body and sends
 * it under the "result" key; getImage queues an ImageTask that reads raw bytes and sends them
 * under "imgdata". Both tasks run on one shared cached pool, so requests can run at the same time
 * and replies can arrive in any order; Message.what is how the receiver tells them apart. Errors
 * and rejected response codes are only logged, so in those cases the handler receives no message
 * at all.
 */
package com.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class DGNetwork {

    /**
     * Request kinds. HttpGetTask copies whatever mode it is given into Message.what, so a handler
     * can switch on these values; nothing here checks that mode is one of them.
     */
    public static final int GET_TOKEN = 1;
    public static final int CHECK_TOKEN = 2;
    public static final int REFRESH_TOKEN = 3;
    public static final int GET_INFO = 4;
    public static final int GET_IMG = 5;


    private static final String TAG = "DGNetwork";
    private static final String CHARSET = "UTF-8";
    /**
     * Both limits are in milliseconds and apply to the connect and to each single read, not to the
     * whole request, so a slow body can take longer than 15 s in total.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Cached pool: each queued task takes an idle thread or gets a new one, so any number of
     * requests can run in parallel; shared by all callers of this class.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Close failures are swallowed because this runs in finally blocks, where a throw would
     * replace the exception already being handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 去掉 URL 的查询串，查询串中可能带有 appid / secret / token
     */
    private static String stripQuery(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) : url;
    }

    /**
     * 通过网络获取微信api内容
     */
    public static void sendWxAPI(Handler handler, String api, int mode) {
        // Returns at once; the handler gets a message with what = mode only when the server
        // answers 200.
        executor.execute(new HttpGetTask(handler, api, mode));
    }

    public static void getImage(Handler handler, String url, int msg_what) {
        // msg_what is passed straight through as Message.what of the image reply.
        executor.execute(new ImageTask(handler, url, msg_what));
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, so the whole body is held in memory;
     * the caller still owns and closes the input stream.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } finally {
            closeQuietly(bos);
        }
    }

    /**
     * 判断网络是否已连接（不区分类型）
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        // getActiveNetworkInfo returns null when no network is active, which becomes false here.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 判断是否通过 Wi-Fi 连接
     */
    public static boolean isWifiConnected(Context context) {
        if (context == null) return false;

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo info = cm.getActiveNetworkInfo();
        // The type test comes before isConnected, so a connected mobile network gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }



    /**
     * HTTP GET 任务封装（静态内部类，不持有外部引用！）
     */
    public static class HttpGetTask implements Runnable {
        /**
         * A null handler makes sendMessage throw inside run(), and the catch there only logs it.
         */
        private final Handler handler;
        private final String url;

        private final int mode;

        public HttpGetTask(Handler handler, String url, int mode) {
            this.handler = handler;
            this.url = url;
            this.mode = mode;
        }

        @Override
        public void run() {
            HttpsURLConnection conn = null;
            InputStream in = null;
            BufferedReader reader = null;

            try {
                URL urlObj = new URL(url);
                // The cast expects an https URL; for any other scheme it throws and the catch
                // below logs the error.
                conn = (HttpsURLConnection) urlObj.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.connect();

                int code = conn.getResponseCode();
                // Only 200 counts as success; 201, 204 and the rest are logged as failures.
                if (code == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in, CHARSET));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so each line gets "\n" back; a non-empty result
                    // therefore always ends in a newline, even when the body did not.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    String finish = sb.toString();
                    // 响应体可能含有 token，只记录长度
                    Log.i("DGNetwork", "GET " + stripQuery(url) + " -> " + finish.length() + " chars");

                    // Message.obtain takes a message from the shared pool instead of allocating
                    // one.
                    Message msg = Message.obtain();
                    msg.what = mode;
                    Bundle b = new Bundle();
                    b.putString("result", finish);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    Log.w("DGNetwork", "GET " + stripQuery(url) + " responseCode: " + code);
                }
            } catch (Exception e) {
                Log.e("DGNetwork", "GET " + stripQuery(url) + " error: " + e.getMessage());
            } finally {
                // The reader wraps in, so closing it already closes in; the second close does
                // nothing more.
                closeQuietly(reader);
                closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public static class ImageTask implements Runnable {
        private final Handler handler;
        private final String url;
        private final int msgTag;

        public ImageTask(Handler handler, String url, int msgTag) {
            this.handler = handler;
            this.url = url;
            this.msgTag = msgTag;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream in = null;

            try {
                // A plain HttpURLConnection, so both http and https URLs are accepted here.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

                int code = conn.getResponseCode();
                // Any code below 300 is treated as success; 300 and above are logged and no
                // message is sent.
                if (code < 300) {
                    in = conn.getInputStream();
                    byte[] data = readStream(in);
                    Message msg = Message.obtain();
                    msg.what = msgTag;
                    Bundle b = new Bundle();
                    b.putByteArray("imgdata", data);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    Log.w(TAG, "getImage " + url + " responseCode: " + code);
                }
            } catch (Exception e) {
                Log.e(TAG, "getImage " + url + " error: " + e.getMessage());
            } finally {
                closeQuietly(in);
                if (conn != null) conn.disconnect();
            }
        }
    }
}
