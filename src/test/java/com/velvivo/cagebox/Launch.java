/*
 * Registers a WebView package on the Robolectric device, then builds MainActivity and runs it
 * through setup(). The start test prints the loaded URL, the window background colour and the
 * padding of the WebView's parent. launch() is also how MainActivityTest gets its activity.
 */
package com.velvivo.cagebox;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// The start, run by `mvn -q test -Dtest=Launch`: does the host's part (gives the device a WebView
// package), starts MainActivity through Robolectric and prints what came of it.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * The package is set before setup(), because setup() drives create, start and resume; this way
     * it is registered before any of the activity's lifecycle callbacks run.
     */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        View wrapper = (View) webView.getParent();
        int bg = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        System.out.println("web view: " + webView.getUrl());
        // %08X prints the ARGB int as eight hex digits, so opaque black comes out as #FF000000.
        System.out.printf("background: #%08X%n", bg);
        System.out.printf("wrapper padding: %d %d %d %d%n", wrapper.getPaddingLeft(),
            wrapper.getPaddingTop(), wrapper.getPaddingRight(), wrapper.getPaddingBottom());
    }
}
