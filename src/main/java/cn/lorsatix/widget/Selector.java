/*
 * A dialog that lets the user pick one or several entries of a kind chosen in the constructor,
 * from rows the server returns as a JSON array of label, notes and value. show() starts a
 * background load on first use, and the handler takes the reply, drops any that is not from the
 * newest request, and rebuilds the list through setChoiceView and one of two adapters. A search
 * replaces only the shown rows, while originalData keeps the full list for the next show(). Single
 * choice is a row position in singleChecked and multiple choice is value-keyed rows in allChecked;
 * getValue and getRawValue read them out.
 */
package cn.lorsatix.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Selector extends AlertDialog {
	/**
	 * Type codes for the constructor; each selects a title and the target name sent with the load
	 * request. Any other number leaves the title unset and requestTarget null.
	 */
	public static final int USER = 17;
	public static final int DEPT = 33;
	public static final int STATION = 49;
	public static final int JOB = 65;
	
	/**
	 * Position in data of the chosen row, or -1 for none; because it is an index, every swap of
	 * data must remap it.
	 */
	private int singleChecked = -1;
	private String searchContent = "";
	private BaseAdapter mAdapter;
	private ListView mList;
	private EditText et_search;
	private ImageView iv_search;
	/**
	 * Per-position checked flags, rebuilt from scratch on every setChoiceView call.
	 */
	private Map<Integer, Boolean> multiChecked;
	/**
	 * Keyed by the row's value string, so two rows with the same value share one entry and one
	 * checkbox state.
	 */
	private Map<String, Map<String, String>> allChecked; // 存放多选时需要保存的 map
	private Context context;
	private int selectorType;
	private boolean multiple;
	/**
	 * Values to preselect; setChoiceView reads them once and then clears them.
	 */
	private int[] defaultChecked;
	private List<Map<String, String>> originalData; // 存放所有数据
	private List<Map<String, String>> data; // 根据搜索出来的数据
	private String requestTarget;
	/**
	 * Snapshot of allChecked taken by getRawValue; show() copies it back, so ticks made after the
	 * last getRawValue are dropped when the dialog reopens.
	 */
	private Map<String, Map<String, String>> finalChecked;
	private int requests; // 请求次数, 只显示最后一次请求的数据
	
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Runs on the thread that created the dialog: the rows that a worker thread loaded
			// replace data here, together with the adapter, and only those of the last request.
			if (msg.what == 1) {
				// Each load stamps its message with the counter value it took, so if loads 1 and 2
				// overlap, the reply to 1 arrives with arg1 1 while requests is 2 and is ignored.
				if (msg.arg1 != requests) {
					return;
				}
				List<Map<String, String>> rows = (List<Map<String, String>>) msg.obj;
				// indexOf compares maps by content, so an equal row found at another position
				// moves the selection there; if the row is absent it yields -1 and the selection
				// is cleared.
				if (singleChecked != -1 && data != null) {
					// 单选的位置跟着选中的项走
					singleChecked = rows.indexOf(data.get(singleChecked));
				}
				data = rows;
				setChoiceView();
			} else {
				// Sent with what 0 when the reply does not parse as a JSON array; unlike a
				// successful reply it is not checked against requests.
				Toast.makeText(context, 
						context.getResources().getString(R.string.app_network_exception), 
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * The constructor only builds the view; nothing is loaded until show().
	 */
	public Selector(Context context, int selectorType, boolean multiple) {
		super(context);
		this.context = context;
		this.selectorType = selectorType;
		this.multiple = multiple;
		initView();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		// 初始化searchContent
		searchContent = "";
		
		// 设置调用层级和标题
		if (selectorType == USER) {
			setTitle(R.string.selector_user);
			requestTarget = "user";
		} else if (selectorType == DEPT) {
			setTitle(R.string.selector_dept);
			requestTarget = "dept";
		} else if (selectorType == STATION) {
			setTitle(R.string.selector_station);
			requestTarget = "station";
		} else if (selectorType == JOB) {
			setTitle(R.string.selector_job);
			requestTarget = "job";
		}
		
		// 设置内容
		View view = View.inflate(context, R.layout.selector_list, null);
		setView(view);
		
		mList = (ListView) view.findViewById(R.id.selector_list);
		
		et_search = (EditText) view.findViewById(R.id.et_search);
		iv_search = (ImageView) view.findViewById(R.id.iv_search);
		
		// 设置查找按钮点击事件
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The worker thread of loadSearchData reads this field when it runs, not when the
				// click happens.
				searchContent = et_search.getText().toString();
				loadSearchData(); // 获得搜索数据并刷新列表
			}
		});
	}
	
	/**
	 * 设置选择的样式
	 */
	@SuppressLint("UseSparseArrays")
	private void setChoiceView() {
		// Both branches build a new adapter from data, so this must run after data is set, as the
		// handler does.
		if (multiple) {
			multiChecked = new HashMap<Integer, Boolean>();
			
			// allChecked survives reloads and searches, so ticks on rows a search hides are kept
			// and still reported by getValue.
			if (allChecked == null) {
				allChecked = new HashMap<String, Map<String, String>>();
			}
			
			final int size = data.size();
			
			if (defaultChecked == null) {
				for (int i = 0; i < size; i++) {
					multiChecked.put(i, false);
				}
			} else {
				for (int i = 0; i < size; i++) {
					multiChecked.put(i, false);
					for (int j = 0, len = defaultChecked.length; j < len; j++) {
						// Comparing an Integer with an int unboxes it, so this is a numeric test;
						// with defaults set, each row value must parse as a decimal integer or
						// Integer.valueOf throws NumberFormatException.
						if (Integer.valueOf(data.get(i).get("value")) == defaultChecked[j]) {
							multiChecked.put(i, true);
							// Preselected rows also enter allChecked, so getValue reports them
							// without any click.
							allChecked.put(data.get(i).get("value"), data.get(i));
						}
					}
				}
			}
			
			setMultiChoiceView();
		} else {
			// Only the first default is used; the first row whose value equals it wins, and if
			// none matches singleChecked keeps its earlier value.
			if (defaultChecked != null) {
				// 默认只选中一个
				final int size = data.size();
				for (int i = 0; i < size; i++) {
					if (Integer.valueOf(data.get(i).get("value")) == defaultChecked[0]) {
						singleChecked = i;
						break;
					}
				}
			}
			
			setSingleChoiceView();
		}
		
		// 默认选项只在第一次加载时恢复, 搜索后不再覆盖用户的选择
		defaultChecked = null;
	}
	
	/**
	 * 设置单选择样式
	 */
	private void setSingleChoiceView() {
		
		mAdapter = new SingleAdapter(data);
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getView set each radio's id to its row position, so this finds the clicked row's
                // button; checking it fires the listener that records singleChecked and unchecks
                // the old one.
                RadioButton radio = (RadioButton) view.findViewById(position);
                if (radio != null) {  
                    radio.setChecked(true);
                }
            }
        });
	}
	
	/**
	 * 设置多选择样式
	 */
	private void setMultiChoiceView() {
		mAdapter = new MultiAdapter(data);
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            	if (checkbox != null) {
            		// The click goes to the row, not the box, so the box is toggled here by hand.
            		boolean checked = checkbox.isChecked() ? false : true;
            		checkbox.setChecked(checked);
            		
            		// allChecked, not the checkbox, holds the state: getView redraws every
            		// recycled row from it.
            		if (checked) {
            			allChecked.put(data.get(position).get("value"), data.get(position));
            		} else {
            			allChecked.remove(data.get(position).get("value"));
            		}
            	}
            }
        });
	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		// The worker thread fills its own rows and originalData; the handler then puts the rows in
		// data and runs setChoiceView on the main thread, so the adapter is only created after
		// parsing ends.
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// A fresh empty list is set at once, so until the worker adds rows, a show() call in that
		// gap starts another load.
		originalData = new ArrayList<Map<String, String>>();
		final int request = ++requests;
		
		Thread mThread = new Thread() {
			public void run() {
				HttpUtils http = new HttpUtils();
				// GET to the selector URL with the kind's target appended; a body that is not a
				// JSON array ends in the catch.
				String responseText = http.getRequest(context, AppContext.getInstance().getUrls().GET_SELECTOR + "&target=" + requestTarget);
				
				try {
					JSONArray entity = new JSONArray(responseText);
					
					for (int i = 0, length = entity.length(); i < length; i++) {
						JSONObject row = (JSONObject) entity.opt(i);
						
						Map<String, String> item = new HashMap<String, String>();
						// optString with a default keeps all three keys present even when a field
						// is missing, so item.get never returns null for them.
						item.put("label", row.optString("label", ""));
						item.put("notes", row.optString("notes", ""));
						item.put("value", row.optString("value", ""));
						
						rows.add(item);
					}
					// Filled only after all rows parse, so on a parse error originalData stays
					// empty and the next show() loads again.
					originalData.addAll(rows);
					
					// arg1 carries this load's request number for the handler's staleness check.
					handler.obtainMessage(1, request, 0, rows).sendToTarget();
				} catch (JSONException e) {
					// 获得数据失败时提示网络异常
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		};
		mThread.start();
	}
	
	private void loadSearchData() {
		// Only data is replaced, when the rows arrive; originalData still holds the full list that
		// show() restores.
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		final int request = ++requests;
		
		Thread mThread = new Thread() {
			public void run() {
				HttpUtils http = new HttpUtils();
				// The search text goes as a POST parameter rather than in the URL.
				http.addParam("search", searchContent);
				String responseText = http.postRequest(context, AppContext.getInstance().getUrls().GET_SELECTED_DATA);
				
				try {
					JSONArray entity = new JSONArray(responseText);
					
					for (int i = 0, length = entity.length(); i < length; i++) {
						JSONObject row = (JSONObject) entity.opt(i);
						
						Map<String, String> item = new HashMap<String, String>();
						item.put("label", row.optString("label", ""));
						item.put("notes", row.optString("notes", ""));
						item.put("value", row.optString("value", ""));
						
						rows.add(item);
					}
					
					handler.obtainMessage(1, request, 0, rows).sendToTarget();
				} catch (JSONException e) {
					// 获得数据失败时提示网络异常
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		};
		mThread.start();
	}

	@Override
	public void show() {
		// The dialog appears at once while rows load in the background.
		super.show();
		
		// Empty means no load has finished yet or clearData ran, so rows are fetched again.
		if (originalData == null || originalData.size() == 0) {
			loadData();
		} else {
			// 重新加载数据
			if (singleChecked != -1) {
				// Moves the single choice from the search list back to the same item in the full
				// list, or to -1 if it is absent.
				singleChecked = originalData.indexOf(data.get(singleChecked));
			}
			// Restores the full list and discards any search results.
			data = originalData;
			
			// 恢复 allChecked
			if (finalChecked != null && allChecked != null) {
				allChecked.clear();
				allChecked.putAll(finalChecked);
			}
			
			if (multiple) {
				setMultiChoiceView();
			} else {
				setSingleChoiceView();
			}
		}
	}
	
	/**
	 * 清空缓存数据
	 */
	public void clearData() {
		// The next show() reloads from the server; singleChecked and allChecked are left as they
		// are.
		originalData = null;
		data = null;
	}
	
	public String getValue() {
		String value = "";
		
		if (multiple) {
			if (allChecked != null) {
				StringBuilder builder = new StringBuilder();
				
				// Values come out in HashMap order, not list order; values 3 and 7 may give "3,7"
				// or "7,3".
				for (String key : allChecked.keySet()) {
					builder.append(allChecked.get(key).get("value") + ",");
				}
				
				if (builder.length() > 0) {
					// Drops the trailing comma; an empty map gives an empty string.
					builder.deleteCharAt(builder.length()-1);
				}
				
				value = builder.toString();
			}
		} else {
			if (singleChecked != -1) {
				// The index is into the current data list; new rows move it to the same item.
				value = data.get(singleChecked).get("value");
			}
		}
		
		return value;
	}
	
	public String getRawValue() {
		String value = "";
		
		if (multiple) {
			if (allChecked != null) {
				StringBuilder builder = new StringBuilder();
				
				for (String key : allChecked.keySet()) {
					builder.append(allChecked.get(key).get("label") + ",");
				}
				
				if (builder.length() > 0) {
					builder.deleteCharAt(builder.length()-1);
				}
				
				// 为方便还原，缓存最后一次数据
				if (finalChecked == null) {
					finalChecked = new HashMap<String, Map<String, String>>();
				} else {
					finalChecked.clear();
				}
				
				// putAll copies the entries, so later ticks in allChecked do not change the
				// snapshot, though the row maps themselves are shared.
				finalChecked.putAll(allChecked);
				
				value = builder.toString();
			}
		} else {
			if (singleChecked != -1) {
				value = data.get(singleChecked).get("label");
			}
		}
		
		return value;
	}
	
	/**
	 * 恢复选项
	 * @param data
	 */
	public void setValue(int[] data) {
		// Read only by the first setChoiceView after a network load.
		defaultChecked = data;
	}
	
	/**
	 * 设置确认按钮事件
	 * @param listener
	 */
	public void setPositiveButton(final DialogInterface.OnClickListener listener) {
		// setButton fills the positive button slot.
		setButton(context.getResources().getString(R.string.btn_positive), listener);
	}
	
	public void setPositiveButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
		setButton(text, listener);
	}
	
	/**
	 * 设置取消按钮事件
	 * @param listener
	 */
	public void setNegativeButton(final DialogInterface.OnClickListener listener) {
		// setButton3 places this on the neutral button slot of AlertDialog, not the negative one.
		setButton3(context.getResources().getString(R.string.btn_negative), listener);
	}
	
	public void setNegativeButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
		setButton3(text, listener);
	}
	
	/**
	 * ViewHolder多选
	 */
	private class MultiHolder {
		public TextView label;
		public TextView notes;
		public CheckBox checkbox;
	}
	
	/**
	 * ViewHolder单选
	 */
	private class SingleHolder {
		public TextView label;
		public TextView notes;
		public RadioButton radio;
	}
	
	/**
	 * 多选
	 */
	private class MultiAdapter extends BaseAdapter {
		/**
		 * Captured at construction; when data is replaced a new adapter is built instead of
		 * updating this one.
		 */
		private List<Map<String, String>> data;
		
		public MultiAdapter(List<Map<String, String>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// The click listeners read rows from the outer data by position, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MultiHolder viewHolder;
			
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.selector_multi, null);
				viewHolder = new MultiHolder();
				
				viewHolder.label = (TextView) convertView.findViewById(R.id.label);
				viewHolder.notes = (TextView) convertView.findViewById(R.id.notes);
				viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MultiHolder) convertView.getTag();
			}
			
			Map<String, String> item = data.get(position);
			
			viewHolder.label.setText(item.get("label") + "");
			viewHolder.notes.setText(item.get("notes") + "");
			
			// The state comes from allChecked on every bind, so a recycled row never keeps the box
			// of its previous row.
			if (allChecked.containsKey(item.get("value"))) {
				viewHolder.checkbox.setChecked(true);
			} else {
				viewHolder.checkbox.setChecked(false);
			}
			
			return convertView;
		}
	}
	
	/**
	 * 单选
	 */
	private class SingleAdapter extends BaseAdapter {
		private List<Map<String, String>> data;
		
		public SingleAdapter(List<Map<String, String>> data) {
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			SingleHolder viewHolder;
			
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.selector_single, null);
				viewHolder = new SingleHolder();
				
				viewHolder.label = (TextView) convertView.findViewById(R.id.label);
				viewHolder.notes = (TextView) convertView.findViewById(R.id.notes);
				viewHolder.radio = (RadioButton) convertView.findViewById(R.id.radio);
				
				// Attached once per inflated row; it reads buttonView.getId(), which each bind
				// resets to the position, so it stays right after recycling.
				viewHolder.radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (singleChecked != -1) {
								// 取消之前的选择
								RadioButton checkedRadio = (RadioButton) mList.findViewById(singleChecked);
								if (checkedRadio != null && singleChecked != buttonView.getId()) {
									checkedRadio.setChecked(false);
								}
							}
							// Records the position, not the item value; when other rows replace
							// data, the handler and show() move it to the same item.
							singleChecked = buttonView.getId();
						}
					}
				});
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SingleHolder) convertView.getTag();
			}
			
			// The id doubles as the row position used by the item click and the check listener.
			viewHolder.radio.setId(position);
			
			// Checking here fires the listener above, which records this position again.
			if (singleChecked == position) {
				viewHolder.radio.setChecked(true);
			} else {
				viewHolder.radio.setChecked(false);
			}
			
			Map<String, String> item = data.get(position);
			
			viewHolder.label.setText(item.get("label") + "");
			viewHolder.notes.setText(item.get("notes") + "");
			
			return convertView;
		}
	}
}
