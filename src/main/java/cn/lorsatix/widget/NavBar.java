/*
 * Builds a navigation bar on top of views the host Activity already holds: a title, a left and a
 * right button container, and a progress bar. Callers add image buttons or text labels by type
 * constant. Each add creates a view, places it in a container and attaches the click listener.
 * isLoading swaps the right-hand buttons for the progress bar and back.
 */
package cn.lorsatix.widget;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.utils.DimenUtils;

@SuppressLint("UseValueOf")
@SuppressWarnings("deprecation")
public class NavBar {
    /**
     * 位置
     */
    public static final int LOCATION_LEFT = 0, LOCATION_RIGHT = 1;
    /**
     * 按钮类型
     */
    public static final int BTN_BACK = 0, BTN_POWER = 1, BTN_POP = 2, BTN_MESSAGE = 3, BTN_WRITE = 4, BTN_ADD_CUSTOMERS = 5, BTN_EDIT_CUSTOMERS = 6,
            BTN_NEW_WRITE = 7, BTN_SURE = 8,BTN_SAVE=9, BTN_SETTING=10;

    /**
     * Type codes for text labels, read only by createTVView. Their values overlap BTN_SAVE and
     * BTN_SETTING, but they go through a separate factory, so the two sets never meet.
     */
    public static final int SHOU_GONG_QIAN_DAO=11,LING_QU=10,TV_FU_JIN_KE_HU=9;
    private Activity activity;
    private TextView title;
    private LinearLayout navLeft;
    private LinearLayout navRight;
    private ProgressBar mProgressBar;
    /**
     * This field is static, so every NavBar shares it and each constructor replaces it. Every
     * ImageButton from createBtnView gets this same object: width from DimenUtils.dp2Px(50), full
     * parent height.
     */
    private static ViewGroup.LayoutParams layoutParams;
    /**
     * The Activity must already show a layout with these four ids. Otherwise findViewById returns
     * null and later calls on these fields throw NullPointerException.
     */
    public NavBar(Activity activity) {
        this.activity = activity;
        navLeft = (LinearLayout) activity.findViewById(R.id.nav_bar_left);
        navRight = (LinearLayout) activity.findViewById(R.id.nav_bar_right);
        title = (TextView) activity.findViewById(R.id.nav_bar_title);
        mProgressBar = (ProgressBar) activity.findViewById(R.id.nav_pg);
        layoutParams = new ViewGroup.LayoutParams(DimenUtils.dp2Px(50), ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * 设置导航标题
     *
     * @param text
     */
    public void setTitle(String text) {
        title.setText(text);
    }
    /**
     * 设置导航标题
     *
     * @param id
     */
    public void setTitle(Integer id) {
        // Unboxing a null id throws NullPointerException. The int goes to setText(int), which
        // treats it as a string resource id.
        title.setText(id.intValue());
    }
    /**
     * 添加一个文本框
     *
     * @param type     按钮类型
     * @param location 按钮位置
     * @param listener 按钮单击事件侦听器
     */
    public void addTextView(int type, int location, View.OnClickListener listener) {
        // Text labels reuse the same placement and listener logic as image buttons.
        View view = createTVView(type);
        addBtn(view, location, listener);
    }

    /**
     * 添加一个按钮
     *
     * @param type     按钮类型
     * @param listener 按钮单击事件侦听器
     */
    public void addBtn(int type, View.OnClickListener listener) {
        View view = createBtnView(type);
        // With no location given, the button is always appended to the end of the left container.
        addBtn(view, listener);
    }

    /**
     * 添加一个按钮
     *
     * @param type     按钮类型
     * @param location 按钮位置
     * @param listener 按钮单击事件侦听器
     */
    public void addBtn(int type, int location, View.OnClickListener listener) {
        View view = createBtnView(type);
        addBtn(view, location, listener);
    }

    /**
     * 添加一个按钮
     *
     * @param type     按钮类型
     * @param location 按钮位置
     * @param listener 按钮单击事件侦听器
     */
    public ImageButton addBtnAndReturn(int type, int location, View.OnClickListener listener) {
        View view = createBtnView(type);
        addBtn(view, location, listener);

        // The cast holds because createBtnView always builds an ImageButton.
        return (ImageButton) view;
    }
    /**
     * 添加一个按钮
     *
     * @param view     按钮View
     * @param listener 按钮单击事件侦听器
     */
    public void addBtn(View view, View.OnClickListener listener) {

        // A null view is skipped with no listener set. Views from createBtnView are never null, so
        // only direct callers can hit this.
        if (view != null) {
            navLeft.addView(view);
            view.setOnClickListener(listener);
        }
    }
    /**
     * 添加一个按钮
     *
     * @param view     按钮View
     * @param location 按钮位置
     * @param listener 按钮单击事件侦听器
     */
    public void addBtn(View view, int location, View.OnClickListener listener) {
        if (view != null) {
            // Right-side views are inserted at index 0, so each new one lands before the earlier
            // ones: adding A then B shows B, A. Any location other than LOCATION_RIGHT falls back
            // to the left container.
            switch (location) {
                case LOCATION_RIGHT:
                    navRight.addView(view, 0);
                    break;
                case LOCATION_LEFT:
                default:
                    navLeft.addView(view);
                    break;
            }

            view.setOnClickListener(listener);
        }
    }
    /**
     * true hides every right-side child and shows the progress bar; false does the reverse.
     */
    public void isLoading(boolean isload) {
        int pbVisibility = View.GONE;
        int childVisibility = View.VISIBLE;
        if (isload) {
            pbVisibility = View.VISIBLE;
            childVisibility = View.GONE;
        }

        // The loop resets every right child. Passing false therefore makes visible even a button
        // that was hidden on purpose elsewhere.
        for (int i = 0; i < navRight.getChildCount(); i++) {
            View child = navRight.getChildAt(i);
            if (child != null) {
                child.setVisibility(childVisibility);
            }
        }
        mProgressBar.setVisibility(pbVisibility);
    }
    /**
     * 创建按钮视图
     *
     * @param type 按钮类型
     */
    private ImageButton createBtnView(int type) {

        ImageButton imgBtn = new ImageButton(activity);
        imgBtn.setLayoutParams(layoutParams);
        imgBtn.setBackgroundResource(R.drawable.nav_bar_bg);

        // An unknown type still returns a button with the background but no image.
        switch (type) {
            case BTN_BACK:
                imgBtn.setImageResource(R.drawable.nav_bar_back);
                break;
            case BTN_POWER:
                imgBtn.setImageResource(R.drawable.nav_bar_power);
                break;
            case BTN_POP:
                imgBtn.setImageResource(R.drawable.nav_bar_pop);
                break;
            case BTN_MESSAGE:
                imgBtn.setImageResource(R.drawable.nav_bar_message);
                break;
            case BTN_WRITE:
                imgBtn.setImageResource(R.drawable.nav_bar_write);
                break;
            case BTN_ADD_CUSTOMERS:
                imgBtn.setImageResource(R.drawable.mycustomer_add);
                break;
            case BTN_EDIT_CUSTOMERS:
                imgBtn.setImageResource(R.drawable.mycustomer_edit);
                break;
            case BTN_NEW_WRITE:
                imgBtn.setImageResource(R.drawable.icon_new_write);
                break;
            case BTN_SURE:
                imgBtn.setImageResource(R.drawable.icon_sure_btn);
                break;
            case BTN_SAVE:
                imgBtn.setImageResource(R.drawable.icon_save_btn);
                break;
            case BTN_SETTING:
                imgBtn.setImageResource(R.drawable.nav_bar_setting);
                break;
            default:
                break;
        }
        return imgBtn;
    }
    @SuppressLint("NewApi") private TextView createTVView(int type) {
        TextView tv=new TextView(activity);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // setMargins takes pixels, so the 15-pixel margins do not scale with screen density.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(15, 15, 15, 15);
        tv.setLayoutParams(lp);
        // There is no default branch, so an unknown type gives an empty, unlabeled TextView.
        switch (type){
            case TV_FU_JIN_KE_HU:
                tv.setText("附近的客户");
                break;
            case LING_QU:
                tv.setText("领取");
                break;
            case SHOU_GONG_QIAN_DAO:
                tv.setText("手工签到");
                break;

        }
        return tv;
    }

}
