package cn.lorsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.WfTodoData;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

//待办列表
public class WfTodoList extends BaseActivity {

    /**
     * The adapter holds this list object, so it is cleared and appended in place and never
     * reassigned.
     */
    private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
    private SimpleAdapter mAdapter;
    private PullToRefreshListView mListView;
    private MyTask mTask;
    private ImageView iv_search;
    private EditText et_search;
    private RelativeLayout rl_search;

    // 分页起始位置：起始位置
    private int start = 0;

    // 分页起始位置：当前动作开启的位置
    private int current_start = start;

    // 当前动作：0刷新，1加载更多
    private int current_action = 0;

    /**
     * The filter is kept between requests, so refresh and load-more reuse the last submitted
     * search until a new search replaces it.
     */
    private String search_content = "";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent restarts from offset 0 as a refresh but keeps the current search text.
        current_action = 0;
        current_start = 0;
        mListView.setStateToRefresh();
        loadData();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wf_todo_list);

        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        et_search = (EditText) findViewById(R.id.et_search);
        iv_search = (ImageView) findViewById(R.id.iv_search);
        rl_search.setVisibility(View.VISIBLE);


        et_search
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Searching starts a fresh list from the first page.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The text is read only when the search action fires; text typed but
                            // not submitted is not sent.
                            search_content = et_search.getText()
                                    .toString();
                            current_action = 0;
                            current_start = 0;
                            mListView.setStateToRefresh();
                            InputMethodManager inputMethodManager = (InputMethodManager) et_search
                                    .getContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);

                            inputMethodManager.hideSoftInputFromWindow(
                                    WfTodoList.this.getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);

                            loadData();
                            // Returning true marks the search action as handled; other editor
                            // actions fall through with false.
                            return true;
                        }
                        return false;
                    }
                });

        mListView = (PullToRefreshListView) findViewById(R.id.wf_todo_list);
        mListView.setStateToRefresh();
        // 标题栏
        NavBar tbar = new NavBar(this);
        tbar.setTitle(getResources().getString(R.string.title_wf_todo));
        tbar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.gotoActivity(WfTodoList.this, Main.class);
            }
        });

        setModel();
        setEvent();
        loadData();
    }

    private void setModel() {
        mAdapter = new SimpleAdapter(this, mData,
                R.layout.wf_todo_list_item, new String[] { "flowName",
                "flowNumber", "posttime", "userName" }, new int[] {
                R.id.todo_list_flowName, R.id.todo_list_flowNumber,
                R.id.todo_list_posttime, R.id.todo_list_userName });
        mListView.setAdapter(mAdapter);
    }

    private void setEvent() {
        // 下拉刷新
        mListView
                .setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-down always asks for the first page again, whatever has been
                        // loaded so far.
                        current_action = 0;
                        current_start = 0;
                        loadData();
                    }
                });

        // 上拉加载
        mListView.setonLoadListener(new PullToRefreshListView.OnLoadListener() {

            @Override
            public void onLoad() {
                current_action = 1;
                // Load-more asks from start, the offset just past the pages already received.
                current_start = start;
                loadData();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int posttion, long id) {
                // The position is shifted down by one before indexing mData. Missing or
                // non-numeric ids throw during the parse below.
                Map<String, String> item = mData.get(posttion - 1);
                int uFlowId = Integer.parseInt(item.get("uFlowId").toString());
                int uStepId = Integer.parseInt(item.get("uStepId").toString());
                int flowId = Integer.parseInt(item.get("flowId").toString());

                Intent intent = new Intent();
                intent.setClass(WfTodoList.this, WfForm.class);
                intent.putExtra("from", "todo");
                intent.putExtra("uFlowId", uFlowId);
                intent.putExtra("flowId", flowId);
                intent.putExtra("uStepId", uStepId);
                startActivity(intent);
            }
        });

    }

    private void loadData() {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        mTask = new MyTask();
        mTask.execute();
    }

    class MyTask extends AsyncTask<String, Integer, WfTodoData> {
        @Override
        protected WfTodoData doInBackground(String... params) {
            HttpUtils http = new HttpUtils();
            // current_start and search_content are read on the worker thread when the task runs,
            // not when loadData is called.
            http.addParam("start", current_start);
            http.addParam("flowNumber", search_content);
            // This page size must match the 15 that onPostExecute adds to start.
            http.addParam("limit", 15);
            String response = http.postRequest(WfTodoList.this, AppContext.getInstance().getUrls().WF_TODO_LIST);
            WfTodoData entity = new WfTodoData();
            try {
                entity.parse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return entity;
        }

        @Override
        protected void onPostExecute(WfTodoData entity) {
            // The offset advances only when the request succeeded.
            if (current_action == 0) {
                mListView.onRefreshComplete();
                // Example: a successful refresh sets start to 15; two successful load-mores make
                // it 30 and then 45, so the next load-more requests start=45. A failure leaves
                // start unchanged, so retrying asks for the same page.
                if (entity.isSuccess()) start = 15;
            } else if (current_action == 1) {
                mListView.onLoadComplete();
                // start moves by the full page size even if fewer than 15 rows came back.
                if (entity.isSuccess()) start += 15;
            }

            if (entity.isSuccess()) {
                if (current_action == 0) {
                    // Only a refresh drops old rows; a load-more appends after them.
                    mData.clear();
                }
                mData.addAll(entity.toList());
                mAdapter.notifyDataSetChanged();
            } else {
                // On failure the rows already shown stay in place.
                UIHelper.showNetworkException(WfTodoList.this, entity.getMsg());
            }
        }
    }
}
