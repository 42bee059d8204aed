/*
 * Shows one inbox message. onCreate reads the message id passed as the eid extra, turns on the nav
 * bar's loading state and starts MyTask. MyTask posts the id with folder inbox to the detail URL
 * and parses the reply into an Email. On the UI thread, onPostExecute clears the loading state and
 * either fills the title, sender, receiver, time, HTML body, attachment list and optional CC row,
 * or shows a load-failure toast. The write button opens EmailSend as a reply to the same id.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorsatix.adapter.AttachAdapter;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Email;
import cn.lorsatix.utils.DateUtils;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import org.json.JSONException;

/**
 * 邮件详情页
 */
public class EmailInfo extends BaseActivity {
    private NavBar mNavBar;
    /**
     * Message id from the eid extra; both the reply button and MyTask read it.
     */
    private int eid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_info);

        mNavBar = new NavBar(this);
        mNavBar.setTitle(this.getResources().getString(R.string.title_email_view));
        //点击返回按钮回到邮件收件箱页面
        mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.gotoActivity(EmailInfo.this, EmailInbox.class);
            }
        });
        mNavBar.addBtn(NavBar.BTN_WRITE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmailInfo.this, EmailSend.class);
                intent.putExtra("send_type", EmailSend.SEND_TYPE_REPLY);
                // eid is read at click time, so it already holds the value that onCreate assigns
                // below.
                intent.putExtra("email_id", eid);
                startActivity(intent);
            }
        });

        //加载数据时显示进度条
        mNavBar.isLoading(true);
        // Falls back to 0 when the extra is missing; EmailInbox puts the id parsed from the tapped
        // row's id field.
        eid = this.getIntent().getIntExtra("eid", 0);
        MyTask mTask = new MyTask();
        mTask.execute();
    }

    class MyTask extends AsyncTask<String, Integer, Email> {

        @Override
        protected Email doInBackground(String... params) {
            HttpUtils http = new HttpUtils();
            // The id is sent as a string parameter together with the inbox folder.
            http.addParam("id", String.valueOf(eid));
            http.addParam("folder", "inbox");
            String responseText = http.postRequest(EmailInfo.this,
                    AppContext.getInstance().getUrls().EMAIL_INFO);
            Email entity = new Email();
            // A parse error is only printed; onPostExecute then decides on isSuccess.
            try {
                entity.parse(responseText);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return entity;
        }

        @Override
        protected void onPostExecute(Email entity) {
            //数据加载完毕隐藏进度条
            mNavBar.isLoading(false);
            if (entity.isSuccess()) {
                TextView tv_title = (TextView) findViewById(R.id.email_info_title);
                TextView tv_sender = (TextView) findViewById(R.id.email_info_sender);
                TextView tv_receiver = (TextView) findViewById(R.id.email_info_receiver);
                TextView tv_posttime = (TextView) findViewById(R.id.email_info_posttime);
                WebView wb_content = (WebView) findViewById(R.id.email_info_content);
                // Attachments are shown in a ListView through an AttachAdapter built from the
                // parsed attachment list.
                ListView attachGv = (ListView) findViewById(R.id.listView1);
                AttachAdapter adapter = new AttachAdapter(entity.getAttachs(), EmailInfo.this);
                attachGv.setAdapter(adapter);

                // DateUtils formats the posttime string from the response with a year, month, day,
                // hour and minute pattern.
                String posttime = DateUtils.Timestamp2Date(entity.getPosttime().toString(), "yyyy年MM月dd日 HH时mm分");
                String content = entity.getContent().toString();

                tv_title.setText(entity.getTitle().toString());
                tv_sender.setText(entity.getSender().toString());
                tv_receiver.setText(entity.getReceiver().toString());
                tv_posttime.setText(posttime);

                // 将HTML数据显示到WebView
                wb_content.loadDataWithBaseURL("", content, "text/html", "utf-8", "");

                //有抄送人时显示抄送信息
                String cc = entity.getCcname().toString();
                // The CC label and value only become visible here; otherwise they keep their
                // layout state.
                if (cc.isEmpty() == false) {
                    TextView tv_cc = (TextView) findViewById(R.id.email_info_cc);
                    TextView label = (TextView) findViewById(R.id.email_cc_label);
                    label.setVisibility(View.VISIBLE);
                    tv_cc.setVisibility(View.VISIBLE);
                    tv_cc.setText(cc);
                }
            } else {
                // On failure no view is filled, so the screen keeps its layout defaults and only
                // the toast appears.
                UIHelper.showToast(EmailInfo.this, EmailInfo.this.getString(R.string.load_failure));
            }
        }
    }
}
