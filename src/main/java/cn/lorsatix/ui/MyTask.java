/*
 * Task screen: reuses the shared web module activity with the task layout, title and server URL.
 */
package cn.lorsatix.ui;

import android.os.Bundle;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;

/**
 * 任务
 */
public class MyTask extends ModuleWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView(R.layout.my_task, R.string.title_task, R.id.my_task, AppContext.getInstance().getUrls().MY_TASK);
	}
}
