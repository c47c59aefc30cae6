/*
 * Exercises MainActivity by calling the clients it installs on its WebView: load errors and retry,
 * request interception and link routing, popups, the file chooser, remote downloads saved to a
 * picked document, fullscreen and Back, and keyboard insets. Each test gets a freshly launched
 * activity from the screen field and reads the app's clients from the current WebView's shadow.
 * The remote-save tests run a local HTTPS server with a throwaway certificate. They swap the
 * process-wide default socket factory, which stopServer restores after each test.
 */
package com.obmevex.agent;

import static com.obmevex.agent.Workspace.HOME;
import static com.obmevex.agent.Workspace.idleUntil;
import static com.obmevex.agent.Workspace.request;
import static com.obmevex.agent.Workspace.types;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowToast;

/** One short test for each job of MainActivity, through the activity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A field initialiser, so JUnit's new instance per test gives every test its own activity.
     */
    private final Workspace screen = new Workspace();

    /**
     * Read from whichever WebView the stage holds at the moment, because a retry after a renderer
     * loss puts a new one there.
     */
    private WebViewClient client() {
        return screen.shadow().getWebViewClient();
    }

    private WebChromeClient chrome() {
        return screen.shadow().getWebChromeClient();
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, and returns null if the
     * app started none.
     */
    private Intent nextStarted() {
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    // Load failures and retry

    @Test
    public void mainFrameFailuresShowTheirErrorAndSubframeErrorsChangeNothing() {
        // Finishing the page first hides the cover, so the subframe error below can be seen to
        // leave it hidden.
        client().onPageFinished(screen.web(), HOME);
        client().onReceivedError(screen.web(), request(HOME + "a.js", "GET", false, false), null);
        assertEquals(View.GONE, screen.cover.getVisibility());

        // A main-frame error brings the cover back with the connection-error title.
        client().onReceivedError(screen.web(), request(HOME, "GET", true, false), null);
        assertEquals(View.VISIBLE, screen.cover.getVisibility());
        assertEquals("暂时无法连接", screen.title());

        // The HTTP status code is shown in the cover's message. For example, 503 appears in it.
        client().onReceivedHttpError(screen.web(), request(HOME, "GET", true, false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertEquals("服务暂时不可用", screen.title());
        assertTrue(screen.message().contains("503"));

        // A one-element array, so the anonymous handler can record the call.
        boolean[] cancelled = {false};
        client().onReceivedSslError(screen.web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        // The app cancels the SSL error rather than proceeding, and shows the secure-connection
        // error.
        assertTrue(cancelled[0]);
        assertEquals("无法建立安全连接", screen.title());
    }

    @Test
    public void afterTheRendererIsGoneRetryMakesANewWebViewOnTheLastTrustedUrl() {
        String trial = "https://workspace.example/web/trial/";
        client().onPageStarted(screen.web(), trial, null);
        // The foreign URL is not remembered, so the retry below goes to the trial workspace URL
        // and not to the last page started.
        client().onPageStarted(screen.web(), "https://elsewhere.example/", null);
        // Returning true tells the WebView the crash was handled. The app also removes the dead
        // WebView, so the stage is left empty.
        assertTrue(client().onRenderProcessGone(screen.web(), null));
        assertEquals(0, screen.stage.getChildCount());
        assertEquals(View.VISIBLE, screen.retry().getVisibility());

        screen.retry().performClick();
        // The retry built a new WebView, so screen.shadow() now reads the new one's shadow.
        assertEquals(trial, screen.shadow().getLastLoadedUrl());
    }

    // Bundled assets and link routing

    @Test
    public void requestsThatNoBundledAssetServesGoToTheNetwork() {
        WebView web = screen.web();
        // Each case is declined with null: a POST, another host, a path with a dot segment, and
        // the home page itself.
        assertNull(client().shouldInterceptRequest(web, request(HOME + "a.js", "POST", true, false)));
        assertNull(client().shouldInterceptRequest(web, request("https://other.example/a.js", "GET", true, false)));
        assertNull(client().shouldInterceptRequest(web, request("https://workspace.example/x/../a.js", "GET", true, false)));
        assertNull(client().shouldInterceptRequest(web, request(HOME, "GET", true, false)));
    }

    @Test
    public void linksStayInTheAppLeaveItOnATapOrAreBlocked() {
        WebView web = screen.web();
        // A same-host link returns false, so the WebView loads it in place.
        assertFalse(client().shouldOverrideUrlLoading(web, request(HOME + "next", "GET", true, false)));
        // A foreign link without a user gesture is consumed, and no activity starts.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://help.example/", "GET", true, false)));
        assertNull(nextStarted());
        assertTrue(client().shouldOverrideUrlLoading(web, request("http://ads.example/", "GET", false, false)));

        // The same link with a gesture goes to another app as an ACTION_VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://help.example/", "GET", true, true)));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/", view.getDataString());
        // A javascript: URL is never handed out, even with a gesture. The user sees a toast
        // instead.
        assertTrue(client().shouldOverrideUrlLoading(web, request("javascript:alert(1)", "GET", true, true)));
        assertEquals("此链接无法在应用中打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPopupFromATapLoadsItsTrustedUrlInTheMainWebView() {
        WebView web = screen.web();
        // A popup without a user gesture is refused.
        assertFalse(chrome().onCreateWindow(web, false, false, popupMessage(web)));

        Message message = popupMessage(web);
        assertTrue(chrome().onCreateWindow(web, false, true, message));
        // The app put a new WebView into the transport, and that WebView's client receives the
        // popup's first navigation.
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
                request(HOME + "share", "GET", true, true));
        // The popup's workspace URL is loaded in the main WebView instead.
        assertEquals(HOME + "share", screen.shadow().getLastLoadedUrl());
    }

    /**
     * The message needs a target handler, and its obj carries the transport the app fills.
     */
    private static Message popupMessage(WebView web) {
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
    }

    // File upload

    private Uri[] chosen;
    /**
     * Set by the callback even when the answer is null, so a null answer can be told apart from no
     * answer at all.
     */
    private boolean answered;

    /**
     * Asks for multiple files with the given accept types. The other parameters are null because
     * the app is expected not to rely on them.
     */
    private boolean choose(String... accept) {
        return chrome().onShowFileChooser(screen.web(), uris -> { chosen = uris; answered = true; },
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN_MULTIPLE; }
                    public String[] getAcceptTypes() { return accept; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    @Test
    public void theDocumentPickerHandsOnlyContentUrisToThePage() {
        // An extension such as ".pdf" becomes its MIME type, and a comma-separated entry is split,
        // keeping the order.
        assertTrue(choose(".pdf", "image/png,image/jpeg"));
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/png", "image/jpeg"},
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        ClipData clip = ClipData.newRawUri("", a);
        // A file: URI sits between the two content URIs and is dropped from what the page
        // receives.
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/c")));
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{a, b}, chosen);

        choose("image/*");
        pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // A cancelled picker still answers the page, with null.
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(chosen);
    }

    @Test
    public void anUntrustedPageGetsNoFilesAtOnce() {
        // A page from another host gets a null answer at once, and no picker is started.
        screen.web().loadUrl("https://other.example/");
        assertTrue(choose("image/*"));
        assertTrue(answered);
        assertNull(chosen);
        assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());
    }

    @Test
    public void closingTheAppAnswersAPendingFileChooser() {
        choose("image/*");
        // Destroying the activity answers the pending chooser with null, so the page is not left
        // waiting.
        screen.controller.destroy();
        assertTrue(answered);
        assertNull(chosen);
    }

    // Remote save

    private static SSLContext tls;
    /**
     * Holds the Cookie and User-Agent headers of each /file request, so the test can check that
     * the app forwards the WebView's cookies and its own agent.
     */
    private final List<List<String>> requests = new ArrayList<>();
    private HttpsServer server;
    private SSLSocketFactory defaultFactory;

    /** Makes a certificate for localhost once, and a context that serves and trusts it. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = new File(Files.createTempDirectory("tls").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").start();
        // A nonzero exit fails here, before a missing store would be loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    /** Serves body on /file, with /start redirecting there; returns the server's base URL. */
    private String serve(byte[] body, String type) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // The redirect checks that the download follows one hop to /file.
        server.createContext("/start", x -> {
            x.getResponseHeaders().set("Location", "/file");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.createContext("/file", x -> {
            requests.add(Arrays.asList(x.getRequestHeaders().getFirst("Cookie"),
                    x.getRequestHeaders().getFirst("User-Agent")));
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // HttpsURLConnection's default factory is process-wide, so the old one is kept for
        // stopServer to put back.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        return "https://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Tests that never served anything have nothing to stop or restore.
        if (server == null) return;
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    private void download(String url, String disposition, String mime) {
        // Passes an empty user agent and -1 for an unknown content length.
        screen.shadow().getDownloadListener().onDownloadStart(url, "", disposition, mime, -1);
    }

    @Test
    public void aRemoteDownloadArrivesInThePickedDocument() throws Exception {
        byte[] body = "%PDF-1.7 quarterly report".getBytes("UTF-8");
        String base = serve(body, "application/pdf");
        // Sets the cookie for the server's origin. It must arrive on the /file request after the
        // redirect.
        CookieManager.getInstance().setCookie(base + "/", "session=s1");
        RoboWebMessagePort page = screen.connect();
        // The colon in the header's filename is made safe, and becomes "q3_report.pdf" in the
        // picker title.
        download(base + "/start", "attachment; filename=\"q3:report.pdf\"", "application/pdf");
        Intent picker = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("q3_report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));

        ByteArrayOutputStream document = screen.pick(picker);
        // The copy runs off the main thread, so the test idles the looper until the page receives
        // the saved message.
        idleUntil(() -> page.getReceivedMessages().size() == 1);
        assertEquals(Arrays.asList("saved"), types(page));
        assertArrayEquals(body, document.toByteArray());
        assertEquals("作品已保存", ShadowToast.getTextOfLatestToast());
        // Exactly one /file request is made, carrying the session cookie and the app's agent
        // token.
        assertEquals(Arrays.asList(Arrays.asList("session=s1", "ObmevexAndroid/2.0.23")), requests);
    }

    @Test
    public void anImageAnsweredWithAPageEndsInErrorAndASecondSaveIsRefused() throws Exception {
        // The server answers with HTML although the download claims image/png.
        String base = serve("<html></html>".getBytes("UTF-8"), "text/html");
        RoboWebMessagePort page = screen.connect();
        download(base + "/file", null, "image/png");
        Intent picker = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // A second download while the first still waits for its picker is refused at once with an
        // error.
        download(base + "/file", null, "image/png");
        assertEquals(Arrays.asList("error"), types(page));

        // After the pick, the first save also fails because the body is not the image it claimed.
        // The page gets a second error and a toast.
        screen.pick(picker);
        idleUntil(() -> page.getReceivedMessages().size() == 2);
        assertEquals(Arrays.asList("error", "error"), types(page));
        assertEquals("保存未完成，请检查网络和可用空间", ShadowToast.getTextOfLatestToast());
    }

    // Fullscreen and Back

    @Test
    public void backLeavesFullscreenAndCallsTheViewsCallback() {
        boolean[] hidden = {false};
        View video = new View(screen.activity);
        // Showing a custom view hides the stage.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, screen.stage.getVisibility());

        // Back leaves fullscreen: the stage is shown again, the video is detached and its hide
        // callback runs.
        screen.activity.onBackPressed();
        assertEquals(View.VISIBLE, screen.stage.getVisibility());
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }

    /** Presses Back and answers the page's __hzAndroidBack. */
    private void back(String answer) {
        // Back asks the page through a script, and the answer string goes to that script's
        // callback.
        screen.activity.onBackPressed();
        screen.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test
    public void backOnAWorkspacePageAsksOnceMoreBeforeLeaving() {
        // Lets up to three seconds of posted main-looper work run before the first Back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A "true" answer means the page handled Back itself, so there is no toast and the task
        // stays in front.
        back("true");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shadowOf(screen.activity).isTaskMovedToBack());

        // On a workspace page, the first unhandled Back only shows a toast. The second moves the
        // task to the back.
        back("false");
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(screen.activity).isTaskMovedToBack());
        back("false");
        assertTrue(shadowOf(screen.activity).isTaskMovedToBack());
    }

    @Test
    public void backOutsideTheWorkspaceGoesBackInHistory() {
        // A page on the workspace host but outside the workspace path, with history, goes back
        // once and shows no toast.
        screen.web().loadUrl("https://workspace.example/help/");
        screen.shadow().setCanGoBack(true);
        back("false");
        assertEquals(1, screen.shadow().getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
    }

    // Keyboard

    @Test
    public void anOpenKeyboardPadsTheRootAndTellsThePage() {
        // A 700-pixel keyboard inset becomes the root's bottom padding. The page is told through a
        // flag and an event.
        screen.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700))
                .setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(700, screen.root.getPaddingBottom());
        assertEquals("window.__HZ_IME_OPEN=true;window.dispatchEvent(new Event('hz:android-keyboard'));",
                screen.shadow().getLastEvaluatedJavascript());
    }
}
