/*
 * Shows the inbox as a paged list of 15 messages at a time, filtered by read state and by a title
 * search, and opens a message's detail screen on tap. Every trigger (the folder buttons, the
 * search key, pull-to-refresh, load-more and the first call in onCreate) sets the shared fields
 * current_action, current_start, search_content and curType, then calls loadData, which starts one
 * MyTask. The task posts those fields to the inbox URL. Back on the UI thread it either replaces
 * or extends mData and moves start, the offset that the next load-more will ask for.
 */
package cn.lorsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.EmailData;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EmailInbox extends BaseActivity {
    /**
     * Values for curType; onCreate starts on TYPE_UNREAD with btn_my disabled to match.
     */
    public static final int TYPE_UNREAD = 0;
    public static final int TYPE_READ = 1;
    private PullToRefreshListView mListView;
    //每次展示15条记录
    private int start = 0;
    /**
     * Offset actually sent with the next request: 0 for a refresh, search or folder switch, or a
     * copy of start for load-more.
     */
    private int current_start = start;
    /**
     * 0 means the result replaces the list and 1 means it is appended; onPostExecute also uses it
     * to close the matching refresh or load-more indicator.
     */
    private int current_action = 0;

    /**
     * Rows backing mAdapter, one map per message; the adapter shows title, posttime and sender,
     * and the item click reads id.
     */
    private List<Map<String, String>> mData = new ArrayList<>();
    private SimpleAdapter mAdapter;

    /**
     * The latest task; loadData cancels it if it is still running, and AsyncTask then skips its
     * onPostExecute, so an older reply cannot overwrite the list.
     */
    private MyTask mTask;
    private NavBar mNavBar;
    private EditText et_search;
    private Button btn_my, btn_inside; //未读、已读切换按钮
    /**
     * Title filter sent with every request; it stays empty until a search or folder switch reads
     * the box.
     */
    private String search_content = "";
    private int curType;//当前邮件类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //进入页面时始终隐藏软键盘
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.email_inbox_list);

        mListView = (PullToRefreshListView) findViewById(R.id.email_inbox_list);
        btn_my = (Button) findViewById(R.id.addr_book_my);
        btn_inside = (Button) findViewById(R.id.addr_book_inside);
        btn_my.setEnabled(false);
        curType = TYPE_UNREAD;
        btn_my.setOnClickListener(cataBtnClick(btn_my));
        btn_inside.setOnClickListener(cataBtnClick(btn_inside));

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) et_search.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(EmailInbox.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // The box text becomes the title filter for this request and for every later
                    // page until it is changed.
                    search_content = et_search.getText().toString();
                    // a search starts a fresh list from the first page
                    current_action = 0;
                    current_start = 0;
                    loadData();
                    return true;
                }
                // Other editor actions are not consumed and get the default handling.
                return false;
            }
        });

        mNavBar = new NavBar(this);
        mNavBar.setTitle(R.string.title_email);
        mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.gotoActivity(EmailInbox.this, Main.class);
            }
        });
        mNavBar.addBtn(NavBar.BTN_WRITE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.gotoActivity(EmailInbox.this, EmailSend.class);
            }
        });

        setModel();
        setEvent();
        loadData();
    }

    private View.OnClickListener cataBtnClick(final Button btn) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_search.setText("");//重置搜索框
                // Whichever button is disabled marks the selected folder: TYPE_UNREAD sends
                // isRead=0 and TYPE_READ sends isRead=1.
                if (btn == btn_my) {//未读按钮被点击，切换两个按钮的状态
                    btn_my.setEnabled(false);
                    btn_inside.setEnabled(true);
                    curType = TYPE_UNREAD;
                } else if (btn == btn_inside) {
                    btn_my.setEnabled(true);
                    btn_inside.setEnabled(false);
                    curType = TYPE_READ;
                }
                // The box was just cleared, so this sets search_content to empty and switching
                // folders drops any search.
                search_content = et_search.getText().toString();
                current_action = 0;
                current_start = 0;
                loadData();
            }
        };
    }

    private void setModel() {
        // mData is bound by reference, so rows added to or cleared from it show after
        // notifyDataSetChanged.
        mAdapter = new SimpleAdapter(this, mData, R.layout.email_inbox_list_item, new String[]{
                "title", "posttime", "sender"}, new int[]{R.id.email_info_title,
                R.id.email_info_posttime, R.id.email_info_sender});//这里的from来自email_inbox_list_item.xml中的命名
        mListView.setAdapter(mAdapter);
    }

    private void setEvent() {
        mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                current_action = 0;
                current_start = 0;//重置页数，从第一页刷新
                loadData();
            }
        });

        mListView.setonLoadListener(new PullToRefreshListView.OnLoadListener() {
            public void onLoad() {
                // Load-more asks for the offset kept in start, for example 15 after a refresh,
                // then 30 after one more successful page.
                current_action = 1;
                current_start = start;
                loadData();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int posttion, long id) {
                //列表首项为下拉刷新头部，所以位置需减一
                int eid = Integer.parseInt(mData.get(posttion - 1).get("id").toString());
                Intent intent = new Intent(EmailInbox.this, EmailInfo.class);
                intent.putExtra("eid", eid);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // 取消前一次任务
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }

        mListView.setStateToRefresh();

        mTask = new MyTask();
        mTask.execute();
    }

    class MyTask extends AsyncTask<String, Integer, EmailData> {

        @Override
        protected EmailData doInBackground(String... params) {
            HttpUtils http = new HttpUtils();
            // These fields are read on the background thread and hold whatever the last trigger
            // set before execute.
            http.addParam("start", current_start);
            http.addParam("title", search_content);
            // The page size of 15 matches the fixed steps that onPostExecute adds to start.
            http.addParam("limit", 15);
            switch (curType) {
                case TYPE_UNREAD:
                    http.addParam("isRead", "0");
                    //未读
                    break;
                case TYPE_READ:
                    http.addParam("isRead", "1");
                    //已读
                    break;
            }
            String response = http.postRequest(EmailInbox.this,
                    AppContext.getInstance().getUrls().EMAIL_INBOX);
            EmailData list = new EmailData();
            // A JSONException is only printed; the object is still returned and onPostExecute
            // branches on its isSuccess.
            try {
                list.parse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(EmailData list) {
            if (current_action == 0) {
                mListView.onRefreshComplete();
                // After a refresh the first 15 rows are on screen, so the next load-more starts at
                // 15; this is set whether or not the request succeeded.
                start = 15;
            } else if (current_action == 1) {
                mListView.onLoadComplete();
                // Only a page that came back moves the offset, so a failed page is asked for again
                // on the next "load more".
                if (list.isSuccess()) {
                    start += 15;
                }
            }

            if (list.isSuccess()) {
                // A refresh, search or folder switch replaces the rows, while a load-more appends
                // them after the ones already shown.
                if (current_action == 0) {
                    mData.clear();
                }
                mData.addAll(list.toList());
                mAdapter.notifyDataSetChanged();
            } else {
                // On failure mData is left as it was and the message from the response is shown.
                UIHelper.showNetworkException(EmailInbox.this, list.getMsg());
            }
        }
    }
}
