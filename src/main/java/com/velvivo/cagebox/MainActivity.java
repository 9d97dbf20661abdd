package com.velvivo.cagebox;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the bridge or its web view is missing after super.onCreate, none of the window, inset
        // or Back setup below runs.
        if (bridge == null || bridge.getWebView() == null) return;

        final Window window = getWindow();

        // Take full control of edge-to-edge so we can pad where we want.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Icon contrast: white icons (light bars off) for our always-dark UI,
        // and opt out of the system's automatic "contrast" scrim (API 29+).
        applyBarAppearance();

        // Paint the web view's parent directly: app bg everywhere, dark
        // surface in the bottom band that the padding below lifts the web
        // view away from. The decor view gets the app bg too.
        final View wrapper = (View) bridge.getWebView().getParent();
        final int appBg = ContextCompat.getColor(this, R.color.cagebox_bg);
        final int surface = ContextCompat.getColor(this, R.color.cagebox_surface);
        final InsetBackground wrapperBg = new InsetBackground(appBg, surface);
        wrapper.setBackground(wrapperBg);
        window.getDecorView().setBackgroundColor(appBg);

        ViewCompat.setOnApplyWindowInsetsListener(wrapper, (view, insets) -> {
            // Grab every system-drawn inset (bars + display cutouts) and the
            // IME height.
            int sysMask =
                WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout();
            Insets sysBars = insets.getInsets(sysMask);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Pad the web view off the system bars. The bottom padding grows
            // to the keyboard height while it's open (pushing page content up
            // above it), and falls back to the bottom system inset when closed.
            int bottom = Math.max(sysBars.bottom, ime.bottom);
            // The keyboard height replaces the bottom bar inset rather than adding to it. For
            // example, a 48 px nav bar with a 900 px keyboard gives 900, not 948.
            view.setPadding(sysBars.left, sysBars.top, sysBars.right, bottom);

            // Dark surface strip covers the same bottom padding.
            wrapperBg.setBottomInset(bottom);

            // Report a zero result so anything downstream doesn't double-apply
            // the same insets.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(sysMask, Insets.NONE)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build();
        });

        // Request an initial inset pass.
        ViewCompat.requestApplyInsets(wrapper);

        // Route Android hardware Back through the web view history when it
        // has somewhere to go, unless it is showing the bridge's error page;
        // otherwise fall back to the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge is read again on each press rather than captured in onCreate, and a
                // missing bridge or web view falls through to the default Back.
                WebView webView = bridge != null ? bridge.getWebView() : null;
                String errorUrl = bridge != null ? bridge.getErrorUrl() : null;
                // When the bridge's error page is showing, Back is never sent to web history, even
                // if canGoBack is true.
                boolean showingError = webView != null
                    && errorUrl != null
                    && errorUrl.equals(webView.getUrl());
                if (webView != null && !showingError && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback first makes the dispatcher skip it and use the next
                    // handler or the default action; calling onBackPressed while still enabled
                    // would re-enter this method forever. Re-enabling afterwards keeps later
                    // presses routed here.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    // Reassert the bar appearance every resume.
    @Override
    public void onResume() {
        super.onResume();
        applyBarAppearance();
    }

    private void applyBarAppearance() {
        Window window = getWindow();
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // Icons stay light on our always-dark UI.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable the automatic navigation-bar and status-bar scrims.
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
    }

    // Paints the wrapper background: app bg everywhere, with the dark
    // surface color over a band of the given height at the bottom.
    private static final class InsetBackground extends Drawable {
        private final Paint bgPaint = new Paint();
        private final Paint bottomPaint = new Paint();
        private int bottomInset = 0;

        InsetBackground(int bgColor, int bottomColor) {
            bgPaint.setColor(bgColor);
            bottomPaint.setColor(bottomColor);
        }

        void setBottomInset(int px) {
            // Insets are applied repeatedly, so a redraw is only requested when the height
            // actually changes.
            if (px != bottomInset) {
                bottomInset = px;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawRect(b, bgPaint);
            if (bottomInset > 0) {
                // The band spans the last bottomInset pixels of the bounds. For example, a bottom
                // of 2000 with an inset of 48 fills rows 1952 to 2000.
                canvas.drawRect(b.left, b.bottom - bottomInset, b.right, b.bottom, bottomPaint);
            }
        }

        /**
         * Alpha and color filters are ignored, so the two colors are always painted exactly as
         * given.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
