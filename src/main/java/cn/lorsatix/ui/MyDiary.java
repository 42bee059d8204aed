/*
 * Work log screen: reuses the shared web module activity with the diary layout, title and server
 * URL.
 */
package cn.lorsatix.ui;

import android.os.Bundle;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;

/**
 * 工作日志
 */
public class MyDiary extends ModuleWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView(R.layout.my_diary, R.string.title_diary, R.id.my_diary, AppContext.getInstance().getUrls().MY_DIARY);
	}
}
