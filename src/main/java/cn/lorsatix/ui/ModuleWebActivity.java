/*
 * Subclasses call initView from onCreate after super.onCreate. It sets the layout and builds a
 * navigation bar whose back button opens Main. It then points the layout's WebView at the module
 * URL with JavaScript enabled.
 */
package cn.lorsatix.ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.widget.NavBar;

/**
 * 日志, 网盘, 任务, 考勤, 新闻模块的共用界面: 导航栏加一个显示服务器模块页面的WebView
 */
public abstract class ModuleWebActivity extends BaseActivity {
	protected WebView mWebView;

	/**
	 * 初始化界面并载入模块页面
	 * @param layoutId 布局
	 * @param titleId 标题
	 * @param webViewId 布局中WebView的id
	 * @param url 模块页面地址
	 */
	protected void initView(int layoutId, int titleId, int webViewId, String url) {
		setContentView(layoutId);
		NavBar navBar = new NavBar(this);
		navBar.setTitle(getString(titleId));
		navBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back starts Main rather than finishing this screen.
				UIHelper.gotoActivity(ModuleWebActivity.this, Main.class);
			}
		});

		mWebView = (WebView) findViewById(webViewId);
		// Module pages rely on scripts, and WebView runs none unless this is turned on.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 链接在本WebView中打开
				return false;
			}
		});
		// Loaded last, after the client is attached, so the first page already uses it.
		mWebView.loadUrl(url);
	}
}
