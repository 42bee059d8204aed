/*
 * Main screen of the app: shows a grid of module shortcuts and refreshes the shortcuts and their
 * badge counts from the server while the screen is visible. createIconInfo fills three parallel
 * lists (cell data, cell key, target Activity class) that share the same index, so grid position N
 * opens activity.get(N). From onStart until onStop, a chain of one-shot threads fetches GET_QTIP.
 * Each reply goes to a UI-thread Handler, which parses it, rebuilds the lists, sets badge counts
 * and starts the next round after a 30 s sleep while isForeach is true. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy writes pushed message text into msgText
 * when that field is set.
 */
package cn.lorsatix.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import cn.lorsatix.adapter.MainAdapter;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.common.UpdateManager;
import cn.lorsatix.entity.QTip;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PopoverMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * OA主界面,此窗口为GridView展示模块，可对GridView做适当扩展
 * 
 */
public class Main extends BaseActivity {
	
	private GridView gridView;
	private MainAdapter mAdapter;
	
	/**
	 * One map per grid cell with keys "icon", "text" and "qtip" (badge count); the same list
	 * instance is handed to MainAdapter, so refilling it changes what the grid draws after
	 * notifyDataSetChanged.
	 */
	private List<Map<String,Object>> icons = new ArrayList<Map<String,Object>>();
	/**
	 * Cell keys at the same index as icons; parseQTip uses indexOf on this list to find the cell
	 * that gets a badge count.
	 */
	private List<String> iconMap = new ArrayList<String>();
	/**
	 * Target screen for each cell at the same index as icons; the item click reads it by grid
	 * position.
	 */
	private List<Class<?>> activity = new ArrayList<Class<?>>();

	private NavBar mNavbar;
	private PopoverMenu mPopMenu;
	
	private EditText msgText;
	
	/**
	 * True only between onResume and onPause; static, so it can be read without a reference to
	 * this Activity.
	 */
	public static boolean isForeground = false;
    /**
     * The only action the receiver is registered for.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    private MessageReceiver mMessageReceiver;
	
	/**
	 * Thread of the current polling round; each message carries its sender so the handler can drop
	 * messages from a round that onStop already ended.
	 */
	private Thread foreachThread;
	/**
	 * Sleep in milliseconds before every fetch except the first one after onStart, giving one
	 * fetch about every 30 s plus request time.
	 */
	private static final long foreachInterval=30000;
	/**
	 * Set in onStart and cleared in onStop; the handler reads it to decide whether to start
	 * another round.
	 */
	private boolean isForeach;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		showVirtualMenu();
		
		//加载数据
		createIconInfo(new QTip());
		
