/*
 * Lets the user pick a start and an end date-time, sends both to the server and returns the
 * server's answer to the calling screen. onStartTime and onEndTime open a picker dialog and store
 * the chosen instant in startTime or endTime, where 0 means nothing has been chosen yet. The nav
 * bar's confirm button checks both values, then starts MyTask, which posts them off the UI thread.
 * MyTask's onPostExecute parses the reply and either finishes with RESULT_OK and the returned
 * period as extras, or shows the server's message.
 */
package cn.lorsatix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.custom.widget.DateTimePickerDialog;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.DateTimePicker;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择开始结束时间
 *
 */
public class SelectStartEndTimeActivity extends Activity {

    private DateTimePicker mDateTimePicker;

    private NavBar mNavBar;
    private LoadMask mLoadMask;
    /**
     * The request started by the last confirm tap; it is replaced on every tap that passes
     * validation.
     */
    private MyTask mTask;

    private String format = "yy-MM-dd HH:mm:ss";
    /**
     * Both times are milliseconds since the epoch. The value 0 is the "not chosen" marker, which
     * the confirm check and the dialogs' initial value both test.
     */
    private long startTime;
    private long endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_start_dnd_time);

        // Created before initView so the confirm handler can show it.
        mLoadMask = new LoadMask(this);

        initView();
    }

    private void initView() {

        mNavBar = new NavBar(this);
        mNavBar.setTitle(this.getResources().getString(R.string.title_select_time));

        mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNavBar.addBtn(NavBar.BTN_SURE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start time is checked first, so if neither time is set only the start prompt
                // appears.
                if (startTime == 0) {
                    Toast.makeText(SelectStartEndTimeActivity.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
                } else if (endTime == 0) {
                    Toast.makeText(SelectStartEndTimeActivity.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
                } else {
                    // A request still pending or running is cancelled, so its onPostExecute does
                    // not run and only the newest reply is handled.
                    if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
                        mTask.cancel(true);
                    }

                    mTask = new MyTask();
                    // The mask is shown before the task starts and is dismissed in onPostExecute.
                    mLoadMask.show();
                    mTask.execute();
                }
            }
        });
    }

    /**
     * Opens the picker at the current time if no start has been chosen, or else at the previous
     * choice. The view is cast to Button, so it must be the button that shows the chosen time.
     */
    public void onStartTime(final View view) {
        DateTimePickerDialog dialog = new DateTimePickerDialog(new ContextThemeWrapper(SelectStartEndTimeActivity.this,
                R.style.AppointThemeLight), startTime == 0 ? System.currentTimeMillis() : startTime);
        dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {

            @Override
            public void OnDateTimeSet(AlertDialog dialog, long date) {
                // Stores the new start time and writes its minute-precision text onto the tapped
                // button.
                startTime = date;
                ((Button) view).setText(getDateText(startTime));
            }
        });

        dialog.show();
    }

    /**
     * Same as onStartTime, but for endTime.
     */
    public void onEndTime(final View view) {
        DateTimePickerDialog dialog = new DateTimePickerDialog(new ContextThemeWrapper(SelectStartEndTimeActivity.this,
                R.style.AppointThemeLight), endTime == 0 ? System.currentTimeMillis() : endTime);
        dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {

            @Override
            public void OnDateTimeSet(AlertDialog dialog, long date) {
                endTime = date;
                ((Button) view).setText(getDateText(endTime));
            }
        });

        dialog.show();
    }

    /**
     * Formats milliseconds in the device's default time zone and drops the seconds. The same text
     * is shown on the buttons and sent to the server.
     */
    private String getDateText(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date d = new Date();
        d.setTime(time);
        return formatter.format(d);
    }

    class MyTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The request posts stime and etime as minute-precision strings and fieldsId from the
            // launching intent's "id" extra, which is null if that extra is absent.
            HttpUtils http = new HttpUtils();
            http.addParam("stime", getDateText(startTime));
            http.addParam("etime", getDateText(endTime));
            http.addParam("fieldsId", getIntent().getStringExtra("id"));

            return http.postRequest(SelectStartEndTimeActivity.this,
                    AppContext.getInstance().getUrls().SELECTSTARTENDTIME);
        }

        @Override
        protected void onPostExecute(String data) {
            // The mask is dismissed first, so it closes whatever the parsing below does.
            mLoadMask.dismiss();

            try {
                // A null or non-JSON reply makes this constructor throw JSONException. The outer
                // catch then only logs it, and the user sees nothing.
                JSONObject json = new JSONObject(data);
                try {

                    if (json.getBoolean("success")) {
                        // 成功则返回所选时间段
                        Intent intent = new Intent();
                        JSONObject j = json.getJSONObject("data");
                        intent.putExtra("days", j.getString("days"));
                        // Cuts each time at its last colon to drop the seconds, so a value ending
                        // "08:30:00" becomes one ending "08:30". A value with no colon makes
                        // substring throw, which lands in the inner catch.
                        intent.putExtra("stime", j.getString("stime").substring(0, j.getString("stime").lastIndexOf(":")));
                        intent.putExtra("etime", j.getString("etime").substring(0, j.getString("etime").lastIndexOf(":")));
                        intent.putExtra("fieldId", j.getString("fieldId"));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(SelectStartEndTimeActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Shows the server's message for any failure while reading "data". If "msg" is
                    // also missing, getString throws, and the outer catch handles that.
                    Toast.makeText(SelectStartEndTimeActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }
}
