package cn.lorsatix.custom.widget;

import android.content.Context;
import android.widget.FrameLayout;

import cn.lorsatix.app.R;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.NumberPicker.OnValueChangeListener;

public class DateTimePicker extends FrameLayout {

	/**
	 * The callback used to indicate the user changes the date time.
	 */
	public interface OnDateTimeChangedListener {

		/**
		 * Called upon a time change.
		 * 
		 * @param view
		 *            the view associated with this listener
		 * @param year
		 *            the selected year
		 * @param monthOfYear
		 *            the mouth of year the selected month (the index starting
		 *            from 0)
		 * @param dayOfMonth
		 *            the day of month that was set
		 * @param hour
		 *            the hour that was set
		 * @param minute
		 *            the minute that was set
		 */
		void onDateTimeChanged(DateTimePicker view, int year, int monthOfYear,
				int dayOfMonth, int hour, int minute);
	}

	/**
	 * the callback interface
	 */
	private OnDateTimeChangedListener mOnDateTimeChangedListener;

	/**
	 * the year of date time
	 */
	private int mYear;

	/**
	 * the mouth of date time
	 */
	private int mMouth;

	/**
	 * the day of month of date time
	 */
	private int mDay;

	/**
	 * the hour of date time
	 */
	private int mHour;

	/**
	 * the minute of date time
	 */
	private int mMinute;

	/**
	 * the view of year
	 */
	private final NumberPicker mYearSpinner;

	/**
	 * the view of mouth
	 */
	private final NumberPicker mMouthSpinner;

	/**
	 * the view of day
	 */
	private final NumberPicker mDaySpinner;

	/**
	 * the view of hour
	 */
	private final NumberPicker mHourSpinner;

	/**
	 * the view of minute
	 */
	private final NumberPicker mMinuteSpinner;

	/**
	 * the calendar
	 */
	private Calendar mDate = Calendar.getInstance();