		// Must stay paired with unregisterReceiver in onDestroy.
		registerMessageReceiver();
		mPopMenu = new PopoverMenu(this);
		//添加子菜单项
		mPopMenu.addItem(getString(R.string.menu_setting),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopMenu.dismiss();
						UIHelper.gotoActivity(Main.this, Settings.class);
					}
				});
		mPopMenu.addItem(getString(R.string.menu_exit),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopMenu.dismiss();
						Exit();
					}
				});
		
		/*初始化导航栏*/
		mNavbar = new NavBar(this);
		mNavbar.setTitle("OA系统");
		mNavbar.addBtn(NavBar.BTN_SETTING, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps a second tap from showing the popover again while it is open.
				if (!mPopMenu.isShowing()) {
					mPopMenu.show(v);
				}
			}
		});
		
		//创建GridView
		gridView = (GridView) findViewById(R.id.main_GridView);
		// The adapter holds the icons list itself, which createIconInfo clears and refills in
		// place.
		mAdapter = new MainAdapter(icons, this);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//根据每个子项来启动其对应的Activity
				UIHelper.gotoActivity(Main.this, activity.get(position));
			}
		});
		
		// 检测版本更新
		if (!UpdateManager.IS_AUTO_CHECKED) {
			// Runs only while the static flag is unset.
			UpdateManager.getInstence().checkAppUpdate(this, false);
		}
	}
	
	/**
     * 注册消息广播接收器
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Registered at the highest priority IntentFilter allows.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);//设置优先级
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }
    
    private void setCostomMsg(String msg){
        if (msgText != null) {
            msgText.setText(msg);
            msgText.setVisibility(android.view.View.VISIBLE);
        }
    }
	
	/**
	 * 自定义消息接收广播
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				 String messge = intent.getStringExtra(KEY_MESSAGE);
				 intent.getStringExtra(KEY_EXTRAS);
				 StringBuilder showMsg = new StringBuilder();
				 // For a message "hi", the text shown is "message : hi\n".
				 showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
				 setCostomMsg(showMsg.toString()+"");
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The flag is set before the first round so that round's handler goes on to schedule the
		// next one.
		isForeach=true;
		// false means the first fetch goes out at once, with no 30 s wait.
		foreachQTip(false);
	}
	
	@Override
	protected void onStop() {
		// The flag is cleared before the interrupt so the ending round's handler does not start
		// another. An interrupt during sleep throws inside run, which then sends what = -1, and
		// the handler neither updates nor restarts.
		isForeach=false;
		// onStart always runs before onStop, so a thread has been assigned by this point.
		foreachThread.interrupt();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/* 点击back键的处理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled, not key repeats; returning true consumes it, so
		// the exit prompt replaces the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			UIHelper.showIsExit(Main.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 动态创建icons列表
	 */
	private void createIconInfo(QTip qtip){
		// All three lists are cleared together so their indexes stay aligned.
		icons.clear();
		iconMap.clear();
		activity.clear();
		// 添加子项
		if(qtip.getExistSendWorkflow()==1){
			Map<String, Object> wfNew = new HashMap<String, Object>();
			wfNew.put("icon", R.drawable.main_icon_wf_new);
			wfNew.put("text", getResources().getString(R.string.title_wf_new));
			// Badge count starts at 0; parseQTip later sets it only for the wfTodo, news and email
			// cells.
			wfNew.put("qtip", 0);
			icons.add(wfNew);
			iconMap.add("wfNew");
			activity.add(WfSortList.class);
		}
		if(qtip.getExistTodoWorkflow()==1){
			Map<String, Object> wfTodo = new HashMap<String, Object>();
			wfTodo.put("icon", R.drawable.main_icon_wf_todo);
			wfTodo.put("text", getResources().getString(R.string.title_wf_todo));
			wfTodo.put("qtip", 0);
			icons.add(wfTodo);
			iconMap.add("wfTodo");
			activity.add(WfTodoList.class);
		}
		if(qtip.getExistDoneWorkflow()==1){
			Map<String, Object> alreadyFlow = new HashMap<String, Object>();
			alreadyFlow.put("icon", R.drawable.dai_ban_liu_chen);
			alreadyFlow.put("text", "已办流程");
			alreadyFlow.put("qtip", 0);
			icons.add(alreadyFlow);
			iconMap.add("alreadyFlow");
			activity.add(AlreadyFlow.class);
		}
		if(qtip.getExistEmail()==1){
			Map<String, Object> email = new HashMap<String, Object>();
			email.put("icon", R.drawable.main_icon_email);
			email.put("text", getResources().getString(R.string.title_email));
			email.put("qtip", 0);
			icons.add(email);
			iconMap.add("email");
			activity.add(EmailInbox.class);
		}
		if(qtip.getExistContact()==1){
			Map<String, Object> addrBook = new HashMap<String, Object>();
			addrBook.put("icon", R.drawable.main_icon_addr_book);
			addrBook.put("text", getResources().getString(R.string.title_addr_book));
			addrBook.put("qtip", 0);
			icons.add(addrBook);
			iconMap.add("addrBook");
			activity.add(AddrBook.class);
		}
		if(qtip.getExistCusomers()==1){
			Map<String, Object> myCustomers = new HashMap<String, Object>();
			myCustomers.put("icon", R.drawable.wo_de_ke_hu);
			myCustomers.put("text", getResources().getString(R.string.title_my_customers));
			myCustomers.put("qtip", 0);
			icons.add(myCustomers);
			iconMap.add("myCustomers");
			activity.add(MyCustomers.class);
		}
		if(qtip.getExistFindCustomer()==1){
			Map<String, Object> searchCustomers = new HashMap<String, Object>();
			searchCustomers.put("icon", R.drawable.cha_zhao);
			searchCustomers.put("text", getResources().getString(R.string.title_search_customers));
			searchCustomers.put("qtip", 0);
			icons.add(searchCustomers);
			iconMap.add("searchCustomers");
			activity.add(SearchCustomers.class);
		}
		if(qtip.getExistNotification()==1){
			Map<String, Object> news = new HashMap<String, Object>();
			news.put("icon", R.drawable.main_icon_news);
			news.put("text", getResources().getString(R.string.title_news));
			news.put("qtip", 0);//消息提醒，用气泡的形式显示未读消息数量，默认0
			icons.add(news);
			iconMap.add("news");
			activity.add(NewsList.class);
		}
		if(qtip.getExistSign()==1){
			Map<String, Object> registrationSigningOut = new HashMap<String, Object>();
			registrationSigningOut.put("icon", R.drawable.qian_dao);
			registrationSigningOut.put("text", "签到");
			registrationSigningOut.put("qtip", 0);
			icons.add(registrationSigningOut);
			iconMap.add("registrationSigningOut");
			activity.add(RegistrationSigningOut.class);
		}
		if(qtip.getExistDiary()==1){
			Map<String,Object> diary = new HashMap<String,Object>();
			diary.put("icon", R.drawable.main_icon_diary);
			diary.put("text", getResources().getString(R.string.title_diary));
			diary.put("qtip", 0);
			icons.add(diary);
			iconMap.add("diary");
			activity.add(MyDiary.class);
		}
		if(qtip.getExistDisk()==1){
			try{
				Map<String,Object> disk = new HashMap<String,Object>();
				disk.put("icon", R.drawable.main_icon_disk);
				disk.put("text", getResources().getString(R.string.title_disk));
				disk.put("qtip", 0);
				icons.add(disk);
				iconMap.add("disk");
				activity.add(MyDisk.class);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(qtip.getExistTask()==1){
			try{
				Map<String,Object> task=new HashMap<String, Object>();
				task.put("icon", R.drawable.main_icon_task);
				task.put("text", getResources().getString(R.string.title_task));
				task.put("qtip", 0);
				icons.add(task);
				iconMap.add("task");
				activity.add(MyTask.class);
			}catch(Exception e){
				e.printStackTrace();
			}			
		}
		if(qtip.getExistAtt()==1){
			try{
				Map<String,Object> att=new HashMap<String, Object>();
				att.put("icon", R.drawable.main_icon_att); 
				att.put("text", getResources().getString(R.string.title_att));
				att.put("qtip", 0);
				icons.add(att);
				iconMap.add("att");
				activity.add(Att.class);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Uses key "news2", separate from "news" above, so the news badge lookup in parseQTip only
		// ever hits the NewsList cell.
		if(qtip.getExistNews()==1){
			try{
				Map<String,Object> news=new HashMap<String, Object>();
				news.put("icon", R.drawable.main_icon_news2); 
				news.put("text", getResources().getString(R.string.title_news2));
				news.put("qtip", 0);
				icons.add(news);
				iconMap.add("news2");
				activity.add(News2.class);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 将循环体放入线程中
	 * 子线程休眠30秒，通知handler更新UI
	 * 在handler中判断是否循环
	 * @param isPause
	 */
	@SuppressLint("HandlerLeak")
	private void foreachQTip(final boolean isPause){
		// Created on the UI thread (from onStart or from a previous handleMessage), so
		// handleMessage runs there and may touch views and the lists.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// 停止后又开始时，已停止的一轮发来的消息既不更新也不续上轮询
				if(msg.obj!=foreachThread){
					return;
				}
				// what == 1 only after a fetch that threw nothing; the reply is parsed here, on the
				// UI thread that draws the grid and reads the three lists.
				if(msg.what==1){
					parseQTip(msg.getData().getString("response"));
					mAdapter.setItemList(icons);
					mAdapter.notifyDataSetChanged();
				}
				// Each next round is started with isPause = true, so it sleeps 30 s before its
				// fetch.
				if(isForeach){
					foreachQTip(true);
				}				
			};
		};
		foreachThread=new Thread() {
			@Override
			public void run() {
				// A new Message for each round; it is sent on both success and failure so the loop
				// keeps going.
				Message msg = new Message();
				msg.obj = this;// 发出消息的线程
				String response;
				try {
					// Only the first round after onStart skips the sleep.
					if (isPause) {
	                    sleep(foreachInterval);
	                }
					HttpUtils http = new HttpUtils();
					response = http.getRequest(Main.this, 
							AppContext.getInstance().getUrls().GET_QTIP);
					msg.getData().putString("response", response);
					msg.what = 1;//执行前端更新
				} catch (Exception e) {
					e.printStackTrace();
					// This includes the InterruptedException thrown when onStop interrupts the
					// sleep.
					msg.what = -1;//不执行更新
				}
				handler.sendMessage(msg);
			}
		};
		foreachThread.start();
	}
	
	/**
	 * 解析提示数字
	 * @param response
	 */
	private void parseQTip(String response){
		// If parse throws, createIconInfo is not reached, so the grid keeps its previous cells and
		// counts; the handler still refreshes and polling continues.
		QTip qtip = new QTip();
		try {
			qtip.parse(response);
			// The rebuild resets every badge to 0 before the three counts below are written.
			createIconInfo(qtip);
			// 此对象赋值: each cell takes its own count
			if (iconMap.indexOf("wfTodo") > -1)// 审批事务
				icons.get(iconMap.indexOf("wfTodo")).put("qtip",qtip.getWfQtip());
			if (iconMap.indexOf("news") > -1)// 消息通知
				icons.get(iconMap.indexOf("news")).put("qtip",qtip.getNewsQtip());
			if (iconMap.indexOf("email") > -1)// 未读邮件
				icons.get(iconMap.indexOf("email")).put("qtip",qtip.getEmailQtip());
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
}
