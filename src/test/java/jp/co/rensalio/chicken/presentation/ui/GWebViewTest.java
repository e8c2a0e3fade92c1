/*
 * Checks that the web view client GWebView installs cancels an HTTP authentication request instead
 * of leaving the page waiting.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.app.Activity;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GWebViewTest {

    @Test
    public void aPageAskingForALoginIsCancelledNotLeftWaiting() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new GWebView(activity, GWebView.G_WEBVIEW_PROGRESS_STYLE_BIG).getWebView();
        AtomicBoolean cancelled = new AtomicBoolean();
        // Only cancel is overridden, so the flag shows that cancel was called and nothing else.
        HttpAuthHandler login = new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }
        };

        // The shadow hands back the client the view was given. Calling that client directly takes
        // the place of a page's login challenge.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, login, "example.com", "members");

        assertTrue(cancelled.get());
    }
}
