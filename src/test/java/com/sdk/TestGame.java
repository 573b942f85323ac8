package com.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.example.dggame.ExampleRun;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the example game as the splash would, with a bridge that records what the scripts receive. */
public class TestGame implements IDGActivity {

    public final List<String> events = new ArrayList<>();
    public final List<String> adEvents = new ArrayList<>();
    public final ActivityController<AppActivity> controller;

    private TestGame(boolean consent) {
        DGSdk.setPrivacyPolicyAccepted(context(), consent);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        com.DGSDK.getInstance().setScriptBridge(this);
    }

    public static TestGame start(boolean consent) {
        return new TestGame(consent);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public AppActivity activity() {
        return controller.get();
    }

    /** Lets the main looper and the network threads run, and starts what the SDK launched. */
    public void settle() throws InterruptedException {
        ExampleRun.settle(activity());
    }

    /** Every view of this type in the tree under root. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** As after a restart of the process: consent is read again from storage. */
    public static void forgetConsentInMemory() throws Exception {
        setStatic(DGSdk.class, "sPrivacyPolicyInitialized", false);
    }

    /** Sets a static field, as a new process would find it. */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Override
    public void sendToScript(String status, String param) {
        events.add(param.isEmpty() ? status : status + " " + param);
    }

    @Override
    public void sendToAdvScript(String event, String data) {
        adEvents.add(data.isEmpty() ? event : event + " " + data);
    }
}
