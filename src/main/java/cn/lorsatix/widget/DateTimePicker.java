package cn.lorsatix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.lorsatix.app.R;

import java.util.Calendar;

public class DateTimePicker extends AlertDialog{
	
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	public static final int IS_12_HOUR = 0;
	public static final int IS_24_HOUR = 1;
	
	private Context context;

	/**
	 * 显示日期和时间及设置为24小时制
	 * @param context
	 */
	public DateTimePicker(Context context) {
		super(context);
		this.context = context;
		init(true, true, IS_24_HOUR);
	}

	/**
	 * 是否显示日期和时间，及设置为24小时制
	 * @param context
	 * @param showDate 是否显示日期
	 * @param showTime 是否显示时间
	 * */
	public DateTimePicker(Context context, Boolean showDate, Boolean showTime) {
		super(context);
		this.context = context;
		init(showDate, showTime, IS_24_HOUR);
	}
	
	/**
	 * 是否显示日期和时间，及设置小时类型
	 * @param context
	 * @param showDate 是否显示日期
	 * @param showTime 是否显示时间
	 * @param hourType 设置小时类型
	 * */
	public DateTimePicker(Context context, Boolean showDate, Boolean showTime, int hourType) {
		super(context);
		this.context = context;
		init(showDate, showTime, hourType);
	}

	/**
	 * 初始化时间和日期选择控件
	 * @param showDate 是否显示日期
	 * @param showTime 是否显示时间
	 * @param hourType 设置小时类型
	 */
	private void init(boolean showDate, boolean showTime, int hourType) {
		setTitle(context.getResources().getString(R.string.datetime));//设置标题
		View view = View.inflate(context, R.layout.date_time_picker, null);
		setView(view);
		
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		
		Calendar date = Calendar.getInstance();//获取当前时间
		
		if (showDate) {
			datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
		} else {
			datePicker.setVisibility(View.GONE);
			view.findViewById(R.id.date_text).setVisibility(View.GONE);
		}
		
		if (showTime) {
			timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
			// Only the minute is set here; the hour is set below according to hourType.
			timePicker.setCurrentMinute(date.get(Calendar.MINUTE));

			if (hourType == IS_24_HOUR) {
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
			} else {
				timePicker.setIs24HourView(false);
				// The picker takes 0 to 23 in 12-hour view too, and shows the AM/PM part itself.
				timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));//设置当前小时
			}
		} else {
			timePicker.setVisibility(View.GONE);
			view.findViewById(R.id.time_text).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 获取日期时间
	 * @param format 格式化日期
	 * @return DateTime 格式化日期时间字符串
	 */
	public String getDateTime(String format) {
		
		int year = datePicker.getYear();
		// DatePicker months are 0-based, so add 1 for display, e.g. 0 becomes "01".
		int month = datePicker.getMonth() + 1;
		int day = datePicker.getDayOfMonth();

		int min = timePicker.getCurrentMinute();
		int hour24 = timePicker.getCurrentHour();
		int hour12 = hour24;

		// Hour 0 stays 0 instead of 12, and 12 stays 12.
		if (hour24 > 12)
			hour12 = hour24 - 12;

		// Each replace acts on the output of the previous one, so letters brought in by earlier
		// values are also replaced; letters not listed stay as written.
		String DateTime = format
				.replace("Y", String.valueOf(year)) // 年份
				.replace("m", String.format("%1$02d", month)) // 月份
				.replace("d", String.format("%1$02d", day)) // 日
				.replace("H", String.format("%1$02d", hour24)) // 24小时
				.replace("h", String.format("%1$02d", hour12)) // 12小时
				.replace("i", String.format("%1$02d", min));// 分钟

		// Hour 12 (noon) counts as afternoon.
		if (hour24 < 12)
			DateTime = DateTime.replace("a", "上午").replace("A", "AM");
		else
			DateTime = DateTime.replace("a", "下午").replace("A", "PM");

		return DateTime;
	}

	/**
	 * 设置确定按钮
	 * @param listener
	 */
	public void setPositiveButton(final DialogInterface.OnClickListener listener) {
		this.setButton(context.getResources().getString(R.string.btn_positive),listener);
	}
	
	/**
	 * 设置确定按钮
	 * @param constants
	 * @param listener
	 */
	public void setPositiveButton(CharSequence constants, final DialogInterface.OnClickListener listener) {
		this.setButton(constants,listener);
	}

	/**
	 * 设置取消按钮
	 * @param listener
	 */
	public void setNegativeButton(final DialogInterface.OnClickListener listener) {
		// setButton3 fills the neutral slot, which is what serves as cancel here.
		this.setButton3(context.getResources().getString(R.string.btn_negative),listener);
	}
	
	/**
	 * 设置取消按钮
	 * @param constants
	 * @param listener
	 */
	public void setNegativeButton(CharSequence constants, final DialogInterface.OnClickListener listener) {
		this.setButton3(constants,listener);
	}
}
