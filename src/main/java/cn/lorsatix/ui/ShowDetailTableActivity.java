/*
 * Shows one form of a workflow item as a web page. onCreate reads the tableId, flowId and uFlowId
 * extras. initView then sets up a WebView with scripts and zoom enabled and loads the server's API
 * index URL with those ids as query parameters. The back button just closes the screen.
 */
package cn.lorsatix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.widget.NavBar;

/**
 * 
 * 显示表单
 * 
 */
public class ShowDetailTableActivity extends Activity {
    private NavBar mNavBar;
    private WebView mWebView;
    private String tableId;
    private String flowId;
    private String uFlowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The extras are read before initView builds the URL. A missing extra is null, and string
        // concatenation turns it into the text "null" in the query.
        tableId = this.getIntent().getStringExtra("tableId");
        flowId = this.getIntent().getStringExtra("flowId");
        uFlowId = this.getIntent().getStringExtra("uFlowId");
        setContentView(R.layout.activity_show_detail_table);

        initView();
    }

    private void initView() {

        mNavBar = new NavBar(this);
        mNavBar.setTitle(getResources().getString(R.string.title_show_detail_table));
        mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webView1);
        // Scroll bars are hidden on both axes, though zoom stays available.
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = mWebView.getSettings();
        // Scripts are enabled so the server page's own scripts can run.
        settings.setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
        mWebView.getSettings().setSupportZoom(true);

        // A default chrome client is set, which lets the WebView handle browser-level events such
        // as page dialogs.
        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each link itself instead of passing it to
                // another app.
                return false;
            }
        });

        // The query fixes app, func, action, modul and task=showDetailTable. Only the three ids
        // vary.
        mWebView.loadUrl(AppContext.getInstance().getUrls().URL_API_INDEX
                + "?app=wf&func=flow&action=use&modul=todo&task=showDetailTable&flowId=" + flowId + "&uFlowId=" + uFlowId
                + "&tableId=" + tableId);

    }
}
