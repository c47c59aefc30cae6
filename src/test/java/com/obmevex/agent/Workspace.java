package com.obmevex.agent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started from the launch intent, as the launcher starts it, and the views it builds. */
final class Workspace {
    /**
     * The URL a fresh launch loads, which the tests compare the shadow's last loaded URL against.
     */
    static final String HOME = "https://workspace.example/web/formal/";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewGroup root;
    final ViewGroup stage;
    final ViewGroup cover;

    /**
     * Takes the intent from the package manager, so the activity starts as the launcher starts it.
     * setup() then runs it through create, start and resume.
     */
    Workspace() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obmevex.agent");
        assertTrue(launch != null);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The content view's first child is the root. Its child 0 is the stage holding the WebView
        // and child 1 is the cover, so these indexes follow the app's view order.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        stage = (ViewGroup) root.getChildAt(0);
        cover = (ViewGroup) root.getChildAt(1);
    }

    /** The WebView, the stage's one child, or null once it is gone. */
    WebView web() {
        return (WebView) stage.getChildAt(0);
    }

    ShadowWebView shadow() {
        return shadowOf(web());
    }

    String title() {
        // Cover children by index: 1 is the title, 2 the message, 3 the spinner and 4 the retry
        // button.
        return ((TextView) cover.getChildAt(1)).getText().toString();
    }

    String message() {
        return ((TextView) cover.getChildAt(2)).getText().toString();
    }

    View spinner() {
        return cover.getChildAt(3);
    }

    View retry() {
        return cover.getChildAt(4);
    }

    /**
     * Finishes loading the workspace, runs the bridge script's callback and returns the page's end
     * of the port the app then creates.
     */
    RoboWebMessagePort connect() throws Exception {
        // Finishing HOME makes the app evaluate its bridge script.
        shadow().getWebViewClient().onPageFinished(web(), HOME);
        RecordingWebView scripts = Shadow.extract(web());
        // Read from the source assets, relative to the working directory, and matched by exact
        // text to pick that script's callback out of all those recorded. The callback is then
        // completed with "null".
        String bridge = new String(Files.readAllBytes(Paths.get("src/main/assets/android-client.js")), "UTF-8");
        scripts.callbacks.get(scripts.scripts.indexOf(bridge)).onReceiveValue("null");
        List<RoboWebMessagePort[]> ports = shadow().getCreatedPorts();
        // The app creates the port pair after the script's callback. Index 1 of the last pair is
        // the end handed to the page.
        return ports.get(ports.size() - 1)[1];
    }

    /** Answers the save picker with a content URI whose document the returned stream holds. */
    ByteArrayOutputStream pick(Intent picker) {
        Uri uri = Uri.parse("content://documents/picked");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Writes the app makes through the content resolver to this URI land in the returned
        // stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, document);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return document;
    }

    static void send(RoboWebMessagePort page, String... pairs) throws Exception {
        JSONObject m = new JSONObject();
        // Arguments alternate key and value. For example, ("type", "finish", "id", "s1") becomes
        // {"type":"finish","id":"s1"}, and an odd count throws.
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        page.postMessage(new WebMessage(m.toString()));
    }

    /** The types of the messages the page received, in order. */
    static List<String> types(RoboWebMessagePort page) throws Exception {
        List<String> types = new ArrayList<>();
        for (String m : page.getReceivedMessages()) types.add(new JSONObject(m).getString("type"));
        return types;
    }

    /** Runs the main looper until the I/O thread's work has come back and done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Fails after 10 seconds. The 5 ms sleeps give the I/O thread time to post back, and each
        // idle runs whatever it posted.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a request whose redirect flag is always false and whose headers are always empty.
     */
    static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
