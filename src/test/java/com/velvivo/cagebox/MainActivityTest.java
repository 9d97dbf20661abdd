/*
 * Checks MainActivity on a freshly launched instance per test, with insets fed straight to the
 * WebView's parent wrapper. The tests cover the start URL and backgrounds, and how bar, cutout and
 * keyboard insets become wrapper padding and are consumed. They also cover the wrapper
 * background's redraws and the band it draws, back navigation through web history and the error
 * page, and bar appearance being reset on each resume.
 */
package com.velvivo.cagebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One mask for every inset type the wrapper handles, so a single getInsets call can show that
     * none of them is left for the children.
     */
    private static final int ALL = Type.systemBars() | Type.displayCutout() | Type.ime();

    /**
     * JUnit creates a new instance for each test, so these initializers give every test its own
     * launched activity. They must stay in this order, since each field reads the one above it.
     */
    private final ActivityController<MainActivity> controller = Launch.launch();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    private final View wrapper = (View) webView.getParent();

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    // Status bar 60 at the top, navigation bar 20 right and 48 at the bottom, a cutout 30 at the left.
    private WindowInsetsCompat insets(int keyboard) {
        // Dispatching to the wrapper runs its insets listener and returns what it passes on. A
        // keyboard of 0 stands for a closed keyboard.
        return ViewCompat.dispatchApplyWindowInsets(wrapper, new WindowInsetsCompat.Builder()
            .setInsets(Type.statusBars(), Insets.of(0, 60, 0, 0))
            .setInsets(Type.navigationBars(), Insets.of(0, 0, 20, 48))
            .setInsets(Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboard)).build());
    }

    /**
     * Comparing lists makes a failure show all four sides at once, not just the first that
     * differs.
     */
    private void assertPadding(int left, int top, int right, int bottom) {
        assertEquals(List.of(left, top, right, bottom), List.of(wrapper.getPaddingLeft(),
            wrapper.getPaddingTop(), wrapper.getPaddingRight(), wrapper.getPaddingBottom()));
    }

    @Test
    public void startOpensTheWebAppOnTheAppBackground() {
        assertEquals("https://localhost", webView.getUrl());
        Drawable decorBg = activity.getWindow().getDecorView().getBackground();
        assertEquals(color(R.color.cagebox_bg), ((ColorDrawable) decorBg).getColor());
        assertEquals("InsetBackground", wrapper.getBackground().getClass().getSimpleName());
    }

    @Test
    public void insetsPadTheWebViewOffTheBarsAndKeyboardAndAreConsumed() {
        WindowInsetsCompat result = insets(900);
        // Left 30 comes from the cutout, top 60 from the status bar and right 20 from the
        // navigation bar. At the bottom, the open keyboard's 900 takes the place of the bar's 48.
        assertPadding(30, 60, 20, 900);
        // Insets.NONE for every type means the insets were consumed, so nothing reaches the
        // WebView.
        assertEquals(Insets.NONE, result.getInsets(ALL));
    }

    @Test
    public void closedKeyboardFallsBackToTheBarAndTheBandMatchesIt() {
        Drawable background = wrapper.getBackground();
        // A one-element array lets the anonymous callback increment a count that the test can
        // still read.
        int[] redraws = {0};
        Drawable.Callback counter = new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { redraws[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) {}
            public void unscheduleDrawable(Drawable who, Runnable what) {}
        };
        background.setCallback(counter);
        insets(900);
        insets(900);
        // Sending the same 900 a second time does not redraw, so the count stays at 1. The change
        // to a closed keyboard on the next call is what brings it to 2.
        assertEquals(1, redraws[0]);
        insets(0);
        assertPadding(30, 60, 20, 48);
        assertEquals(2, redraws[0]);

        List<String> rects = new ArrayList<>();
        // With bounds of 1000 by 2000, the band starts at 2000 − 48 = 1952, the height of the
        // bottom navigation bar once the keyboard is closed.
        background.setBounds(0, 0, 1000, 2000);
        // The Canvas subclass records each drawRect call with its colour instead of painting. The
        // Rect overload forwards to the float one, so both paths end up in the list.
        background.draw(new Canvas() {
            @Override public void drawRect(Rect r, Paint p) { drawRect(r.left, r.top, r.right, r.bottom, p); }
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                rects.add(new Rect((int) l, (int) t, (int) r, (int) b) + " " + p.getColor());
            }
        });
        // Order matters: the whole area is filled with the background colour first, then the
        // bottom band with the surface colour.
        assertEquals(List.of(new Rect(0, 0, 1000, 2000) + " " + color(R.color.cagebox_bg),
            new Rect(0, 1952, 1000, 2000) + " " + color(R.color.cagebox_surface)), rects);
    }

    @Test
    public void backGoesBackInWebHistory() {
        // Two history entries mean back has somewhere to go, so the WebView returns to the first
        // page and the activity keeps running.
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/next.html");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost/", webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheErrorPageFinishesAndStaysRouted() {
        // On the error page, back finishes the activity instead of going back. The URL stays on
        // the error page, and the back callback stays enabled.
        String errorUrl = activity.getBridge().getErrorUrl();
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory(errorUrl);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(errorUrl, webView.getUrl());
        assertTrue(activity.isFinishing());
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void backWithNoHistoryFinishes() {
        // With an empty history, back has nowhere to go and the activity finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void barsStayLightOnDarkWithNoScrimAfterStartAndEachResume() {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // The first pass checks the state right after start. The test then flips both bars to
        // light and turns contrast on, and pause() plus resume() must restore dark, unenforced
        // bars for the second pass.
        for (int pass = 0; pass < 2; pass++) {
            assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
            assertFalse(window.isStatusBarContrastEnforced() || window.isNavigationBarContrastEnforced());
            bars.setAppearanceLightStatusBars(true);
            bars.setAppearanceLightNavigationBars(true);
            window.setStatusBarContrastEnforced(true);
            window.setNavigationBarContrastEnforced(true);
            controller.pause().resume();
        }
    }
}
