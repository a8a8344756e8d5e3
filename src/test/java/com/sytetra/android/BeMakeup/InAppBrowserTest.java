/*
 * Opens InAppBrowser with a WebUrl key naming a notice page and checks the title, the URL given to
 * the WebView, and the progress bar and error text driven by its WebViewClient. Robolectric's
 * shadow WebView loads nothing, so the test calls the client's callbacks itself and idles the main
 * looper after each one, letting any view changes the activity posts take effect.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    private InAppBrowser open(String webUrl) {
        // WebUrl carries a key such as PrivacyPolicy, which the activity turns into a title and a
        // page address.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), InAppBrowser.class).putExtra("WebUrl", webUrl);
        return Robolectric.buildActivity(InAppBrowser.class, in).setup().get();
    }

    private WebView webView(InAppBrowser browser) {
        // The WebView is the first child of its layout, added in code rather than found by id.
        return (WebView) ((LinearLayout) browser.findViewById(ViewIds.webViewLayout)).getChildAt(0);
    }

    private String text(InAppBrowser browser, int id) {
        return ((TextView) browser.findViewById(id)).getText().toString();
    }

    @Test
    public void noticePageLoadsIntoTheWebViewAndLinksStayInIt() {
        InAppBrowser browser = open("PrivacyPolicy");
        WebView web = webView(browser);
        assertEquals("Privacy Policy", text(browser, ViewIds.titleText));
        assertEquals("https://www.app-vendor.example/docs/privacy_notice.php", shadowOf(web).getLastLoadedUrl());

        // The favicon argument is null, as no icon is involved.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.app-vendor.example/docs/privacy_notice.php", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, browser.findViewById(ViewIds.progressBar).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.app-vendor.example/docs/privacy_notice.php");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, browser.findViewById(ViewIds.progressBar).getVisibility());

        // A return of true means the client handled the link itself, and the last loaded URL shows
        // it opened in this same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.app-vendor.example/docs/more.php"));
        assertEquals("https://www.app-vendor.example/docs/more.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void failedPageShowsErrorTextAndBackCloses() {
        InAppBrowser browser = open("LegalNotices");
        WebView web = webView(browser);
        assertEquals("Legal Notices", text(browser, ViewIds.titleText));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, matching the description passed with it.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, browser.findViewById(ViewIds.errorText).getVisibility());
        // The error text is the description prefixed with "Error: ".
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", text(browser, ViewIds.errorText));

        browser.findViewById(ViewIds.backButtonGroup).performClick();
        assertTrue(browser.isFinishing());
    }
}
