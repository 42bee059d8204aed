/*
 * Alert dialog wrapping a DateTimePicker. Each picker change is stored in mDate and shown in the
 * title, and the positive button passes mDate's time in milliseconds to the listener, if one is
 * set.
 */
package cn.lorsatix.custom.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.lorsatix.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框, 标题显示当前所选时间, 点确定时回调所选时间(毫秒)
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private DateTimePicker mDateTimePicker;
	/**
	 * Holds the current choice; it starts from the date passed in and is changed only by picker
	 * callbacks.
	 */
	private Calendar mDate = Calendar.getInstance();
	private OnDateTimeSetListener mOnDateTimeSetListener;

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}

	public DateTimePickerDialog(Context context, long date) {
		super(context);
		mDate.setTimeInMillis(date);
		mDateTimePicker = new DateTimePicker(context, date);
		setView(mDateTimePicker);
		mDateTimePicker.setOnDateTimeChangedListener(new DateTimePicker.OnDateTimeChangedListener() {
			@Override
			public void onDateTimeChanged(DateTimePicker view, int year, int monthOfYear,
					int dayOfMonth, int hour, int minute) {
				// The month is passed straight to Calendar.set, so it must be zero-based; seconds
				// and milliseconds are kept from the starting date.
				mDate.set(year, monthOfYear, dayOfMonth, hour, minute);
				updateTitle();
			}
		});
		// The dialog itself handles the positive button; the negative button has no listener and
		// only closes the dialog.
		setButton(BUTTON_POSITIVE, context.getString(R.string.btn_sure), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
		// Sets the title before any change, so it shows the starting date.
		updateTitle();
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener callBack) {
		mOnDateTimeSetListener = callBack;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mOnDateTimeSetListener != null) {
			mOnDateTimeSetListener.OnDateTimeSet(this, mDate.getTimeInMillis());
		}
	}

	private void updateTitle() {
		// Formats a 24-hour hour with no seconds, in the default locale and time zone.
		setTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mDate.getTime()));
	}
}
