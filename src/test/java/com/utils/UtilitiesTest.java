/*
 * Checks helpers against the running game activity. DGCamera builds capture intents and resolves
 * photo results. DGSocketUtils runs a TCP server and client on loopback. DGAlert, DGToast and
 * DGLoadingView show what they are given. Socket callbacks append to the static seen list, which
 * waitFor polls while idling the main looper. Most connection callbacks also record whether they
 * ran on the main thread, so the test can require that they were delivered there.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import com.sdk.TestGame;
import com.utils.device.DGCamera;
import com.utils.network.DGSocketUtils;
import com.utils.view.DGAlert;
import com.utils.view.DGLoadingView;
import com.utils.view.DGToast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private TestGame game;

    @After
    public void endGame() {
        if (game != null) game.controller.pause().stop().destroy();
    }

    @Test
    public void cameraAsksForAPhotoIntoTheFileProvider() {
        game = TestGame.start(true);
        Activity activity = game.activity();
        File dir = new File(activity.getFilesDir(), "photos");
        assertTrue(DGCamera.takePhoto(activity, dir.getPath(), "shot.jpg", 7));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.dggame.fileprovider", out.getAuthority());
        assertFalse(DGCamera.takePhoto(activity, " ", "shot.jpg", 7));
    }

    @Test
    public void cameraResultIsFoundInEachOfItsThreeForms() throws Exception {
        // game stays null, so endGame leaves this activity alone.
        Activity activity = TestGame.start(true).activity();
        game = null;
        String dir = new File(activity.getCacheDir(), "photos").getPath();

        // A content Uri is resolved through the resolver's DATA column, so the query result
        // "/sdcard/DCIM/1.jpg" is returned.
        Uri media = Uri.parse("content://com.example.gallery/images/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
        cursor.setResults(new Object[][]{{"/sdcard/DCIM/1.jpg"}});
        shadowOf(activity.getContentResolver()).setCursor(media, cursor);
        assertEquals("/sdcard/DCIM/1.jpg", DGCamera.getResultPhotoPath(activity, new Intent().setData(media), dir));

        // A file Uri gives back its own path.
        File saved = new File(activity.getFilesDir(), "saved.jpg");
        assertTrue(saved.createNewFile());
        assertEquals(saved.getPath(), DGCamera.getResultPhotoPath(activity, new Intent().setData(Uri.fromFile(saved)), dir));

        // A bitmap in the "data" extra is written as a new .jpg under dir, and that file's path is
        // returned.
        Intent inline = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        String path = DGCamera.getResultPhotoPath(activity, inline, dir);
        assertTrue(path.startsWith(dir) && path.endsWith(".jpg") && new File(path).exists());

        // An intent with neither data nor extra, or no intent at all, gives null.
        assertNull(DGCamera.getResultPhotoPath(activity, new Intent(), dir));
        assertNull(DGCamera.getResultPhotoPath(activity, null, dir));
    }

    /**
     * Static so the anonymous callbacks and waitFor share it. Only the socket test writes to it.
     */
    private static List<String> seen = new ArrayList<>();

    /**
     * Tries up to 300 rounds, each idling the main looper so posted callbacks run, then sleeping
     * 10 ms, about 3 seconds in all. On failure the message lists every recorded event.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(seen), condition.getAsBoolean());
    }

    @Test
    public void tcpClientAndServerTalkOnLoopback() throws Exception {
        // Port 0 asks for a free port, and holding it open makes the first start fail with an
        // error. Once closed, the same port is free and the second start succeeds, reporting that
        // port on the main thread.
        ServerSocket taken = new ServerSocket(0);
        int port = taken.getLocalPort();
        DGSocketUtils.TcpServer server = new DGSocketUtils.TcpServer().port(port).callback(new DGSocketUtils.ServerCallback() {
            public void onStarted(int p) { seen.add("server started " + (p == port) + main()); }
            public void onClientConnected(String client) { seen.add("server: client in" + main()); }
            public void onClientDisconnected(String client) { seen.add("server: client out" + main()); }
            public void onReceive(String client, byte[] data, int length) { seen.add("server got " + new String(data, 0, length)); }
            public void onStopped() { seen.add("server stopped"); }
            public void onError(String error) { seen.add("server error " + error); }
        });
        server.start();
        waitFor(() -> seen.stream().anyMatch(event -> event.startsWith("server error")));
        taken.close();
        server.start();
        waitFor(() -> seen.contains("server started true on main"));

        DGSocketUtils.TcpClient client = new DGSocketUtils.TcpClient().host("127.0.0.1").port(port)
                .callback(new DGSocketUtils.SocketCallback() {
                    public void onConnected() { seen.add("client connected" + main()); }
                    public void onDisconnected() { seen.add("client disconnected" + main()); }
                    public void onReceive(byte[] data, int length) { seen.add("client got " + new String(data, 0, length)); }
                    public void onError(String error) { seen.add("client error " + error); }
                });
        client.connect();
        // Both sides must report the connection, each on the main thread.
        waitFor(() -> seen.contains("client connected on main") && seen.contains("server: client in on main"));
        client.send("ping");
        waitFor(() -> seen.contains("server got ping"));
        server.send("pong");
        waitFor(() -> seen.contains("client got pong"));
        // TCP may merge or split the 100 small sends, so the test compares the whole received
        // stream rather than the events one by one.
        StringBuilder sent = new StringBuilder("pong");
        for (int i = 0; i < 100; i++) {
            server.send(i + ",");
            sent.append(i).append(',');
        }
        waitFor(() -> received().equals(sent.toString()));
        // Stopping the server drops the client too, so the client reports a disconnect and the
        // server reports that it stopped.
        server.stop();
        waitFor(() -> seen.contains("client disconnected on main") && seen.contains("server stopped"));
        server.release();
        client.release();

        // Port 0 is refused by this server, and a client with no host is refused. The two errors
        // arrive in the order the calls were made.
        List<String> errors = new ArrayList<>();
        new DGSocketUtils.TcpServer().port(0).callback(new DGSocketUtils.ServerCallback() {
            public void onStarted(int p) { }
            public void onClientConnected(String c) { }
            public void onClientDisconnected(String c) { }
            public void onReceive(String c, byte[] d, int l) { }
            public void onStopped() { }
            public void onError(String error) { errors.add(error); }
        }).start();
        new DGSocketUtils.TcpClient().port(port).callback(new DGSocketUtils.SocketCallback() {
            public void onConnected() { }
            public void onDisconnected() { }
            public void onReceive(byte[] d, int l) { }
            public void onError(String error) { errors.add(error); }
        }).connect();
        waitFor(() -> errors.size() == 2);
        assertEquals(Arrays.asList("port is invalid: 0", "host is null"), errors);
    }

    /**
     * Joins the payloads of all client receive events in order, for comparison with what was sent.
     * The copy of seen is taken first, so the loop walks a snapshot.
     */
    private static String received() {
        StringBuilder all = new StringBuilder();
        for (String event : new ArrayList<>(seen)) {
            if (event.startsWith("client got ")) all.append(event.substring("client got ".length()));
        }
        return all.toString();
    }

    /**
     * Suffix saying which thread a callback ran on, matched by the waits.
     */
    private static String main() {
        return Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main";
    }

    @Test
    public void dialogsToastsAndLoadingShowWhatTheyAreGiven() {
        game = TestGame.start(true);
        Activity activity = game.activity();
        List<Integer> clicks = new ArrayList<>();
        DGAlert.showConfirm(activity, "Quit?", "Progress is saved.", (d, which) -> clicks.add(which));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Progress is saved.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);

        DGToast.show("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        // show adds exactly one spinner after the looper idles, and hide removes it the same way.
        DGLoadingView loading = new DGLoadingView();
        loading.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loading.isShowing());
        assertEquals(1, TestGame.find(activity.getWindow().getDecorView(), ProgressBar.class).size());
        loading.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestGame.find(activity.getWindow().getDecorView(), ProgressBar.class).size());
    }
}
