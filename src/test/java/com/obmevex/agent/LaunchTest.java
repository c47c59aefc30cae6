/*
 * Checks what MainActivity shows at launch through Workspace: the cover and spinner while the home
 * workspace loads, reopening at the last finished workspace page, and a retry offered once a load
 * runs long. The second test relies on state that carries from one activity to another built later
 * in the same test.
 */
package com.obmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTheCoverWhileTheFormalWorkspaceLoads() {
        Workspace screen = new Workspace();
        assertEquals("行长智能体", screen.title());
        assertEquals("正在连接你的创作空间", screen.message());
        assertEquals(View.VISIBLE, screen.spinner().getVisibility());
        assertEquals(View.VISIBLE, screen.cover.getVisibility());
        assertEquals(Workspace.HOME, screen.shadow().getLastLoadedUrl());
        // Only the suffix is checked, because the app appends its own token to the WebView's
        // default user agent, which varies.
        assertTrue(screen.web().getSettings().getUserAgentString().endsWith(" ObmevexAndroid/2.0.23"));
    }

    @Test
    public void theLastWorkspaceShownOpensAtTheNextLaunch() {
        Workspace screen = new Workspace();
        // The app's client is told of the finished load directly, because the shadow WebView does
        // not load pages itself.
        screen.shadow().getWebViewClient().onPageFinished(screen.web(), "https://workspace.example/web/trial/");
        assertEquals("https://workspace.example/web/trial/", new Workspace().shadow().getLastLoadedUrl());
    }

    @Test
    public void aSlowLoadOffersARetryThatLoadsAgain() {
        Workspace screen = new Workspace();
        // Loading another URL first means the assertion after the retry click shows a real reload
        // of HOME, and does not just see the launch's load.
        screen.web().loadUrl("about:blank");
        // Thirty seconds on the main looper reaches the app's load timeout, because no
        // onPageFinished call ever arrives to stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("连接时间较长", screen.title());
        assertEquals(View.GONE, screen.spinner().getVisibility());
        assertEquals(View.VISIBLE, screen.retry().getVisibility());

        screen.retry().performClick();
        assertEquals("行长智能体", screen.title());
        assertEquals(View.GONE, screen.retry().getVisibility());
        assertEquals(Workspace.HOME, screen.shadow().getLastLoadedUrl());
    }
}
