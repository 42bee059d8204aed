/*
 * Network disk screen: reuses the shared web module activity with the disk layout, title and
 * server URL.
 */
package cn.lorsatix.ui;

import android.os.Bundle;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;

/**
 * 网络硬盘
 */
public class MyDisk extends ModuleWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView(R.layout.my_disk, R.string.title_disk, R.id.my_disk, AppContext.getInstance().getUrls().MY_DISK);
	}
}
