/*
 * Pops up a three-row menu; tapping a row sends a broadcast whose action names that row's choice
 * and then closes the popup. Nothing is returned to the caller, so only receivers registered for
 * those actions react.
 */
package cn.lorsatix.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.lorsatix.app.R;

public class MyCustomersEditPopupWindow extends PopupWindow implements View.OnClickListener {
	
	private View mMenuView;
	private LinearLayout ll_zhuanyi,ll_shifang,ll_delete;
	private Context ct;
	
	public MyCustomersEditPopupWindow(Context ct) {
		super(ct);
		this.ct = ct;
		LayoutInflater inflater = (LayoutInflater) ct
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's XML layout parameters are not applied; the
		// popup's own width and height set below take over.
		mMenuView = inflater.inflate(R.layout.pop_my_customers_edit, null);
		
		ll_zhuanyi = (LinearLayout) mMenuView.findViewById(R.id.ll_zhuanyi);
		ll_shifang = (LinearLayout) mMenuView.findViewById(R.id.ll_shifang);
		ll_delete = (LinearLayout) mMenuView.findViewById(R.id.ll_delete);
		
		ll_zhuanyi.setOnClickListener(this);
		ll_shifang.setOnClickListener(this);
		ll_delete.setOnClickListener(this);
		
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

	}

	/**
	 * The tapped row's id picks the broadcast action; clicks on any other view are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_zhuanyi:
			// dismiss follows each broadcast so the menu closes once a choice is sent.
			ct.sendBroadcast(new Intent("hcn.cnoa.ui.mycustomers.zhuangyi"));
			dismiss();
			break;
		case R.id.ll_shifang:
			ct.sendBroadcast(new Intent("hcn.cnoa.ui.mycustomers.shifang"));
			dismiss();
			break;
		case R.id.ll_delete:
			ct.sendBroadcast(new Intent("hcn.cnoa.ui.mycustomers.delete"));
			dismiss();
			break;
		default:
			break;
		}
		
	}

}
