/*
 * News screen: shows the server's news page in the shared web module activity with its own layout
 * and title.
 */
package cn.lorsatix.ui;

import android.os.Bundle;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;

/**
 * 新闻
 */
public class News2 extends ModuleWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView(R.layout.news2, R.string.title_news2, R.id.news2, AppContext.getInstance().getUrls().NEWS2);
	}
}
