/*
 * Attendance screen: opens the shared web module page with the attendance layout, title and URL.
 */
package cn.lorsatix.ui;

import android.os.Bundle;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;

/**
 * 考勤
 */
public class Att extends ModuleWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView(R.layout.att, R.string.title_att, R.id.att, AppContext.getInstance().getUrls().ATT);
	}
}