	/**
	 * year changed listener
	 */
	private OnValueChangeListener mOnYearChangedListener = new OnValueChangeListener() {

		// Year steps have no wrap case, so the change is added as is. Calendar.add still clamps
		// the day, so Feb 29 plus one year becomes Feb 28.
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			mDate.add(Calendar.YEAR, newVal - oldVal);
			updateDate();
		}
	};

	/**
	 * 月份监听器
	 */
	private OnValueChangeListener mOnMouthChangedListener = new OnValueChangeListener() {

		// The spinner wraps from 12 to 1 and from 1 to 12. A jump of -11 is one step forward into
		// the next year, and +11 is one step back. Adding -11 or +11 months would move nearly a
		// year the wrong way.
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (newVal - oldVal == 11) {
				mDate.add(Calendar.MONTH, -1);
			} else if (newVal - oldVal == -11) {
				mDate.add(Calendar.MONTH, 1);
			} else {
				mDate.add(Calendar.MONTH, newVal - oldVal);
			}
			updateDate();
		}
	};

	/**
	 * 日期监听器
	 */
	private OnValueChangeListener mOnDayChangedListener = new OnValueChangeListener() {

		// The same wrap rule for days in the 1 to 31 range: 31 to 1 (-30) is one day forward, and
		// 1 to 31 (+30) is one day back. Calendar.add rolls the month as needed, so Jan 31 plus
		// one day is Feb 1.
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (newVal - oldVal == 30) {
				mDate.add(Calendar.DAY_OF_MONTH, -1);
			} else if (newVal - oldVal == -30) {
				mDate.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				mDate.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
			}
			updateDate();
		}
	};

	private OnValueChangeListener mOnHourChangedListener = new OnValueChangeListener() {

		// The same wrap rule for hours 0 to 23: 23 to 0 (-23) is one hour forward into the next
		// day.
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (newVal - oldVal == 23) {
				mDate.add(Calendar.HOUR_OF_DAY, -1);
			} else if (newVal - oldVal == -23) {
				mDate.add(Calendar.HOUR_OF_DAY, 1);
			} else {
				mDate.add(Calendar.HOUR_OF_DAY, newVal - oldVal);
			}
			updateDate();
		}
	};

	/**
	 * 分钟改变监听器
	 */
	private OnValueChangeListener mOnMinuteChangedListener = new OnValueChangeListener() {

		// The same wrap rule for minutes 0 to 59: 59 to 0 (-59) is one minute forward, carrying
		// into the hour.
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (newVal - oldVal == 59) {
				mDate.add(Calendar.MINUTE, -1);
			} else if (newVal - oldVal == -59) {
				mDate.add(Calendar.MINUTE, 1);
			} else {
				mDate.add(Calendar.MINUTE, newVal - oldVal);
			}
			updateDate();
		}
	};

	/**
	 * Builds the picker from a time in milliseconds. Each spinner is filled from mDate so it opens
	 * on that time; the year range is fixed at 1900 to 2100.
	 */
	public DateTimePicker(Context context, long time) {
		super(context);
		mDate.setTimeInMillis(time);
		// These fields hold the start time only; later changes are kept in mDate and never copied
		// back here.
		mYear = mDate.get(Calendar.YEAR);
		mMouth = mDate.get(Calendar.MONTH);
		mDay = mDate.get(Calendar.DAY_OF_MONTH);
		mHour = mDate.get(Calendar.HOUR_OF_DAY);
		mMinute = mDate.get(Calendar.MINUTE);
		inflate(context, R.layout.datedialog, this);
		// 年
		mYearSpinner = (NumberPicker) findViewById(R.id.year_date);
		mYearSpinner.setMinValue(1900);
		mYearSpinner.setMaxValue(2100);
		mYearSpinner.setValue(mYear);
		mYearSpinner.setOnValueChangedListener(mOnYearChangedListener);
		// 月
		mMouthSpinner = (NumberPicker) findViewById(R.id.mouth_date);
		mMouthSpinner.setMaxValue(12);
		mMouthSpinner.setMinValue(1);
		// Calendar months are zero-based but the spinner shows 1 to 12, so January (0) is shown as
		// 1.
		mMouthSpinner.setValue(mMouth + 1);
		mMouthSpinner.setOnValueChangedListener(mOnMouthChangedListener);
		// 日
		mDaySpinner = (NumberPicker) findViewById(R.id.day_date);
		// The day spinner always offers 1 to 31, whatever the month. Calendar.add in the day
		// listener carries any excess into the next month.
		mDaySpinner.setMaxValue(31);
		mDaySpinner.setMinValue(1);
		mDaySpinner.setValue(mDay);
		mDaySpinner.setOnValueChangedListener(mOnDayChangedListener);
		// 时
		mHourSpinner = (NumberPicker) findViewById(R.id.hour_date);
		mHourSpinner.setMaxValue(23);
		mHourSpinner.setMinValue(0);
		mHourSpinner.setValue(mHour);
		mHourSpinner.setOnValueChangedListener(mOnHourChangedListener);
		// 分
		mMinuteSpinner = (NumberPicker) findViewById(R.id.minute_date);
		mMinuteSpinner.setMaxValue(59);
		mMinuteSpinner.setMinValue(0);
		mMinuteSpinner.setValue(mMinute);
		mMinuteSpinner.setOnValueChangedListener(mOnMinuteChangedListener);
	}

	/**
	 * updateDate calls this listener on every spinner change, so it should be set before the user
	 * can scroll.
	 */
	public void setOnDateTimeChangedListener(OnDateTimeChangedListener callback) {
		mOnDateTimeChangedListener = callback;
	}

	/**
	 * Reports the new time, then pushes every field of mDate back to the spinners. A change in one
	 * field can carry into others, such as a day wrap moving the month, and each spinner must show
	 * it. The listener gets a zero-based month.
	 */
	private void updateDate() {
		mOnDateTimeChangedListener.onDateTimeChanged(DateTimePicker.this,
				mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH),
				mDate.get(Calendar.DAY_OF_MONTH),
				mDate.get(Calendar.HOUR_OF_DAY), mDate.get(Calendar.MINUTE));
		mYearSpinner.setValue(mDate.get(Calendar.YEAR));
		mMouthSpinner.setValue(mDate.get(Calendar.MONTH) + 1);
		mDaySpinner.setValue(mDate.get(Calendar.DAY_OF_MONTH));
		mHourSpinner.setValue(mDate.get(Calendar.HOUR_OF_DAY));
		mMinuteSpinner.setValue(mDate.get(Calendar.MINUTE));
	}
}
