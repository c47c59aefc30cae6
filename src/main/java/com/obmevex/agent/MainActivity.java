/*
 * Runs a full-screen WebView over a web workspace and connects it to native file picking and
 * saving. GET requests to the workspace host are answered from bundled assets under "site", and
 * other requests fall through to the network. After each page finishes, connectPort injects a
 * bridge script and hands one end of a message channel to the page. File saves go through a single
 * saveJob: beginSave opens the create-document picker, onActivityResult opens the output stream on
 * the io thread, then either downloads over HTTPS or lets the page stream base64 chunks that are
 * written in order and acknowledged. Results from the io thread come back through posts to main,
 * and those posts act only while saveJob still equals their job.
 */
package com.obmevex.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * WebView shell that hosts the cloud web workspace and saves files
 * through the system document picker.
 */
public final class MainActivity extends Activity {
    /**
     * Base address used by trusted() for the host comparison, by onCreate for the start URL, by
     * beginSave for the blob prefix check and as the target origin when the port is transferred.
     */
    private static final String ORIGIN = "https://workspace.example";
    private static final String VERSION = "2.0.23";
    /**
     * 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes. The L suffix keeps the arithmetic in long; in
     * int it would overflow to Integer.MIN_VALUE. The cap applies to a declared Content-Length and
     * to the running byte count of both downloads and streamed chunks.
     */
    private static final long MAX_BYTES = 2L * 1024 * 1024 * 1024;
    /**
     * Request codes that let onActivityResult tell the open-document result apart from the
     * create-document result.
     */
    private static final int PICK_FILE = 101;
    private static final int SAVE_FILE = 102;

    /**
     * Main-looper handler that runs the load timeout and carries every io-thread result back to
     * the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so chunk writes, finishSave and fail run in the order they were queued.
     * Together with the sequence check, this keeps the written bytes in page order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private FrameLayout root;
    private FrameLayout stage;
    private WebView web;
    /**
     * Native end of the current page's message channel. Non-null means the bridge is live, and
     * connectPort then does nothing.
     */
    private WebMessagePort port;
    private ProgressBar progress;
    private LinearLayout cover;
    private TextView coverTitle;
    private TextView coverMessage;
    private ProgressBar coverSpinner;
    private Button retry;
    /**
     * Pending file-chooser callback. It receives exactly one value: the picked URIs, or null when
     * replaced, cancelled, failed or destroyed.
     */
    private ValueCallback<Uri[]> fileCallback;
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * The only active save. While it is non-null, beginSave rejects new requests, including while
     * the save picker is still open.
     */
    private SaveJob saveJob;
    private AlertDialog saveDialog;
    /**
     * elapsedRealtime of the back press that last showed the exit hint, used by exitApp for its
     * 2-second window.
     */
    private long lastBack;
    /**
     * Set by a main-frame load, HTTP or TLS failure. It stops onPageCommitVisible and
     * onPageFinished from hiding the error cover, and makes back go straight to exitApp.
     */
    private boolean pageFailed;
    /**
     * Limits clearHistory to once per navigation start; onPageStarted resets it.
     */
    private boolean historyReset;
    private boolean keyboardOpen;
    private boolean destroyed;
    /**
     * URL that retry reloads. It starts from the stored workspace and is replaced on each page
     * start that passes trusted().
     */
    private String lastUrl = ORIGIN + "/web/formal/";
    /**
     * Text of the android-client.js asset, or an empty string if reading failed. It is evaluated
     * in every finished page before the channel is created.
     */
    private String bridgeScript;

