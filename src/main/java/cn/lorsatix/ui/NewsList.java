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
import cn.lorsatix.entity.NewsData;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class NewsList extends BaseActivity {
	public static final int TYPE_UNREAD = 0;// 未读消息
	public static final int TYPE_READ = 1;// 已读消息

	private Button btn_my, btn_inside;
	private EditText searchEt;

	private PullToRefreshListView mListView;
	private SimpleAdapter mAdapter;
	private MyTask mTask;
	private LoadSearchNewsTask loadSearchNewsTask;

	private int start = 0, current_start = start, current_action = 0;
	private int curType;

	/**
	 * 缓存已加载的未读、已读新闻列表
	 */
	private List<Map<String, String>> mUnreadData = null;
	private List<Map<String, String>> mReadData = null;

	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();

	private boolean isLoadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.news_list);
		searchEt = ((EditText) findViewById(R.id.editText1));
		mListView = (PullToRefreshListView) findViewById(R.id.news_list);

		this.btn_my = (Button) findViewById(R.id.addr_book_my);
		this.btn_inside = (Button) findViewById(R.id.addr_book_inside);

		this.btn_my.setOnClickListener(cataBtnClick(this.btn_my));
		this.btn_inside.setOnClickListener(cataBtnClick(this.btn_inside));

		this.btn_my.setEnabled(false);
		this.curType = TYPE_UNREAD;
		NavBar nav = new NavBar(this);
		nav.setTitle(getResources().getString(R.string.title_news));
		nav.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(NewsList.this, Main.class);
			}
		});
		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean res = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager im = (InputMethodManager) searchEt.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					loadSearchData();
					res = true;
				}
				return res;
			}
		});
		this.setModel();
		this.setEvent();
		this.loadData();
	}

	/**
	 * A search clears the visible list and asks for rows from offset 0. Results go only into mData
	 * and are never written to the per-tab caches.
	 */
	protected void loadSearchData() {
		if (mData.size() > 0) {
			mData.clear();
			mAdapter.notifyDataSetChanged();// 先清空数据再加载
		}
		// Cancels a search still in progress, so results from an older query are not appended to
		// the new ones.
		if (loadSearchNewsTask != null && loadSearchNewsTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadSearchNewsTask.cancel(true);
		}
		current_start = 0;
		loadSearchNewsTask = new LoadSearchNewsTask();
		loadSearchNewsTask.execute();
	}

	private void setModel() {

		mAdapter = new SimpleAdapter(NewsList.this, mData, R.layout.news_list_item, new String[] { "title", "posttime" },
				new int[] { R.id.news_title, R.id.news_posttime });
		mListView.setAdapter(mAdapter);
	}

	private void setEvent() {
		mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh drops the cached list for the current tab only, so getData
				// fetches page one again. The other tab's cache is kept.
				current_action = 0;
				current_start = 0;

				switch (curType) {
				case TYPE_UNREAD:
					mUnreadData = null;
					break;
				case TYPE_READ:
					mReadData = null;
					break;
				}
				loadData();
			}
		});
		mListView.setonLoadListener(new PullToRefreshListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// Paging continues from start, which onPostExecute advances by 15 after each load that
				// succeeds. For example, after a refresh start is 15, and after two load-mores it is 45.
				current_action = 1;
				current_start = start;
				isLoadMore = true;
				loadData();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posttion, long id) {
				// The position is shifted down by one, which assumes the pull-to-refresh header
				// takes row 0.
				int nid = Integer.parseInt(mData.get((posttion - 1)).get("id").toString());
				Intent intent = new Intent(NewsList.this, NewsInfo.class);
				intent.putExtra("nid", nid);
				startActivity(intent);
			}
		});

	}

	/**
	 * Cancels any unfinished list task or search before starting a new one, so only the newest
	 * request ends up updating the shared list.
	 */
	private void loadData() {
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		if (loadSearchNewsTask != null && loadSearchNewsTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadSearchNewsTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	/**
	 * A null cache for the current tab means fetch the first page and store it as that tab's
	 * cache. A non-null cache with isLoadMore set means fetch the next page and append it. Any
	 * other non-null cache is shown again without a request. Returns false if the request gives
	 * null or the tab is unknown, and then mData keeps its old contents.
	 */
	private boolean getData(List<Map<String, String>> cache, String isRead) {
		if (cache == null) {
			// This runs on the background thread, so the list state change is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListView.setStateToRefresh();
				}
			});
			// 获取servlet访问后的数据
			List<Map<String, String>> mapList = request(isRead);
			if (mapList == null)
				return false;

			switch (curType) {
			case TYPE_UNREAD:
				mUnreadData = mapList;
				break;
			case TYPE_READ:
				mReadData = mapList;
				break;
			default:
				return false;
			}
		} else if (isLoadMore) {
			// 获取servlet访问后的数据
			List<Map<String, String>> mapList = request(isRead);
			if (mapList == null) {
				return false;
			} else
				switch (curType) {
				case TYPE_UNREAD:
					mUnreadData.addAll(mapList);
					break;
				case TYPE_READ:
					mReadData.addAll(mapList);
					break;
				default:
					return false;
				}
		}
		// Cleared here only when the load succeeds. After a failed load-more the flag stays set,
		// so the next load appends again.
		isLoadMore = false;
		return true;
	}

	/**
	 * Posts one page of up to 15 items starting at current_start. isRead is "0" for the unread tab
	 * and "1" for the read tab. A JSON parse failure is only logged; a reply without success gives
	 * null.
	 */
	private List<Map<String, String>> request(String isRead) {
		HttpUtils http = new HttpUtils();
		http.addParam("start", current_start);
		http.addParam("isRead", isRead);

		http.addParam("limit", 15);
		String json = http.postRequest(this, AppContext.getInstance().getUrls().NEWS_LIST);

		NewsData data = new NewsData();

		try {
			data.parse(json);
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		return data.isSuccess() ? data.toList() : null;
	}

	/**
	 * Switching tabs clears the search text and disables the selected button, so it cannot be
	 * pressed twice. It then shows that tab's cache, or fetches the tab's first page if no cache
	 * exists yet.
	 */
	private View.OnClickListener cataBtnClick(final Button btn) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEt.setText("");
				if (btn == btn_my) {
					btn_my.setEnabled(false);
					btn_inside.setEnabled(true);
					NewsList.this.curType = TYPE_UNREAD;

				} else if (btn == btn_inside) {
					btn_my.setEnabled(true);
					btn_inside.setEnabled(false);
					NewsList.this.curType = TYPE_READ;
				}
				current_action = 0;
				current_start = 0;
				isLoadMore = false;
				loadData();
			}
		};
	}

	/**
	 * 搜索获取数据线程
	 */
	class LoadSearchNewsTask extends AsyncTask<String, Integer, Boolean> {
		private List<Map<String, String>> searchResult;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;
			switch (curType) {
			case TYPE_UNREAD:
				res = getSearchData("0");
				break;

			case TYPE_READ:
				res = getSearchData("1");
				break;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {

			if (isSuccess) {
				mData.addAll(searchResult);
				mAdapter.notifyDataSetChanged();
			} else {
				UIHelper.showToast(NewsList.this, getString(R.string.load_failure));
			}
		}

		private boolean getSearchData(String isRead) {
			// 获取servlet访问后的数据
			searchResult = requestSearch(isRead);
			return searchResult != null;
		}

		private List<Map<String, String>> requestSearch(String isRead) {
			HttpUtils http = new HttpUtils();
			http.addParam("start", current_start);
			http.addParam("title", searchEt.getText().toString());
			http.addParam("isRead", isRead);

			http.addParam("limit", 15);
			String json = http.postRequest(NewsList.this, AppContext.getInstance().getUrls().NEWS_LIST);

			NewsData data = new NewsData();

			try {
				data.parse(json);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			return data.isSuccess() ? data.toList() : null;
		}
	}

	/**
	 * 获取数据线程
	 */
	class MyTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;
			switch (curType) {
			case TYPE_UNREAD:
				res = getData(mUnreadData, "0");
				break;
			case TYPE_READ:
				res = getData(mReadData, "1");
				break;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// A load-more moves the paging offset only when it succeeded.
			if (current_action == 0) {
				mListView.onRefreshComplete();
				// After a refresh or a tab switch the next load-more begins right after the rows
				// that the tab holds, 15 after a first page of 15.
				List<Map<String, String>> shown = curType == TYPE_UNREAD ? mUnreadData : mReadData;
				start = shown == null ? 0 : shown.size();
			} else if (current_action == 1) {
				mListView.onLoadComplete();
				if (isSuccess) {
					start += 15;
				}
			}

			if (isSuccess) {
				// mData is the adapter's backing list, so it is refilled in place, on the UI
				// thread, right before the adapter is told.
				mData.clear();
				mData.addAll(curType == TYPE_UNREAD ? mUnreadData : mReadData);
				mAdapter.notifyDataSetChanged();
			} else {
				UIHelper.showToast(NewsList.this, getString(R.string.load_failure));
			}

		}
	}

}
