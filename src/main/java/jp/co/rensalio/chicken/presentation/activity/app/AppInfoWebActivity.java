/*
 * Shows one of the support or company web pages inside a GWebView. createIntent stores a page id,
 * and onCreate maps it to a title and address. It then inserts the GWebView's view into the layout
 * container and loads the address, and Up closes the screen.
 */
package jp.co.rensalio.chicken.presentation.activity.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.annimon.stream.Optional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.ui.GWebView;

public class AppInfoWebActivity extends AppCompatActivity {

    /**
     * Public key, unlike the text screen's private one, so other code can read or set the page
     * directly on an intent.
     */
    public static final String EXTRA_PAGE = "page";

    public static final int PAGE_SUPPORT_FAQ = 1;
    public static final int PAGE_SUPPORT_ATTENTION = 2;
    public static final int PAGE_SUPPORT_BREAK = 3;
    public static final int PAGE_COMPANY = 4;

    /**
     * Lint-time restriction to the four page constants; at run time any int is still accepted, and
     * the default branch handles it.
     */
    @IntDef({PAGE_SUPPORT_FAQ, PAGE_SUPPORT_ATTENTION, PAGE_SUPPORT_BREAK, PAGE_COMPANY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Page {}

    /**
     * Held for the life of the activity and assigned in onCreate.
     */
    private GWebView mWebView = null;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @Page int page) {
        Intent intent = new Intent(context, AppInfoWebActivity.class);
        intent.putExtra(EXTRA_PAGE, page);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info_web);

        // A missing extra shows the FAQ page, while an unknown id falls through to the company
        // page in the default branch.
        @Page int page = getIntent().getIntExtra(EXTRA_PAGE, PAGE_SUPPORT_FAQ);

        String url;
        switch (page) {
            case PAGE_SUPPORT_FAQ:
                setTitle(R.string.app_qa_title);
                url = "http://product.example/support/faq";
                break;

            case PAGE_SUPPORT_ATTENTION:
                setTitle(R.string.app_attention_title);
                url = "http://product.example/support/notes";
                break;

            case PAGE_SUPPORT_BREAK:
                setTitle(R.string.app_break_title);
                url = "http://product.example/support/troubleshooting";
                break;

            case PAGE_COMPANY:
                setTitle(R.string.app_company_title);
                url = "http://company.example/";
                break;

            default:
                setTitle(R.string.app_company_title);
                url = "http://company.example/";
                break;
        }

        // Up is shown only when an action bar exists; Optional skips the call when
        // getSupportActionBar returns null.
        Optional.ofNullable(getSupportActionBar()).ifPresent(actionBar -> actionBar.setDisplayHomeAsUpEnabled(true));

        // The wrapper is created in code, and its view must be added to the llWebView container
        // before anything shows; the underlying WebView is reached through getWebView for
        // configuration.
        mWebView = new GWebView(this, GWebView.G_WEBVIEW_PROGRESS_STYLE_SMALL);
        ((LinearLayout) findViewById(R.id.llWebView)).addView(mWebView.getView());
        // Scrollbars are drawn inside the content area over it, so they take no layout width.
        mWebView.getWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Forces software rendering for this WebView instead of hardware acceleration.
        mWebView.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Loading starts last, after the view is attached and configured.
        mWebView.getWebView().loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity, the same as Back.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