    // A cloud serving failure must never become an endless local spinner.
    private final Runnable loadTimeout = () -> {
        // Acts only if the cover is still up after 30 s. onPageCommitVisible, onPageFinished and
        // showError remove this runnable, while load and onPageStarted re-arm it.
        if (!destroyed && cover.getVisibility() == View.VISIBLE) {
            showError("连接时间较长", "请检查网络后重试，账号和已提交的云端任务不受影响。");
        }
    };

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The same dark color is used for the bars, root, cover and WebView background, so no
        // light flash appears between them.
        getWindow().setStatusBarColor(Color.rgb(11, 13, 22));
        getWindow().setNavigationBarColor(Color.rgb(11, 13, 22));
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(11, 13, 22));
        setContentView(root);
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        configureInsets();
        // Child order sets the drawing order: stage (the WebView) first, the cover above it, then
        // the 2 dp progress bar on top of both.
        createCover();

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(169, 138, 221)));
        root.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(2), Gravity.TOP));

        try (InputStream in = getAssets().open("android-client.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the asset through an 8 KB buffer until read returns -1, then decodes the
            // whole script as UTF-8.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            bridgeScript = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            bridgeScript = "";
        }

        // Must run before load(), which calls web.loadUrl on the field this creates.
        createWebView();
        // On API 33 and above, back gestures reach back() through the dispatcher; older versions
        // reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // Reads the value onPageFinished stores. Only "trial" selects the trial path; any other
        // value, or none, opens the formal path.
        lastUrl = ORIGIN + (getPreferences(MODE_PRIVATE).getString("workspace", "formal").equals("trial")
                ? "/web/trial/" : "/web/formal/");
        load(lastUrl);
    }

    private int dp(int value) {
        // Converts density-independent units to pixels. For example, at density 2.75, dp(24) =
        // round(66.0) = 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    private void configureInsets() {
        // On API 30 and above the window draws edge to edge. Passing 0 with both light-bar flags
        // as the mask clears them, giving light icons on the dark bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().getInsetsController().setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Bottom padding takes the larger of the navigation-bar and keyboard insets, so
                // the page shrinks above an open keyboard. Returning CONSUMED stops child views
                // from applying the insets again.
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                boolean open = insets.isVisible(WindowInsets.Type.ime());
                if (open != keyboardOpen) {
                    keyboardOpen = open;
                    notifyKeyboard();
                }
                return WindowInsets.CONSUMED;
            });
        } else {
            // Older versions have no IME inset, so a gap of more than 150 dp between the root
            // height and the visible frame bottom counts as an open keyboard. Example at density
            // 3: height 2400, bottom 1500, gap 900 > 450, so the keyboard is open.
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int height = root.getRootView().getHeight();
                boolean open = height - r.bottom > dp(150);
                if (open != keyboardOpen) {
                    keyboardOpen = open;
                    notifyKeyboard();
                }
            });
        }
    }

    private void notifyKeyboard() {
        // Pushes the keyboard state into the page as a global flag plus an event. onPageFinished
        // calls this too, so each new page learns the current state.
        if (web != null) web.evaluateJavascript(
                "window.__HZ_IME_OPEN=" + keyboardOpen +
                ";window.dispatchEvent(new Event('hz:android-keyboard'));", null);
    }

    private void createCover() {
        cover = new LinearLayout(this);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setPadding(dp(32), dp(24), dp(32), dp(24));
        cover.setBackgroundColor(Color.rgb(11, 13, 22));

        TextView mark = new TextView(this);
        mark.setText("行");
        mark.setTextSize(28);
        mark.setTextColor(Color.rgb(232, 220, 250));
        mark.setGravity(Gravity.CENTER);
        mark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable markBg = new GradientDrawable();
        markBg.setColor(Color.rgb(39, 30, 55));
        markBg.setCornerRadius(dp(18));
        markBg.setStroke(dp(1), Color.rgb(76, 59, 99));
        mark.setBackground(markBg);
        cover.addView(mark, new LinearLayout.LayoutParams(dp(64), dp(64)));

        coverTitle = new TextView(this);
        coverTitle.setTextSize(21);
        coverTitle.setTextColor(Color.rgb(237, 234, 246));
        coverTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        coverTitle.setGravity(Gravity.CENTER);
        coverTitle.setPadding(0, dp(24), 0, dp(12));
        cover.addView(coverTitle);

        coverMessage = new TextView(this);
        coverMessage.setTextSize(13);
        coverMessage.setTextColor(Color.rgb(167, 163, 186));
        coverMessage.setGravity(Gravity.CENTER);
        coverMessage.setLineSpacing(dp(4), 1);
        cover.addView(coverMessage);

        coverSpinner = new ProgressBar(this);
        coverSpinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(169, 138, 221)));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(24), dp(24));
        sp.topMargin = dp(24);
        cover.addView(coverSpinner, sp);

        retry = new Button(this);
        retry.setText("重新连接");
        retry.setTextColor(Color.WHITE);
        retry.setAllCaps(false);
        GradientDrawable rb = new GradientDrawable();
        rb.setColor(Color.rgb(116, 83, 185));
        rb.setCornerRadius(dp(12));
        retry.setBackground(rb);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(168), dp(48));
        rp.topMargin = dp(24);
        cover.addView(retry, rp);
        retry.setOnClickListener(v -> {
            // A renderer crash sets web to null, so the retry button rebuilds the WebView before
            // reloading lastUrl.
            if (web == null) createWebView();
            load(lastUrl);
        });
        root.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void load(String url) {
        // Clears the failure flag so the next successful commit can hide the cover, then shows the
        // loading state with the spinner instead of the retry button.
        pageFailed = false;
        coverTitle.setText("行长智能体");
        coverMessage.setText("正在连接你的创作空间");
        retry.setVisibility(View.GONE);
        coverSpinner.setVisibility(View.VISIBLE);
        cover.setVisibility(View.VISIBLE);
        web.loadUrl(url);
        // Removing before posting keeps only one timeout pending, even after repeated loads.
        main.removeCallbacks(loadTimeout);
        main.postDelayed(loadTimeout, 30000);
    }

    private void showError(String title, String message) {
        // Cancels the timeout so it cannot later replace this message with its own.
        main.removeCallbacks(loadTimeout);
        coverTitle.setText(title);
        coverMessage.setText(message);
        coverSpinner.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        cover.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Returns true only for an https URL whose host equals ORIGIN's host, whose port is absent
     * (-1) or 443, and which has no user info. For example, an http URL or the same host on port
     * 8443 returns false; null or parse failures also return false.
     */
    private boolean trusted(String value) {
        if (value == null) return false;
        try {
            Uri u = Uri.parse(value);
            Uri origin = Uri.parse(ORIGIN);
            return "https".equals(u.getScheme()) && origin.getHost().equals(u.getHost())
                    && (u.getPort() == -1 || u.getPort() == 443) && u.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(11, 13, 22));
        stage.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(false);
        // File URLs are off while content URLs stay allowed, and mixed content is never loaded.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // With multiple windows supported but automatic opening disabled, window.open goes through
        // onCreateWindow, which accepts only gesture-driven requests.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUserAgentString(s.getUserAgentString() + " ObmevexAndroid/" + VERSION);
        s.setTextZoom(100);
        s.setBuiltInZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Remote DevTools debugging is enabled only when the app carries FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only GETs that pass trusted() are served from assets; returning null lets
                // WebView fetch from the network. Paths containing a backslash, a NUL, or a "." or
                // ".." segment also fall through. Example: "/web/formal/" is served from
                // "site/web/formal/index.html".
                if (!"GET".equals(request.getMethod()) || !trusted(request.getUrl().toString())) return null;
                String path = request.getUrl().getPath();
                if (path == null || path.contains("\\") || path.contains("\0")) return null;
                for (String part : path.split("/")) {
                    if (part.equals("..") || part.equals(".")) return null;
                }
                if (path.endsWith("/")) path += "index.html";
                try {
                    InputStream in = getAssets().open("site" + path);
                    // Takes the text after the last dot. A path with no dot yields the whole path,
                    // finds no MIME type, and is served as application/octet-stream.
                    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    // These four extensions get fixed types whatever MimeTypeMap returned.
                    if (ext.equals("js")) type = "application/javascript";
                    else if (ext.equals("json")) type = "application/json";
                    else if (ext.equals("woff2")) type = "font/woff2";
                    else if (ext.equals("wasm")) type = "application/wasm";
                    if (type == null) type = "application/octet-stream";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-cache");
                    headers.put("X-Content-Type-Options", "nosniff");
                    headers.put("X-Obmevex-UI", VERSION);
                    // WebView reads and closes the asset stream. A missing asset throws
                    // IOException below, and the request goes to the network.
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Subframe navigations are cancelled unless their scheme is https or about;
                // returning true cancels the load.
                if (!request.isForMainFrame()) return !"https".equals(request.getUrl().getScheme())
                        && !"about".equals(request.getUrl().getScheme());
                // A main-frame URL that passes trusted() loads in place. Any other URL is
                // cancelled, and handed to external() only when a user gesture triggered it.
                if (trusted(url)) return false;
                if (request.hasGesture()) external(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each navigation drops the previous page's message port.
                closePort();
                // lastUrl changes only for URLs that pass trusted(), so retry never reloads a
                // foreign page. The 30 s timeout is re-armed for this navigation.
                pageFailed = false;
                historyReset = false;
                progress.setVisibility(View.VISIBLE);
                if (trusted(url)) lastUrl = url;
                main.removeCallbacks(loadTimeout);
                main.postDelayed(loadTimeout, 30000);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Hide the cover as soon as the first frame is visible.
                if (pageFailed) return;
                cover.setVisibility(View.GONE);
                main.removeCallbacks(loadTimeout);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips foreign pages, failed loads and work after destroy, so the port and stored
                // workspace only follow matching pages.
                if (destroyed || pageFailed || !trusted(url)) return;
                main.removeCallbacks(loadTimeout);
                cover.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                String path = Uri.parse(url).getPath();
                // Remembers the workspace for the next launch: a "/web/trial" prefix stores trial,
                // and any other "/web/" path stores formal.
                if (path != null && path.startsWith("/web/")) {
                    getPreferences(MODE_PRIVATE).edit()
                            .putString("workspace", path.startsWith("/web/trial") ? "trial" : "formal").apply();
                }
                // On reaching an auth.html page or a workspace root, back history is cleared once
                // for this navigation, so back cannot return to earlier pages.
                if (!historyReset && path != null && (path.endsWith("auth.html")
                        || path.equals("/web/formal/") || path.equals("/web/trial/"))) {
                    view.clearHistory();
                    historyReset = true;
                }
                // Called after every finish; connectPort returns at once if the port survived,
                // because only onPageStarted and closePort null it.
                connectPort(url);
                notifyKeyboard();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Failed subresources are ignored; only the main document switches to the error
                // cover.
                if (!request.isForMainFrame()) return;
                pageFailed = true;
                showError("暂时无法连接", "请检查网络后重试。已提交的云端任务会继续处理。");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // Only a main-frame status of 400 or above counts as a failure; redirects and 2xx
                // responses pass.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    pageFailed = true;
                    showError("服务暂时不可用", "连接服务返回 "
                            + errorResponse.getStatusCode() + "，请稍后重试。");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the certificate error and stops the load.
                handler.cancel();
                pageFailed = true;
                showError("无法建立安全连接", "请检查手机日期、时间与网络，然后重试。");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The crashed WebView cannot be reused. Closing the port also cancels any local
                // save; the view is then removed, destroyed and nulled, and retry rebuilds it.
                // Returning true keeps the app process alive.
                closePort();
                stage.removeView(view);
                view.destroy();
                web = null;
                showError("工作台需要重新连接", "可重新打开工作台。未保存的本页输入可能需要重新填写。");
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // Hides the bar at 100%; onPageStarted shows it again for the next navigation.
                if (value == 100) progress.setVisibility(View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Pages that fail trusted() get null right away. Returning true means the callback
                // has been answered here.
                if (!trusted(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // An older pending chooser is answered with null so it is never left waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Map HTML accept= tokens (MIME types or .extensions) to MIME
                // types for the document picker.
                ArrayList<String> mimes = new ArrayList<>();
                for (String accepted : params.getAcceptTypes()) {
                    for (String token : accepted.split(",")) {
                        token = token.trim();
                        if (token.contains("/")) {
                            mimes.add(token);
                        } else if (token.startsWith(".")) {
                            String mime = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(token.substring(1)
                                            .toLowerCase(Locale.ROOT));
                            if (mime != null) mimes.add(mime);
                        }
                    }
                }
                if (mimes.size() == 1) pick.setType(mimes.get(0));
                else if (!mimes.isEmpty()) pick.putExtra(Intent.EXTRA_MIME_TYPES,
                        mimes.toArray(new String[0]));
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(pick, PICK_FILE);
                } catch (Exception e) {
                    // With no picker app, the page gets null so its chooser does not hang.
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    toast("未找到文件选择器");
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture,
                                          Message resultMsg) {
                // Windows not started by a user gesture are declined.
                if (!gesture) return false;
                // The popup is never attached to the screen. It catches the first URL of the new
                // window, sends it to the main WebView or external(), and is destroyed on a later
                // loop turn rather than inside its own callback.
                WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    private void route(String url) {
                        if (trusted(url)) web.loadUrl(url);
                        else external(url);
                        main.post(popup::destroy);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        route(r.getUrl().toString());
                        return true;
                    }
                    @Override
                    public void onPageStarted(WebView v, String url, Bitmap icon) {
                        // Stops the popup from loading the page itself before routing the URL.
                        v.stopLoading();
                        route(url);
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onShowCustomView(View v, CustomViewCallback callback) {
                // Only one custom view at a time; a second is dismissed at once.
                if (fullScreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreen = v;
                fullScreenCallback = callback;
                // Hides the page while the full-screen view covers root; hideFullScreen reverses
                // both steps.
                stage.setVisibility(View.GONE);
                root.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }

            @Override public void onHideCustomView() {
                hideFullScreen();
            }
        });

        // Blob and data URLs are streamed from the page; other URLs are
        // downloaded natively into a document picked by the user.
        web.setDownloadListener((url, ua, disposition, mime, contentLength) -> {
            // Downloads start only while the page passes trusted(). Blob and data URLs go back to
            // the page script because native code cannot fetch them.
            if (!trusted(web.getUrl())) return;
            String name = URLUtil.guessFileName(url, disposition, mime);
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                // Let the page send the content back in chunks over the
                // message port.
                web.evaluateJavascript("window.__hzAndroidSave&&window.__hzAndroidSave("
                        + JSONObject.quote(url) + "," + JSONObject.quote(name) + ","
                        + JSONObject.quote(mime) + ");", null);
                return;
            }
            // Other URLs get a fresh random id and are fetched natively by download() once a
            // destination is picked.
            beginSave(UUID.randomUUID().toString(), url, name, mime);
        });
    }

    /**
     * Injects bridgeScript, then builds the channel in the evaluation callback. The native side
     * keeps ports[0], and ports[1] is posted to the page restricted to ORIGIN.
     */
    private void connectPort(String expectedUrl) {
        if (port != null) return;
        web.evaluateJavascript(bridgeScript, value -> {
            // The page may have navigated while the script ran, so the channel is created only if
            // the current URL still equals the one that finished.
            if (destroyed || web == null || !trusted(web.getUrl())
                    || !expectedUrl.equals(web.getUrl())) return;
            WebMessagePort[] ports = web.createWebMessageChannel();
            port = ports[0];
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort p, WebMessage message) {
                    // Messages are dropped after destroy, after the WebView is gone, when the page
                    // fails trusted(), when the data is null, or when it is over 50,000
                    // characters.
                    if (destroyed || web == null || !trusted(web.getUrl())
                            || message.getData() == null || message.getData().length() > 50_000) return;
                    try {
                        JSONObject m = new JSONObject(message.getData());
                        String type = m.optString("type");
                        String id = m.optString("id");
                        // Routes save, chunk, finish and abort; other types are ignored. Missing
                        // fields become "" or 0 through optString and optInt. A JSON parse failure
                        // shows a toast.
                        if (type.equals("save")) beginSave(id, m.optString("url"),
                                m.optString("name"), m.optString("mime"));
                        else if (type.equals("chunk")) writeChunk(id, m.optInt("seq"),
                                m.optString("data"));
                        else if (type.equals("finish")) finishSave(id);
                        else if (type.equals("abort")) cancelSave(id);
                    } catch (Exception e) {
                        toast("文件操作未完成，请重试");
                    }
                }
            });
            web.postWebMessage(new WebMessage("obmevex:native-port", new WebMessagePort[]{ports[1]}),
                    Uri.parse(ORIGIN));
        });
    }

    private void closePort() {
        // Each page gets its own channel, so the old port is closed and cleared before the next
        // connectPort.
        if (port != null) {
            port.close();
            port = null;
        }
        // A local save is fed through the port, so it cannot outlive it.
        if (saveJob != null && saveJob.local) cancelSave(saveJob.id);
    }

    /**
     * Sends {type, id, seq, message} as JSON to the page. Nothing is sent after destroy or while
     * no port exists.
     */
    private void post(String type, String id, int seq, String message) {
        if (destroyed) return;
        try {
            JSONObject m = new JSONObject();
            m.put("type", type);
            m.put("id", id);
            m.put("seq", seq);
            m.put("message", message);
            if (port != null) port.postMessage(new WebMessage(m.toString()));
        } catch (Exception ignored) {
        }
    }

    private void external(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only https, mailto and tel leave the app; the BROWSABLE category limits the handlers to
        // ones that accept browser links.
        if (!"https".equals(scheme) && !"mailto".equals(scheme)
                && !"tel".equals(scheme)) {
            toast("此链接无法在应用中打开");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            toast("未找到可以打开链接的应用");
        }
    }

    private String safeName(String raw) {
        // Replaces \ / : * ? " < > | and control characters with "_", then trims. Example:
        // "a/b:c.png" becomes "a_b_c.png". Empty, ".", ".." fall back to a default name, and
        // anything over 160 characters is cut.
        String name = raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "行长智能体-作品";
        if (name.length() > 160) name = name.substring(0, 160);
        return name;
    }

    private void beginSave(String id, String url, String name, String mime) {
        // Only one save runs at a time; a second request gets an error message sent to its own id.
        if (saveJob != null) {
            post("error", id, 0, "已有文件正在保存，请稍候");
            return;
        }
        // A save is local only for a blob URL created under ORIGIN or a data URL; those bytes come
        // from the page. Anything else must be https without user info.
        boolean local = url.startsWith("blob:" + ORIGIN + "/") || url.startsWith("data:");
        if (!local && (!url.startsWith("https://") || Uri.parse(url).getUserInfo() != null)) {
            post("error", id, 0, "仅支持安全下载链接");
            return;
        }
        // Ids are capped at 100 characters and remote URLs at 8192; local data URLs are exempt
        // from the URL limit.
        if (id.length() > 100 || (url.length() > 8192 && !local)) {
            post("error", id, 0, "下载链接无效");
            return;
        }
        SaveJob job = new SaveJob();
        job.id = id;
        job.url = url;
        job.local = local;
        job.name = safeName(name);
        // The MIME type must be a bare type/subtype of word characters, dots, plus or minus signs.
        // Example: "image/png" is kept, while "text/html; charset=utf-8" becomes
        // application/octet-stream.
        job.mime = mime == null || !mime.matches("[\\w.+-]+/[\\w.+-]+")
                ? "application/octet-stream" : mime;
        // The job is stored before the picker opens, so other requests are refused while the user
        // chooses a location.
        saveJob = job;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(job.mime)
                .putExtra(Intent.EXTRA_TITLE, job.name);
        try {
            startActivityForResult(create, SAVE_FILE);
        } catch (Exception e) {
            // Without a save picker the job is dropped and the page is told why.
            saveJob = null;
            post("error", id, 0, "未找到文件保存服务");
            toast("未找到文件保存服务");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE && fileCallback != null) {
            ArrayList<Uri> result = new ArrayList<>();
            if (resultCode == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    // Multi-select results are capped at 32 items, and only content: URIs are
                    // passed to the page.
                    for (int i = 0; i < Math.min(clip.getItemCount(), 32); i++) {
                        Uri u = clip.getItemAt(i).getUri();
                        if (u != null && "content".equals(u.getScheme())) result.add(u);
                    }
                } else if (data.getData() != null && "content".equals(data.getData().getScheme())) {
                    result.add(data.getData());
                }
            }
            // An empty result goes back as null, which the page treats as a cancelled choice.
            fileCallback.onReceiveValue(result.isEmpty() ? null : result.toArray(new Uri[0]));
            fileCallback = null;
        }

        if (requestCode == SAVE_FILE && saveJob != null) {
            SaveJob job = saveJob;
            // A cancelled picker or a non-content destination ends the job with a "cancel"
            // message; nothing was created, so nothing is deleted.
            if (resultCode != RESULT_OK || data == null || data.getData() == null
                    || !"content".equals(data.getData().getScheme())) {
                saveJob = null;
                post("cancel", job.id, 0, "");
                return;
            }
            job.destination = data.getData();
            ProgressBar bar = new ProgressBar(this);
            bar.setPadding(dp(24), dp(16), dp(24), dp(16));
            saveDialog = new AlertDialog.Builder(this).setTitle("正在保存作品")
                    .setMessage("请保持应用打开，保存完成后可在所选位置查看。")
                    .setView(bar).setNegativeButton("取消", (d, w) -> cancelSave(job.id))
                    .create();
            // Both the dialog's cancel button and a back-press dismissal call cancelSave; touching
            // outside the dialog does nothing.
            saveDialog.setOnCancelListener(d -> cancelSave(job.id));
            saveDialog.setCanceledOnTouchOutside(false);
            saveDialog.show();
            // Opening the output stream in "w" mode happens on the io thread. A local save then
            // tells the page to start streaming chunks from seq 0, and a remote save downloads
            // directly.
            io.execute(() -> {
                try {
                    job.out = getContentResolver().openOutputStream(job.destination, "w");
                    if (job.out == null) throw new Exception("Cannot open destination");
                    if (job.local) {
                        main.post(() -> {
                            // The check skips the message if the job was cancelled while the
                            // stream opened.
                            if (saveJob == job) post("stream", job.id, 0, "");
                        });
                    } else {
                        download(job);
                    }
                } catch (Exception e) {
                    fail(job);
                }
            });
        }
    }

    private void download(SaveJob job) {
        HttpURLConnection conn = null;
        try {
            String next = job.url;
            // Redirects are followed by hand so every hop must be https and gets the WebView
            // cookies for its own URL. redirects runs 0..5, allowing six requests; a further
            // redirect ends with "Too many redirects".
            for (int redirects = 0; redirects <= 5; redirects++) {
                if (!next.startsWith("https://")) throw new Exception("HTTPS required");
                conn = (HttpURLConnection) new URL(next).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                String cookies = CookieManager.getInstance().getCookie(next);
                if (cookies != null) conn.setRequestProperty("Cookie", cookies);
                conn.setRequestProperty("User-Agent", "ObmevexAndroid/" + VERSION);
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = conn.getHeaderField("Location");
                    if (location == null) throw new Exception("Missing redirect");
                    // A relative Location is resolved against the URL that returned it.
                    next = new URL(new URL(next), location).toString();
                    conn.disconnect();
                    continue;
                }
                // A declared length over the cap fails early. An unknown length (-1) passes and is
                // enforced by the running count below.
                if (code < 200 || code >= 300 || conn.getContentLengthLong() > MAX_BYTES) {
                    throw new Exception("Download unavailable");
                }
                String contentType = conn.getContentType();
                String expected = job.mime.split("/")[0];
                // For image, video or audio saves, the response type must share the same major
                // type or be application/octet-stream. A missing Content-Type is accepted.
                if ((expected.equals("image") || expected.equals("video")
                        || expected.equals("audio")) && contentType != null
                        && !contentType.toLowerCase(Locale.ROOT).startsWith(expected + "/")
                        && !contentType.toLowerCase(Locale.ROOT).startsWith(
                        "application/octet-stream")) {
                    // Reject a non-media response (such as an HTML page) for a media save.
                    throw new Exception("The server returned a page instead of media");
                }
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // The cancelled flag is volatile, so cancelSave on the main thread stops
                        // this loop at the next 64 KB read.
                        if (job.cancelled) throw new Exception("Cancelled");
                        job.bytes += read;
                        if (job.bytes > MAX_BYTES) throw new Exception("Too large");
                        job.out.write(buffer, 0, read);
                    }
                }
                complete(job);
                return;
            }
            throw new Exception("Too many redirects");
        } catch (Exception e) {
            // Any failure, including cancellation and the size cap, goes through fail, which
            // deletes the partly written document.
            fail(job);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }


    private void writeChunk(String id, int seq, String data) {
        // Chunks count only for the current local job whose destination has been chosen; others
        // are ignored without reply.
        if (saveJob == null || !saveJob.local || !saveJob.id.equals(id)
                || saveJob.destination == null) return;
        SaveJob job = saveJob;
        io.execute(() -> {
            try {
                // seq must equal job.sequence, which starts at 0 and rises by one per written
                // chunk, so a missing or repeated chunk fails the whole save. A 44,000-character
                // base64 limit means at most 33,000 decoded bytes per chunk.
                if (job.cancelled || job.out == null || seq != job.sequence
                        || data.length() > 44_000) throw new Exception("Invalid chunk");
                byte[] bytes = android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
                job.bytes += bytes.length;
                if (job.bytes > MAX_BYTES) throw new Exception("Too large");
                job.out.write(bytes);
                job.sequence++;
                // Acknowledge the chunk so the page can send the next one.
                main.post(() -> { if (saveJob == job) post("ack", id, seq, ""); });
            } catch (Exception e) {
                fail(job);
            }
        });
    }

    private void finishSave(String id) {
        SaveJob job = saveJob;
        if (job == null || !job.local || !job.id.equals(id)) return;
        // Queued on the single io thread behind any chunk writes already pending, so all of them
        // land before the stream is closed.
        io.execute(() -> complete(job));
    }

    private void complete(SaveJob job) {
        try {
            // Runs on the io thread. A cancelled job or a closed stream goes to fail instead of
            // reporting success.
            if (job.cancelled || job.out == null) throw new Exception("Cancelled");
            job.out.flush();
            job.out.close();
            job.out = null;
            main.post(() -> {
                // Main-thread state is cleared only if this job is still current, so a late
                // completion cannot end a newer save.
                if (saveJob == job) {
                    saveJob = null;
                    closeSaveDialog();
                    post("saved", job.id, 0, "");
                    toast("作品已保存");
                }
            });
        } catch (Exception e) {
            fail(job);
        }
    }

    private void fail(SaveJob job) {
        // Records whether the job was already cancelled before marking it, so a user cancel is
        // reported as "cancel" and anything else as "error". The partial document is deleted
        // whenever a destination was chosen.
        boolean cancelled = job.cancelled;
        job.cancelled = true;
        try {
            if (job.out != null) job.out.close();
        } catch (Exception ignored) {
        }
        job.out = null;
        if (job.destination != null) {
            try {
                DocumentsContract.deleteDocument(getContentResolver(), job.destination);
            } catch (Exception ignored) {
            }
        }
        main.post(() -> {
            if (saveJob == job) {
                saveJob = null;
                closeSaveDialog();
                post(cancelled ? "cancel" : "error", job.id, 0,
                        "保存未完成，请检查网络、空间或文件是否可用后重试");
                // The toast is shown only for real errors; a cancelled save stays silent apart
                // from the page message.
                if (!cancelled) toast("保存未完成，请检查网络和可用空间");
            }
        });
    }

    private void closeSaveDialog() {
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    private void cancelSave(String id) {
        // Marks the job at once so a running download loop stops. fail is queued on io, so it runs
        // after the current io task finishes.
        if (saveJob != null && saveJob.id.equals(id)) {
            SaveJob job = saveJob;
            job.cancelled = true;
            io.execute(() -> fail(job));
        }
    }

    private void toast(String message) {
        // Skipped after destroy so late io results do not show toasts.
        if (!destroyed) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void hideFullScreen() {
        if (fullScreen == null) return;
        root.removeView(fullScreen);
        fullScreen = null;
        stage.setVisibility(View.VISIBLE);
        // The WebView callback runs after the view is removed and the page is shown again.
        if (fullScreenCallback != null) fullScreenCallback.onCustomViewHidden();
        fullScreenCallback = null;
    }

    /**
     * Back is handled in order: close full screen, then hide the keyboard and blur the focused
     * element, then exit if there is no usable page. Otherwise the page's __hzAndroidBack decides;
     * a "true" result means the page handled it.
     */
    private void back() {
        if (fullScreen != null) {
            hideFullScreen();
            return;
        }
        if (keyboardOpen) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            if (web != null) web.evaluateJavascript("document.activeElement&&document.activeElement.blur()", null);
            return;
        }
        if (web == null || pageFailed) {
            exitApp();
            return;
        }
        web.evaluateJavascript("(function(){return !!(window.__hzAndroidBack&&window.__hzAndroidBack());})()",
                value -> {
                    if ("true".equals(value)) return;
                    String current = web.getUrl() == null ? lastUrl : web.getUrl();
                    String path = Uri.parse(current).getPath();
                    // Inside "/web/" paths, back never walks WebView history and goes to exitApp;
                    // elsewhere it goes back while history remains.
                    if (path != null && !path.startsWith("/web/") && web.canGoBack()) web.goBack();
                    else exitApp();
                });
    }

    private void exitApp() {
        long now = SystemClock.elapsedRealtime();
        // A second press within 2000 ms sends the task to the background instead of finishing the
        // activity. Example: a press at 10,000 ms shows the hint; one at 11,500 ms is 1,500 ms
        // later and moves the task back.
        if (now - lastBack < 2000) moveTaskToBack(true);
        else {
            lastBack = now;
            toast("再按一次返回桌面");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web != null) web.onPause();
        // Writes session cookies to storage so they survive the app being killed while paused.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks already in flight return early. removeCallbacksAndMessages then
        // drops every pending post, including save completions.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        closeSaveDialog();
        // closePort cancels a local save; the next line cancels a remote one still tracked.
        closePort();
        if (saveJob != null) cancelSave(saveJob.id);
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = null;
        if (web != null) {
            stage.removeView(web);
            web.destroy();
            web = null;
        }
        // shutdown still runs queued tasks such as fail, so a partial document can be deleted
        // after destroy.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * State for one save, shared between the main and io threads; only cancelled is volatile.
     * sequence is the next chunk number expected, and bytes is the running total checked against
     * MAX_BYTES.
     */
    private static final class SaveJob {
        String id;
        String url;
        String name;
        String mime;
        boolean local;
        Uri destination;
        OutputStream out;
        long bytes;
        int sequence;
        volatile boolean cancelled;
    }
}
