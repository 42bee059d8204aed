/*
 * Shows the step list of a workflow item as a web page. onCreate reads the flowId and uFlowId
 * extras. initView configures a WebView with scripts and zoom enabled and loads the API index URL
 * with task=getStepList, flowType=0 and both ids. The back button closes the screen.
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
 * 显示步骤
 *
 *
 */
public class ShowFlowStepActivity extends Activity {
    private NavBar mNavBar;
    private WebView mWebView;
    private String flowId;
    private String uFlowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If an extra is missing, it is null, and concatenation writes the text "null" into the
        // query.
        flowId = this.getIntent().getStringExtra("flowId");
        uFlowId = this.getIntent().getStringExtra("uFlowId");
        setContentView(R.layout.activity_show_flow_step);

        initView();
    }

    private void initView() {

        mNavBar = new NavBar(this);
        mNavBar.setTitle(getResources().getString(R.string.title_show_flow_step));
        mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = mWebView.getSettings();
        // Scripts are enabled so the server-rendered step page can run its own code.
        settings.setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
        mWebView.getSettings().setSupportZoom(true);

        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this WebView instead of passing it
                // to another app.
                return false;
            }
        });

        // Only flowId and uFlowId vary between loads; flowType is always 0 here.
        mWebView.loadUrl(AppContext.getInstance().getUrls().URL_API_INDEX
                + "?app=wf&func=flow&action=use&modul=todo&task=getStepList&flowType=0&flowId=" + flowId + "&uFlowId="
                + uFlowId);

    }
}
