/*
 * Shows a contact book as an always-expanded list grouped by initial, with three tabs and a name
 * search. A tab click or the search action clears the shown list, cancels any unfinished load or
 * search, and starts one AsyncTask. That task fetches JSON from the address-book API off the UI
 * thread and groups the rows by uppercased firstWord in a TreeMap. On the UI thread, showLoaded
 * copies that map into the group and user lists, the adapter is notified and every group is
 * expanded. Tab loads are cached per type, while searches always go to the server and leave the
 * cache alone.
 */
package cn.lorsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.lorsatix.adapter.AddrBookAdapter;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddrBook extends BaseActivity {
	/**
	 * Tab codes: each picks the task name sent to the server, and AddrBookInfo reads the same
	 * values from the "type" extra to choose its URL and layout.
	 */
	public static final int ADDR_BOOK_MY = 0;
	public static final int ADDR_BOOK_INSIDE = 1;
	public static final int ADDR_BOOK_COMMON = 2;
	
	private Button btn_my;
	private Button btn_inside;
	private Button btn_common;
	private ExpandableListView addrBookList;
	
	private AddrBookAdapter addrBookAdapter;
	/**
	 * Group titles (initials) for the adapter; user.get(i) holds the contacts of group.get(i), so
	 * the two lists are always filled and cleared together.
	 */
	private List<String> group;
	private List<List<Map<String, String>>> user;
	/**
	 * Per-type caches of a full load, keyed by initial: null until a load for that type succeeds,
	 * then reused on every later visit to the tab, since nothing here resets them.
	 */
	private Map<String, ArrayList<Map<String, String>>> myAddrBookData;
	private Map<String, ArrayList<Map<String, String>>> insideAddrBookData;
	private Map<String, ArrayList<Map<String, String>>> commonAddrBookData;
	/**
	 * Selected tab, one of the ADDR_BOOK_ constants; it picks the cache and task name a load uses
	 * and is sent along when a contact is opened.
	 */
	private int curAddrBookType;
	private EditText searchContactEt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
		setContentView(R.layout.addr_book);
		searchContactEt = (EditText) findViewById(R.id.editText1);
		btn_my = (Button) findViewById(R.id.addr_book_my);
		btn_inside = (Button) findViewById(R.id.addr_book_inside);
		btn_common = (Button) findViewById(R.id.addr_book_common);
		addrBookList = (ExpandableListView) findViewById(R.id.addr_book_list);
		group = new ArrayList<String>();
		user = new ArrayList<List<Map<String, String>>>();
		// The adapter gets the same list objects that showLoaded fills later; the code refills
		// them in place rather than reassigning them.
		addrBookAdapter = new AddrBookAdapter(this, group, user);
		
		initView();
		loadData();
	}

	private void initView() {
		// 构造NavBar类
		NavBar nav = new NavBar(this); 
		// 设置标题
		nav.setTitle(getResources().getString(R.string.title_addr_book));
		// 返回按钮
		nav.addBtn(NavBar.BTN_BACK, new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(AddrBook.this, Main.class);				
			}
		});
		btn_my.setOnClickListener(cataBtnClick(btn_my));
		btn_inside.setOnClickListener(cataBtnClick(btn_inside));
		btn_common.setOnClickListener(cataBtnClick(btn_common));
		
		// The selected tab is marked by disabling its button; at start that is the my tab,
		// matching curAddrBookType.
		btn_my.setEnabled(false);
		curAddrBookType = ADDR_BOOK_MY;
		
		addrBookList.setGroupIndicator(null); // 去掉默认带的箭头
		addrBookList.setAdapter(addrBookAdapter);
		// Collapsing is undone at once, so together with the expand loops after each load every
		// group stays open.
		addrBookList.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// 分组不能被折叠
				addrBookList.expandGroup(groupPosition);
			}
		});
		addrBookList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Each contact's id is stored as a string; parseInt turns it into the int extra
				// that AddrBookInfo reads with getIntExtra("uid"). The positions index the same
				// user lists the adapter shows.
				int uid = Integer.parseInt(user.get(groupPosition).get(childPosition).get("id"));
				Intent intent = new Intent(AddrBook.this, AddrBookInfo.class);
				intent.putExtra("uid", uid);
				intent.putExtra("type", curAddrBookType);
				startActivity(intent);

				return false;
			}
		});
		searchContactEt.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isHandled = false;
				// Only the keyboard search action starts a search; returning true consumes it, and
				// other actions fall through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏虚拟键盘
					InputMethodManager imm = (InputMethodManager) searchContactEt.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					loadSearchData();
					isHandled = true;
				}
				return isHandled;
			}
		});
	}
	
	/**
	 * Clears the shown list before starting a new search so old results are not mixed in. A
	 * still-running search or book load is cancelled, and the search replaces it.
	 */
	protected void loadSearchData() {
		if (group.size() > 0) {
			group.clear();
			user.clear();
			addrBookAdapter.notifyDataSetChanged();
		}
		
		// With cancel(true), AsyncTask skips onPostExecute, so a cancelled task cannot append its
		// groups after the list was cleared.
		if (loadSearchAddrBookTask != null && loadSearchAddrBookTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadSearchAddrBookTask.cancel(true);
		}	
		if (loadAddrBookTask != null && loadAddrBookTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAddrBookTask.cancel(true);
		}
		loadSearchAddrBookTask = new LoadSearchAddrBookTask();
		loadSearchAddrBookTask.execute();
	}
	
	/**
	 * Copies the groups that a task loaded into the adapter's lists, on the UI thread, right
	 * before the adapter is told. TreeMap keys come out sorted, so groups appear in alphabetical
	 * order of their initial.
	 */
	private void showLoaded(Map<String, ArrayList<Map<String, String>>> loaded) {
		// Appends rather than replaces, so callers clear both lists first or groups would repeat.
		// Example: {"B":[Bo], "A":[Al, Ann]} gives group [A, B] and user [[Al, Ann], [Bo]].
		for (String key : loaded.keySet()) {
			group.add(key);
			user.add(loaded.get(key));
		}
	}

	/**
	 * Same clearing and cancelling as loadSearchData, then loads the current type, from cache when
	 * available. With an item-less group list the clear and notify are skipped.
	 */
	private void loadData() {
		if (group.size() > 0) {
			group.clear();
			user.clear();
			addrBookAdapter.notifyDataSetChanged();
		}
		
		if (loadAddrBookTask != null && loadAddrBookTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadAddrBookTask.cancel(true);
		}	
		if (loadSearchAddrBookTask != null && loadSearchAddrBookTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadSearchAddrBookTask.cancel(true);
		}
		loadAddrBookTask = new LoadAddrBookTask();
		loadAddrBookTask.execute();
	}
	
	private OnClickListener cataBtnClick(final Button btn) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the search text means a tab switch shows that tab's full list, not the
				// last search.
				searchContactEt.setText(""); 
				// Exactly one button ends up disabled, the one just clicked, and curAddrBookType
				// is set before loadData so the new task reads the new tab.
				if (btn == btn_my) {
					btn_my.setEnabled(false);
					btn_inside.setEnabled(true);
					btn_common.setEnabled(true);
					curAddrBookType = ADDR_BOOK_MY;
				} else if (btn == btn_inside) {
					btn_my.setEnabled(true);
					btn_inside.setEnabled(false);
					btn_common.setEnabled(true);
					curAddrBookType = ADDR_BOOK_INSIDE;
				} else if (btn == btn_common) {
					btn_my.setEnabled(true);
					btn_inside.setEnabled(true);
					btn_common.setEnabled(false);
					curAddrBookType = ADDR_BOOK_COMMON;
				}
				
				loadData();

				
			}
		};
	}
	
	private LoadAddrBookTask loadAddrBookTask;
	/**
	 * The type is read when the task is created, so a tab chosen while it loads does not get its
	 * contacts. The task loads on the background thread; onPostExecute fills group and user and
	 * notifies the adapter.
	 */
	class LoadAddrBookTask extends AsyncTask<String, Integer, Boolean> {
		// 创建任务时的通讯录类型，取回的数据存入该类型的缓存
		private final int type = curAddrBookType;
		// groups fetched by this task, shown in onPostExecute
		private Map<String, ArrayList<Map<String, String>>> loaded;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success;
			switch (type) {
			case ADDR_BOOK_MY:
				success = getData(myAddrBookData, "getMyAddress");
				break;
			case ADDR_BOOK_INSIDE:
				success = getData(insideAddrBookData, "getInsideAddress");
				break;
			case ADDR_BOOK_COMMON:
				success = getData(commonAddrBookData, "getOutsideAddress");
				break;
			default:
				success = false;
				break;
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// The lists were emptied by loadData or loadSearchData before this task began, so
			// showLoaded fills them from empty before the adapter is told and the groups are
			// expanded.
			if (isSuccess) {
				showLoaded(loaded);
				addrBookAdapter.notifyDataSetChanged();	
						
				int gsize = group.size();
				for (int i = 0; i < gsize; i++) {
				    addrBookList.expandGroup(i);
				}
			} else {
				UIHelper.showToast(AddrBook.this, getString(R.string.load_failure));
			}
		}
		
		/**
		 * Takes the groups from the cache, or fetches and stores into the field for the
		 * current type on the first load. A failed fetch returns false and leaves the cache null,
		 * so the next load tries again.
		 */
		private boolean getData(Map<String, ArrayList<Map<String, String>>> linkman, String task) {
			boolean success = false;
			// linkman is only a copy of the field's reference, so assigning it does not update the
			// cache; the switch below stores the fetched map in the field for this task's type.
			if (linkman == null) {
				linkman = request(task);
				if (linkman == null) return success;

				switch (type) {
				case ADDR_BOOK_MY:
					myAddrBookData = linkman;
					break;
				case ADDR_BOOK_INSIDE:
					insideAddrBookData = linkman;
					break;
				case ADDR_BOOK_COMMON:
					commonAddrBookData = linkman;
					break;
				default:
					return success;
				}
			}
			
			loaded = linkman;
			success = true;
			return success;
		}
		
		private Map<String, ArrayList<Map<String, String>>> request(String task) {
			Map<String, ArrayList<Map<String, String>>> linkman = new TreeMap<String, ArrayList<Map<String, String>>>();
			HttpUtils http = new HttpUtils();
			String strResult = http.getRequest(AddrBook.this, AppContext.getInstance().getUrls().URL_API_INDEX + "?app=user&func=addressbook&action=default&task=" + task);
		
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				// Boolean.valueOf is true only for the text "true" in any letter case, so a JSON
				// true passes, while any other value or a missing flag gives null and a failed
				// load.
				Boolean success = Boolean.valueOf(jsonObject.optString("success", "false"));
				if (success) {
					JSONArray data = jsonObject.getJSONArray("data");
					int dsize = data.length();
					for (int i = 0; i < dsize; i++) {						
						Map<String, String> item = new HashMap<String, String>();
						JSONObject row = (JSONObject) data.opt(i);
						item.put("id", row.optString("id"));
						item.put("phone", row.optString("mobile"));
						item.put("name", row.optString("name"));
						// Uppercasing merges "a" and "A" rows into one group, and rows keep server
						// order inside a group. Example: firstWord values b, a, B give A:[row 2]
						// and B:[row 1, row 3].
						String firstWord = row.optString("firstWord").toUpperCase();
						if (linkman.containsKey(firstWord)) {
							linkman.get(firstWord).add(item);
						} else {
							List<Map<String, String>> items = new ArrayList<Map<String, String>>();
							items.add(item);
							linkman.put(firstWord, (ArrayList<Map<String, String>>)items);
						}
					}
					return linkman;
				} else {
					return null;
				}		
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	private LoadSearchAddrBookTask loadSearchAddrBookTask;
	/**
	 * Search counterpart of LoadAddrBookTask with the same grouping and display. It reads
	 * curAddrBookType when doInBackground runs, sends the search text, and neither reads nor fills
	 * the per-type caches.
	 */
	class LoadSearchAddrBookTask extends AsyncTask<String, Integer, Boolean> {
		private Map<String, ArrayList<Map<String, String>>> loaded;
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success;
			switch (curAddrBookType) {
			case ADDR_BOOK_MY:
				success = getSearchData("getMyAddress");
				break;
			case ADDR_BOOK_INSIDE:
				success = getSearchData("getInsideAddress");
				break;
			case ADDR_BOOK_COMMON:
				success = getSearchData("getOutsideAddress");
				break;
			default:
				success = false;
				break;
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (isSuccess) {
				showLoaded(loaded);
				addrBookAdapter.notifyDataSetChanged();	
						
				int gsize = group.size();
				for (int i = 0; i < gsize; i++) {
				    addrBookList.expandGroup(i);
				}
			} else {
				UIHelper.showToast(AddrBook.this, getString(R.string.load_failure));
			}
		}
		
		private boolean getSearchData(String task) {
			Map<String, ArrayList<Map<String, String>>> linkman = requestSearch(task);
			if (linkman != null) {
				loaded = linkman;
				return true;
			}
			
			return false;
		}
		
		private Map<String, ArrayList<Map<String, String>>> requestSearch(String task) {
			Map<String, ArrayList<Map<String, String>>> linkman = new TreeMap<String, ArrayList<Map<String, String>>>();
			HttpUtils http = new HttpUtils();
			// The text typed in the box is appended as it stands as the truename parameter.
			String strResult = http.getRequest(AddrBook.this, AppContext.getInstance().getUrls().URL_API_INDEX + "?app=user&func=addressbook&action=default&task=" + task + "&truename=" + searchContactEt.getText().toString());
		
			try {
				JSONObject jsonObject = new JSONObject(strResult);
				Boolean success = Boolean.valueOf(jsonObject.optString("success", "false"));
				if (success) {
					JSONArray data = jsonObject.getJSONArray("data");
					int dsize = data.length();
					for (int i = 0; i < dsize; i++) {						
						Map<String, String> item = new HashMap<String, String>();
						JSONObject row = (JSONObject) data.opt(i);
						item.put("id", row.optString("id"));
						item.put("phone", row.optString("mobile"));
						item.put("name", row.optString("name"));
						String firstWord = row.optString("firstWord").toUpperCase();
						if (linkman.containsKey(firstWord)) {
							linkman.get(firstWord).add(item);
						} else {
							List<Map<String, String>> items = new ArrayList<Map<String, String>>();
							items.add(item);
							linkman.put(firstWord, (ArrayList<Map<String, String>>)items);
						}
					}
					return linkman;
				} else {
					return null;
				}		
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
