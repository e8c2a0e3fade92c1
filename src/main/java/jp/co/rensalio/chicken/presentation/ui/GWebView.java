package jp.co.rensalio.chicken.presentation.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.co.rensalio.chicken.R;

public class GWebView {

    /** WebView */
    private WebView mwvWebView = null;
    /** 画面View */
    private View mvView = null;

    //////　Progress Bar                                                                  //////
    /** 横プログレスバー */
    private ProgressBar mpbHorizen = null;
    /** WEBロード中プログレス */
    private RelativeLayout mrlProgress = null;

    /** Web Activity */
    private Activity mcsActivity = null;

    /** ProgressBar Style */
    private int mnProgressType = G_WEBVIEW_PROGRESS_STYLE_BIG;

    /** Html読み込み時の円の点滅を抑えるための仕掛け */
    public Handler mhCircle = new Handler();

    /** ProgressBarなし */
    public static final int G_WEBVIEW_PROGRESS_STYLE_NONE = 0;
    /** ProgressBarあり（大） */
    public static final int G_WEBVIEW_PROGRESS_STYLE_BIG = 1;
    /** ProgressBarあり（小） */
    public static final int G_WEBVIEW_PROGRESS_STYLE_SMALL = 2;

    /**
     * <h1>機  能：コンストラクタ（WebView & ProgressBar)<</h1>
     * <h1>引  数：Activity, ProgressBarStyle<h1>
     * <h1>応  答：なし<h1>
     * <h1>チェック：ProgressBer type<h1>
     * @param activity activity
     */
    public GWebView(Activity activity, int nType) {

        //////////////////////////////
        // 引数の保存
        this.mcsActivity = activity;
        // Must be one of the G_WEBVIEW_PROGRESS_STYLE_* values; any other leaves mvView null, and
        // the lookups below then fail.
        this.mnProgressType = nType;

        //////////////////////////////
        LayoutInflater layoutInflater = (LayoutInflater) this.mcsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch(this.mnProgressType) {
        case GWebView.G_WEBVIEW_PROGRESS_STYLE_NONE:
            // Inflated with no parent, so the root's layout_* attributes take effect only once the
            // caller attaches getView() to a parent.
            this.mvView = layoutInflater.inflate(R.layout.r_web_view_pbnone, null);
            break;
        case GWebView.G_WEBVIEW_PROGRESS_STYLE_BIG:
            this.mvView = layoutInflater.inflate(R.layout.r_web_view_pbbig, null);
            break;
        case GWebView.G_WEBVIEW_PROGRESS_STYLE_SMALL:
            this.mvView = layoutInflater.inflate(R.layout.r_web_view_pbsmall, null);
            break;
        default:
            break;
        }

        //////////////////////////////
        // WEBVIEWの取得
        this.mwvWebView = (WebView) mvView.findViewById(R.id.wvWeb);

        //////////////////////////////
        // ProgressBar Horizen Create
        this.mpbHorizen = (ProgressBar) this.mvView.findViewById(R.id.pb_horizen);

        //////////////////////////////
        // ProgressBar Cirlce Create
        this.mrlProgress = (RelativeLayout) this.mvView.findViewById(R.id.rl_progress_bar);

        //////////////////////////////
        // WEBVIEW OPTION SETTING
        // JavaScriptを有効化する
        WebSettings webSettings = this.mwvWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Cookieを有効化する
        CookieSyncManager.createInstance(this.mcsActivity);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        //////////////////////////////
        // WEBVIEW CLIENT IMPLEMENT
        this.mwvWebView.setWebViewClient(new GWebViewClient());

        //////////////////////////////
        // WEBVIEW CHROME CLIENT IMPLEMENT
        this.mwvWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress更新
                if (mpbHorizen != null) {
                    // newProgress runs from 0 to 100; only exactly 100 counts as finished, and
                    // every other value shows the loading circle again.
                    mpbHorizen.setProgress(newProgress);
                }

                //////
                // 100%の場合、プログレスを閉じる
                if (newProgress == 100) {
                    //////
                    // ローディング画面の非表示
                    if (mrlProgress != null) {
                        // 少し待ってから円を消す
                        new Thread(new Runnable(){
                            // The circle is hidden 100 ms after completion instead of at once, to
                            // stop it flickering while HTML loads. The thread only posts; the hide
                            // runs on the looper of the thread that built this object, where
                            // mhCircle was created.
                            @Override
                            public void run() {
                                // 待つ
                                mhCircle.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mrlProgress.setVisibility(View.GONE);
                                    }
                                }, 100);
                            }
                        }).start();
                    }

                    //////
                    // プログレス非表示
                    if (mnProgressType != G_WEBVIEW_PROGRESS_STYLE_BIG) {
                        // The title-bar spinner is toggled for every style except BIG.
                        mcsActivity.setProgressBarIndeterminateVisibility(false);
                    }

                } else {
                    //////
                    // ローディング画面の表示
                    if (mrlProgress != null) {
                        mrlProgress.setVisibility(View.VISIBLE);
                    }

                    //////
                    // メニューに回転プログレス
                    if (mnProgressType != G_WEBVIEW_PROGRESS_STYLE_BIG) {
                        mcsActivity.setProgressBarIndeterminateVisibility(true);
                    }
                }
            }

            // Grants 5 * 1024 * 1024 = 5,242,880 bytes, whatever estimatedSize asks for.
            @Override
            public void onExceededDatabaseQuota(String url,
                    String databaseIdentifier,
                    long currentQuota,
                    long estimatedSize,
                    long totalUsedQuota,
                    WebStorage.QuotaUpdater quotaUpdater) {

                // 5MBに拡張する
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }

        });
    }

    /**
     * <h1>機  能：WebViewプロパティを取得<</h1>
     * <h1>引  数：なし<h1>
     * <h1>応  答：WebViewオブジェクト<h1>
     * <h1>チェック：なし<h1>
     * @return webView オブジェクト
     */
    public WebView getWebView() {
        return this.mwvWebView;
    }

    /**
     * <h1>機  能：ViewインスタンスをgetView<</h1>
     * <h1>引  数：なし<h1>
     * <h1>応  答：GWEBVIEW VIEW インスタンス<h1>
     * <h1>チェック：なし<h1>
     * @return GWEBVIEW VIEW インスタンス
     */
    public View getView() {
        return mvView;
    }

    /**
     * <h1>機  能：Activity設定<</h1>
     * <h1>引  数：Activity<h1>
     * <h1>応  答：なし<h1>
     * <h1>チェック：なし<h1>
     */
    public void setActivity(Activity activity) {
        //////
        // 再度アクティビティを再設定する
        this.mcsActivity = activity;
    }

    /**
     * <h1>機  能：Release<</h1>
     * <h1>引  数：なし<h1>
     * <h1>応  答：なし<h1>
     * <h1>チェック：なし<h1>
     */
    public void release() {

        // A second call does nothing, because the field is nulled at the end. After release,
        // getWebView returns null and the scrollbar setters throw.
        if (this.mwvWebView != null) {

            //////
            //　ＷＥＢ　ＶＩＥＷ
            if (this.mwvWebView != null) {
                this.mwvWebView.setOnClickListener(null);
            }
            if (this.mwvWebView != null) {
                this.mwvWebView.setWebViewClient(null);
            }
            if (this.mwvWebView != null) {
                this.mwvWebView.setWebChromeClient(null);
            }
            if (this.mwvWebView != null) {
                // Click listener and clients are detached before destroy.
                this.mwvWebView.destroy();
            }
            this.mwvWebView = null;
        }
    }

    /**
     * <h1>機  能：縦スクロールバー<</h1>
     * <h1>引  数：縦スクロールバーを出力しないか<h1>
     * <h1>応  答：なし<h1>
     * <h1>チェック：なし<h1>
     */
    public void setVerticalScrollBar(int nVisible) {

        //////////////////////////////
        // 縦SCROLLBAR
        if (nVisible == View.GONE) {
            // 非表示の場合
            this.mwvWebView.setHorizontalScrollbarOverlay(true);
            // Only View.GONE hides the bar; VISIBLE and INVISIBLE both show it. The overlay flag
            // set alongside it is the horizontal one.
            this.mwvWebView.setVerticalScrollBarEnabled(false);

        } else {
            // 表示の場合
            this.mwvWebView.setHorizontalScrollbarOverlay(false);
            this.mwvWebView.setVerticalScrollBarEnabled(true);
        }
    }

    /**
     * <h1>機  能：横スクロールバー<</h1>
     * <h1>引  数：横スクロールバーを出力しないか<h1>
     * <h1>応  答：なし<h1>
     * <h1>チェック：なし<h1>
     */
    public void setHorizontalScrollbar(int nVisible) {

        //////////////////////////////
        //　横SCROLLBAR
        if (nVisible == View.GONE) {
            // 非表示の場合
            this.mwvWebView.setVerticalScrollbarOverlay(true);
            // Only View.GONE hides the bar; the overlay flag set alongside it is the vertical one.
            this.mwvWebView.setHorizontalScrollBarEnabled(false);

        } else {
            // 表示の場合
            this.mwvWebView.setVerticalScrollbarOverlay(false);
            this.mwvWebView.setHorizontalScrollBarEnabled(true);
        }
    }

    /**
     * GWebViewClient　クラス
     */
    public static class GWebViewClient extends WebViewClient {

        /**
         * <h1>機  能：onPageStarted<</h1>
         * <h1>引  数：WebView, URL, Favicon<h1>
         * <h1>応  答：なし<h1>
         * <h1>チェック：なし<h1>
         * @param view view
         * @param url URL
         * @param favicon favicon
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //////
            // Webページのロード開始
            super.onPageStarted(view, url, favicon);
        }

        /**
         * <h1>機  能：onPageFinished<</h1>
         * <h1>引  数：WebView, URL<h1>
         * <h1>応  答：なし<h1>
         * <h1>チェック：なし<h1>
         * @param view view
         * @param url URL
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            //////
            // Webページのロード終了
            super.onPageFinished(view, url);
        }

        /**
         * <h1>機  能：onLoadResource<</h1>
         * <h1>引  数：WebView, URL<h1>
         * <h1>応  答：なし<h1>
         * <h1>チェック：なし<h1>
         * @param view view
         * @param url URL
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            //////
            // リソースロード
        }

        /**
         * <h1>機  能：onReceivedHttpAuthRequest<</h1>
         * <h1>引  数：WebView, 認証ハンドラ, ホスト名, リルーム<h1>
         * <h1>応  答：なし<h1>
         * <h1>チェック：なし<h1>
         * @param view view
         * @param handler 認証ハンドラ
         * @param host ホスト名
         * @param realm リルーム
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler,
                String host,
                String realm) {
            //////
            // HTTP認証
            // No credentials are kept, so the request is cancelled as by default, and the load
            // goes on instead of waiting for an answer forever.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

    }

}
