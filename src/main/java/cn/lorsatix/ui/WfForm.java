/*
 * Shows one workflow form in a WebView that runs a bundled HTML page, and bridges that page to
 * native dialogs, screens and server calls. Loading starts when the page calls
 * javaInterface.getFormInfo: a background thread fetches the form, parseFlowData fills the
 * permission and attachment fields, and the handler then updates the native view and passes the
 * JSON to flowForm.initForm. Sending follows a fixed order: a menu action (through an opinion
 * dialog unless the flow is new) runs JavaBridge.checkForm in the page, the page's checkForm
 * callback opens WfNextStep, that screen's result fills nextStepId, nextUid and convergenenUid and
 * runs JavaBridge.submitForm, and the page's submitForm callback starts SendFlowTask. Scripts
 * reach the page through mJavaScriptHandler so that loadUrl runs on the main thread.
 */
package cn.lorsatix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.UploadFile;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.utils.ImageTools;
import cn.lorsatix.utils.Utils;
import cn.lorsatix.widget.DateTimePicker;
import cn.lorsatix.widget.FileUploadView;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PopoverMenu;
import cn.lorsatix.widget.Selector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the picker choice from FileUploadView through onCamera and onUploadImage; the
 * photo is then handled in onActivityResult under request codes 1 and 2.
 */
@SuppressLint({ "HandlerLeak", "JavascriptInterface" })
public class WfForm extends BaseActivity implements FileUploadView.OnSelectUploadType {
	
	// Request code for WfNextStep; onActivityResult accepts that screen's answer only when its
	// result code also equals this value.
	public static final int REQUEST_OK = 1;
	
	public static final String FROM_NEW = "new";
	public static final String FROM_TODO       = "todo";
	public static final String FROM_DONE       = "done";
	
	// These values are passed as plain integers into JavaBridge.checkForm, so the page sees 1 for
	// agree and 4 for keep.
	private static final int ACTION_AGREE  = 1;
	private static final int ACTION_GOBACK = 2;
	private static final int ACTION_REJECT = 3;
	private static final int ACTION_KEEP   = 4;

	// MSG_TYPE_FORM marks the script that carries the loaded form data, so the handler refreshes
	// the native view before running it.
	private static final int MSG_TYPE_OTHER = 0;
	private static final int MSG_TYPE_FORM  = 1;
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private LoadMask mLoadMask;
	private NavBar mNavBar;
	private PopoverMenu mPopMenu;
	private DateTimePicker mDateTimePicker;
	private Selector mSelector;
	private FileUploadView mFileUploadView;

	// One of FROM_NEW, FROM_TODO or FROM_DONE; it selects the menu items, the back target, the
	// send URL and the parameters of the send.
	private String from;
	private int flowId;
	private int uFlowId;
	private int uStepId;
	
	// Filled from the WfNextStep result and read later by SendFlowTask on its worker thread.
	private int nextStepId;
	private String nextUid;
	private int convergenenUid;
	
	// Numeric suffix of the leave field id, kept so the time-range result (request 100) can be
	// written back to that field.
	private String vacationId;
	
	
	// Opinion typed in the last confirmed dialog; SendFlowTask and RejectFlowTask send it as
	// "say".
	private String say = "";
	// All of these stay false until parseFlowData reads the "permit" object of the form reply.
	private boolean allowTuihui = false;
	private boolean allowReject = false;
	private boolean allowAttachAdd    = false;
	private boolean allowAttachView   = false;
	private boolean allowAttachEdit   = false;
	private boolean allowAttachDelete = false;
	private boolean allowAttachDown   = false;
	// Attachments already on the flow, built by parseFlowData and handed to the upload view by
	// updateView.
	private List<UploadFile> flowAttach;
	// When true, SendFlowTask adds the "phone" parameter.
	private boolean isSMS;
	
	// Path chosen by onCamera for the camera app to write to; the request-1 branch of
	// onActivityResult reads the photo back from it.
	private String localTempImageFileName = "";
	
	// 在主线程执行 JS；表单数据加载完成时先更新界面
	private Handler mJavaScriptHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_TYPE_FORM) {
				updateView();
			}
			// Each message's obj is a "javascript:" URL, so loadUrl runs it inside the current
			// page instead of navigating.
			mWebView.loadUrl((String) msg.obj);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wf_form);
		
		final Intent intent = getIntent();
		this.from     = intent.getStringExtra("from");
		// Missing ids default to 0 and are still sent to the server as "0".
		this.flowId   = intent.getIntExtra("flowId", 0);
		this.uFlowId  = intent.getIntExtra("uFlowId", 0);
		this.uStepId  = intent.getIntExtra("uStepId", 0);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		if(mDateTimePicker != null) {
			mDateTimePicker = null;
		}
		if(mSelector != null) {
			// Releases the selector's loaded data before dropping the reference.
			mSelector.clearData();
			mSelector = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the system options menu hidden; actions are reached through the
		// NavBar popover instead.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_OK is -1, so a camera result (request 1, result -1) does not match here and falls
		// through to the last branch; WfNextStep must reply with result code 1 to trigger the
		// submit.
		if(requestCode == resultCode && data != null) {
			nextStepId      = data.getIntExtra("nextStepId", 0);
			nextUid         = data.getStringExtra("nextUid");
			convergenenUid  = data.getIntExtra("convergenenUid", 0);
			isSMS           = data.getBooleanExtra("isSMS", false);

			String url = "javascript:JavaBridge.submitForm(" + jsString(from) + ")";
			mJavaScriptHandler.obtainMessage(MSG_TYPE_OTHER, url).sendToTarget();
		}else if (requestCode == 100 && data !=null) {
			if (resultCode == Activity.RESULT_OK) {
				String days = data.getStringExtra("days");
				String fieldId = data.getStringExtra("fieldId");
				String url = "javascript:JavaBridge.setAttValue(" + jsString(days) + "," + jsString(fieldId) + ");";
				
				String stime = data.getStringExtra("stime");
				String etime = data.getStringExtra("etime");
				String seleShow = stime+" 至  "+etime;
				
				// The first call ends with ';', so both calls run from one javascript: URL in
				// order.
				url = url+"JavaBridge.setAttValue(" + jsString(seleShow) + "," + jsString(vacationId) + ")";
				mJavaScriptHandler.obtainMessage(MSG_TYPE_OTHER, url).sendToTarget();
			}
		} else if(resultCode == Activity.RESULT_OK && requestCode == 2) {
			if(data != null) {
				Uri uri = data.getData();
				String uriPath = uri.getPath();
				
				if(!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					if(null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						cursor.moveToFirst();
						uriPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					} catch (Exception e) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					} finally {
						cursor.close();
					}
				}
				
				try {
  		          	// The picture is decoded at a reduced size for 500 by 500, then saved as a
  		          	// JPEG at quality 50 under a timestamped name, and that new file is uploaded
  		          	// instead of the original.
  		          	Bitmap bitmap = 	ImageTools.decodeSampledBitmapFromResource(uriPath, 500, 500);
  		          	
					DateFormat df = new DateFormat();
					CharSequence timeStamp = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
					String filename="/sdcard/myImage"+"/"+timeStamp+".jpg";
					
					FileOutputStream fos = null;
					File dir = new File("/sdcard/myImage/");
					dir.mkdirs();
					try {
						try {
							fos = new FileOutputStream(filename);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					} finally {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace(); 
						}
					}
					mFileUploadView.onUpload(new File(filename));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			} else {
				Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
			}
			
		} else if(resultCode == Activity.RESULT_OK && requestCode == 1) {
			
			Bitmap bitmap = ImageTools.decodeSampledBitmapFromResource(localTempImageFileName, 500, 500);
			bitmap = ImageTools.compressionImage(bitmap);
			
			FileOutputStream fos = null;
			final File file = new File(localTempImageFileName);
			// The file is marked for deletion when the process's virtual machine ends, not right
			// after the upload.
			file.deleteOnExit();
			try {
					try {
						fos = new FileOutputStream(file); 
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
						} finally {
							try {
								if(fos != null) {
								fos.flush();
							fos.close();
								}
							} catch (IOException e) {
							e.printStackTrace(); 
							} 
				}
			mFileUploadView.onUpload(new File(localTempImageFileName));
			
		}
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		mPopMenu = new PopoverMenu(this);
		// A new flow gets only "go next step", which checks the form at once without asking for an
		// opinion; other flows get agree and keep, both through the opinion dialog. The reject
		// item is added later by updateView once permissions are known.
		if(from.equals(FROM_NEW)) {
			mPopMenu.addItem(getString(R.string.wf_action_go_next_step), new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopMenu.dismiss();
					checkForm(ACTION_AGREE);
				}
			});
		} else {
			mPopMenu.addItem(getString(R.string.wf_action_agree), new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopMenu.dismiss();
					showOpinionDialog(ACTION_AGREE);
				}
			});
			mPopMenu.addItem(getString(R.string.wf_action_reservation), new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopMenu.dismiss();
					showOpinionDialog(ACTION_KEEP);
				}
			});
		}
		
		mNavBar = new NavBar(this);
		mNavBar.setTitle(getResources().getString(R.string.title_wf_deal));
		mNavBar.addBtn(NavBar.BTN_BACK, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the list the form was opened from: new flows, done flows, or the
				// to-do list for anything else.
				if(from.equals(FROM_NEW)) {
					UIHelper.gotoActivity(WfForm.this, WfNewList.class);
				} else if(from.equals(FROM_DONE)) {
					UIHelper.gotoActivity(WfForm.this, AlreadyFlow.class);
				}
				else {
					UIHelper.gotoActivity(WfForm.this, WfTodoList.class);
				}
			}
		});
		mNavBar.addBtn(NavBar.BTN_POP, NavBar.LOCATION_RIGHT, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mPopMenu.isShowing()) {
					mPopMenu.show(v);
				} 
			}
		});
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mFileUploadView = (FileUploadView) findViewById(R.id.wf_form_attach);
		
		// If UPLOAD_FILE is not a valid URI the error is only printed and the upload view is left
		// without an upload URI.
		try {
			final URI uri = new URI(AppContext.getInstance().getUrls().UPLOAD_FILE);
			mFileUploadView.setUploadUri(uri);
			mFileUploadView.setOnSelectUploadType(this);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		mWebView = (WebView) findViewById(R.id.wf_form);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// The page reaches every MyJavaScriptInterface method under the name "javaInterface".
		mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "javaInterface"); // 设置HTML中 js调用时的接口名字
		mWebView.loadUrl("file:///android_asset/www/index.html");
	}
	
	// Runs on the main thread from mJavaScriptHandler, after parseFlowData has filled the
	// permission fields on the worker thread.
	private void updateView() {
		mProgressBar.setVisibility(View.GONE);

		// 结束流程 reject
		if(allowReject) {
			// Adds to the popover, so the item appears once per call of this method.
			mPopMenu.addItem(getString(R.string.wf_action_reject), new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopMenu.dismiss();
					showOpinionDialog(ACTION_REJECT);
				}
			});
		}
		// Attach
		if(allowAttachAdd || allowAttachView || allowAttachEdit || allowAttachDelete || allowAttachDown) {
			((View) mFileUploadView.getParent()).setVisibility(View.VISIBLE);// 附件区(可滚动)
			if(!allowAttachAdd) {
				mFileUploadView.isUploadable(false);
			}
			mFileUploadView.setValue(flowAttach);
		}
	}
	
	// Collects an opinion into say and then continues the chosen action: agree and keep go through
	// checkForm, reject starts RejectFlowTask at once. ACTION_GOBACK sets a title but has no
	// branch after confirm.
	private void showOpinionDialog(final int actionType) {
		final EditText edOpinion = new EditText(this);
		edOpinion.setLines(4);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(actionType) {
		case ACTION_AGREE:
			builder.setTitle(R.string.wf_write_agree_opinion);
			break;
		case ACTION_GOBACK:
			builder.setTitle(R.string.wf_write_goback_reason);
			break;
		case ACTION_REJECT:
			builder.setTitle(R.string.wf_write_reject_reason);
			break;
		
		case ACTION_KEEP:
			builder.setTitle(R.string.wf_write_keep_reason);
			break;
		default:
			break;
		}
		
		builder.setView(edOpinion);
		builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				say = edOpinion.getText().toString();

				switch(actionType) {
				case ACTION_AGREE:
					checkForm(ACTION_AGREE);
					break;
				case ACTION_REJECT:
					new RejectFlowTask().execute();
					break;
				case ACTION_KEEP:
					checkForm(ACTION_KEEP);
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	// Refuses to go on while any upload is still running; otherwise asks the page to validate
	// itself, passing the action code.
	private void checkForm(Integer actionType) {
		
		if(!mFileUploadView.isUploadComplete()) {
			UIHelper.showAlert(WfForm.this, getString(R.string.file_upload_no_complete));
		} else {
			String url = "javascript:JavaBridge.checkForm(" + actionType + ")";
			mJavaScriptHandler.obtainMessage(MSG_TYPE_OTHER, url).sendToTarget();
		}
	}

	// Hands the form JSON from the page to WfNextStep together with the flow ids; its answer comes
	// back to onActivityResult under REQUEST_OK.
	private void gotoNextStepView(String strJson) {
		// call nextStepView
		Intent intent = new Intent(this, WfNextStep.class);
		intent.putExtra("from", from);
		intent.putExtra("flowId", flowId);
		intent.putExtra("uFlowId", uFlowId);
		intent.putExtra("uStepId", uStepId);
		intent.putExtra("jsonStr", strJson);
		startActivityForResult(intent, REQUEST_OK);
	}
	
	final class MyJavaScriptInterface {
		@JavascriptInterface
		public void getFormInfo() { // JavaBridge(Html中)  通过这个接口  调用Android中方法
			// The network call runs off both the main thread and the bridge thread; the result
			// comes back to the main thread through mJavaScriptHandler with MSG_TYPE_FORM.
			Thread mThread = new Thread() {
				public void run() {
					
					HttpUtils http = new HttpUtils();
					http.addParam("flowId",  String.valueOf(flowId));
					http.addParam("uFlowId", String.valueOf(uFlowId));
					http.addParam("uStepId", String.valueOf(uStepId));
					
					String jsonStr = http.postRequest(WfForm.this, AppContext.getInstance().getUrls().WF_FORM_INFO);
					
					parseFlowData(jsonStr);

					// jsObject re-serializes the reply, so an unparsable or null reply reaches
					// initForm as the JS value null.
					String url = "javascript:flowForm.initForm(" + jsObject(jsonStr) + "," + jsString(from) + ")";
					mJavaScriptHandler.obtainMessage(MSG_TYPE_FORM, url).sendToTarget(); 		}
			
			};
			mThread.start();
		}
		
		@JavascriptInterface
		public void showDateTime(final String format, final String to) {
			// 页面在浏览器的桥接线程上调用; 对话框只能在主线程创建和显示
			if(Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDateTime(format, to);
					}
				});
				return;
			}
			boolean isDate = false;
			boolean isTime = false;
			// 格式含 'h' 时为 12 小时制
			int timeType = 1;

			// For example "Y-m-d H:i" sets both isDate and isTime and keeps 24-hour mode (timeType
			// 1); "h:i" sets only the time with 12-hour mode (timeType 0).
			if(format.indexOf('h') != -1 || format.indexOf('H') != -1 || format.indexOf('i') != -1) {
				isTime = true;
				if(format.indexOf('h') != -1) {
					timeType = 0;
				}
			}
			
			if(format.indexOf('Y') != -1 || format.indexOf('m') != -1 || format.indexOf('d') != -1) {
				isDate = true;
			}
			
			mDateTimePicker = new DateTimePicker(WfForm.this, isDate, isTime, timeType);
			
			mDateTimePicker.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The picker formats its value with the same format string the page passed, so
					// the page gets back text in its own pattern.
					String dateStr = mDateTimePicker.getDateTime(format);
					String url = "javascript:JavaBridge.setDateTime(" + jsString(dateStr) + "," + jsString(to) + ")";
					mJavaScriptHandler.obtainMessage(MSG_TYPE_OTHER, url).sendToTarget();
				}
			});
			
			mDateTimePicker.show();
		}
		
		@JavascriptInterface
		public void showSelector(final String type, final boolean multi, final String valueStr, final String to) {
			if(Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSelector(type, multi, valueStr, to);
					}
				});
				return;
			}
			// Unknown types return without showing anything and without calling back into the
			// page.
			if(type.equals("user")) {
				mSelector = new Selector(WfForm.this, Selector.USER, multi);
			} else if(type.equals("dept")) {
				mSelector = new Selector(WfForm.this, Selector.DEPT, multi);
			} else if(type.equals("station")) {
				mSelector = new Selector(WfForm.this, Selector.STATION, multi);
			} else if(type.equals("job")) {
				mSelector = new Selector(WfForm.this, Selector.JOB, multi);
			} else {
				return;
			}
			
			// valueStr is a comma-separated list of integer ids, such as "3,7" giving {3, 7}. A
			// non-numeric item throws NumberFormatException on the main thread.
			if(!valueStr.isEmpty()) {
				String[] ss = valueStr.split(",");
				int i = 0, len = ss.length;
				int[] intArr = new int[len];
				for(; i < len; i++) {
					intArr[i] = Integer.valueOf(ss[i]);
				}
				mSelector.setValue(intArr);
			}
			
			mSelector.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sends the selector's value, its raw value and the target field name as three
					// quoted JS strings.
					String url = "javascript:JavaBridge.setSelectorValue("
							+ jsString(mSelector.getValue()) + ", "
							+ jsString(mSelector.getRawValue()) + ", "
							+ jsString(to) + ")";
					mJavaScriptHandler.obtainMessage(MSG_TYPE_OTHER, url).sendToTarget();
				}
			});
			mSelector.setNegativeButton(null);
			mSelector.show();
		}
		
		@JavascriptInterface
		public void checkForm(String jsonStr) {
			// Called by the page once JavaBridge.checkForm has validated the form; jsonStr is
			// forwarded to WfNextStep as "jsonStr".
			gotoNextStepView(jsonStr);
		}
		@JavascriptInterface
		public void submitForm(final String data) {
			// 任务须在主线程启动: onPreExecute 在调用线程显示加载框
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new SendFlowTask().execute(data);
				}
			});

		}
		@JavascriptInterface
		public void showAttLeaveCtrl(String id) {
			Intent intent = new Intent(WfForm.this, SelectStartEndTimeActivity.class);
			// Keeps the text after the last underscore, so "field_12" gives "12"; an id without an
			// underscore is kept whole because lastIndexOf returns -1.
			vacationId = id.substring(id.lastIndexOf("_") + 1);
			intent.putExtra("id", vacationId);
			startActivityForResult(intent, 100);
		}
		@JavascriptInterface
		public void showDetailTable(String id) {
			Intent intent = new Intent(WfForm.this,ShowDetailTableActivity.class);
			intent.putExtra("tableId", id);
			// Ids are sent to these screens as strings, unlike WfNextStep, which gets them as
			// ints.
			intent.putExtra("flowId", flowId+"");
			intent.putExtra("uFlowId", uFlowId+"");
			startActivity(intent);
		}
		@JavascriptInterface
		public void showFlowStep() {
			Intent intent = new Intent(WfForm.this,ShowFlowStepActivity.class);
			intent.putExtra("flowId", flowId+"");
			intent.putExtra("uFlowId", uFlowId+"");
			startActivity(intent);
			
		}
		@JavascriptInterface
		public void showFlowEvent() {
			Intent intent = new Intent(WfForm.this,ShowFlowEventActivity.class);
			intent.putExtra("flowId", flowId+"");
			intent.putExtra("uFlowId", uFlowId+"");
			startActivity(intent);
		}
	}
	
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Replaces the browser's own alert with the app's alert and confirms at once, so the
			// page's script goes on without waiting for the user.
			UIHelper.showAlert(WfForm.this, message);
			result.confirm();
			return true;
		}
	}
	
	private static String jsString(Object value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}
	
	// Returns the parsed JSON text ready to embed as a JS object literal, or the literal null when
	// the input is null or not a JSON object.
	private static String jsObject(String json) {
		if(json != null) {
			try {
				return new JSONObject(json).toString().replace("%", "\\u0025");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "null";
	}
	
	// Reads the map built by both tasks: "what" is the success flag and "msg" the server text,
	// replaced by a default string when empty. Success shows a toast and leaves for the new or
	// to-do list; failure shows an alert and keeps the form open.
	private void requestCompelet(Map<String, Object> result) {
		String msg = result.get("msg").toString();
		if(Boolean.valueOf(result.get("what").toString())) {
			if(msg.isEmpty()) {
				msg = getString(R.string.wf_send_success);
			}
			UIHelper.showToast(WfForm.this, msg);
			if(from.equals(WfForm.FROM_NEW)) {
				UIHelper.gotoActivity(WfForm.this, WfNewList.class);
			} else {
				UIHelper.gotoActivity(WfForm.this, WfTodoList.class);
			}
		} else {
			if(msg.isEmpty()) {
				msg = getString(R.string.wf_send_failure);
			}
			UIHelper.showAlert(WfForm.this, msg);
		}
	}
	
	class SendFlowTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			// One mask is created on first use and shared by both tasks.
			if(mLoadMask == null) {
				mLoadMask = new LoadMask(WfForm.this);
			}
			mLoadMask.show();
		}
		@Override
		protected Map<String, Object> doInBackground(String... arg) {
			// Defaults mean a parse failure ends as failure with an empty message, which
			// requestCompelet turns into the default failure text.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("what", false);
			map.put("msg", "");
			
			final HttpUtils http = new HttpUtils();
			http.addParam("nextStepId", String.valueOf(nextStepId));
			http.addParam("nextUid", nextUid);
			http.addParam("convergenenUid", String.valueOf(convergenenUid));

			StringBuilder attachValue = new StringBuilder();
			List<UploadFile> uploadFiles = mFileUploadView.getValue();
			// Files with id 0 are new uploads whose values are joined by commas; files with an id
			// are existing attachments sent as wf_attach_<id>=1. For new values "a" and "b" the
			// loop builds "a,b," and the trim below leaves "a,b"; with none, upload_attach is sent
			// empty.
			for(UploadFile uploadFile : uploadFiles) {
				if(uploadFile.getId() == 0) {
					attachValue.append(uploadFile.getValue()).append(',');
				} else {
					http.addParam("wf_attach_" + uploadFile.getId(), "1");
				}
			}
			int len = attachValue.length();
			if(len > 0 && attachValue.charAt(len - 1) == ',') {
				attachValue.delete(len - 1, len);
			}
			http.addParam("upload_attach", attachValue.toString());

			String sendUrl;
			// New flows send flowId to the new-send URL; other flows send the step, the flow
			// instance and the opinion to the to-do send URL.
			if(from.equals(WfForm.FROM_NEW)) {
				sendUrl = AppContext.getInstance().getUrls().WF_ACTION_NEW_SEND;
				http.addParam("flowId", String.valueOf(flowId));
			} else {
				sendUrl = AppContext.getInstance().getUrls().WF_ACTION_TODO_SEND;
				http.addParam("step", String.valueOf(uStepId));
				http.addParam("uFlowId", String.valueOf(uFlowId));
				http.addParam("say", say);
			}

			if(isSMS) {
				http.addParam("phone", "phone");
			}
			
			try {
				// Every key of the form JSON from the page becomes one request parameter with its
				// string value.
				final JSONObject formJson = new JSONObject(arg[0]);
				final Iterator<String> iterator = formJson.keys();
				while(iterator.hasNext()) {
					String key = iterator.next().toString();
					http.addParam(key, formJson.getString(key));
				}
				String jsonStr = http.postRequest(WfForm.this, sendUrl);
				JSONObject entity = new JSONObject(jsonStr);
				map.put("what", entity.optBoolean("success", false));
				map.put("msg", entity.optString("msg"));
				return map;
			} catch (JSONException e) {
				map.put("what", false);
				e.printStackTrace();
			}
			return map;
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			mLoadMask.dismiss();
			requestCompelet(result);
		}
	}
	
	
	class RejectFlowTask extends AsyncTask<String, Integer, Map<String, Object>> {
		@Override
		protected void onPreExecute() {
			if(mLoadMask == null) {
				mLoadMask = new LoadMask(WfForm.this);
			}
			mLoadMask.show();
		}
		@Override
		protected Map<String, Object> doInBackground(String... uris) {
			Map<String, Object> map = new HashMap<String, Object>();

			HttpUtils http = new HttpUtils();
			http.addParam("uFlowId", String.valueOf(uFlowId));
			http.addParam("step",    String.valueOf(uStepId));
			http.addParam("say",     say);
			
			// Rejects the current step with the opinion from the dialog; a reply that is not JSON
			// becomes a failure with the default failure text.
			String jsonStr = http.postRequest(WfForm.this, AppContext.getInstance().getUrls().WF_ACTION_REJECT);
			try {
				JSONObject entity = new JSONObject(jsonStr);
				map.put("what", entity.optBoolean("success", false));
				map.put("msg", entity.optString("msg"));
			} catch (JSONException e) {
				e.printStackTrace();
				map.put("what", false);
				map.put("msg", getString(R.string.wf_send_failure));
			}
			return map;
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			mLoadMask.dismiss();
			requestCompelet(result);
		}
	}
	
	
	// Fills the permission flags and flowAttach from the form reply, giving each file the delete
	// permission and a download permission set when view, edit or download is allowed. URLs are
	// prefixed with URL_API_HOST, and only files whose names pass Utils.isImageAndOffice are kept.
	private void parseFlowData(String jsonStr) {
		try {
			JSONObject entity = new JSONObject(jsonStr);
			// A reply without "permit" or "attach" (such as the failure reply) throws
			// JSONException, caught below.
			JSONObject permit = entity.getJSONObject("permit");
			allowReject     = permit.optBoolean("allowReject", false);
			allowTuihui     = permit.optBoolean("allowTuihui", false);
			allowAttachAdd    = permit.optBoolean("allowAttachAdd", false);
			allowAttachView   = permit.optBoolean("allowAttachView", false);
			allowAttachEdit   = permit.optBoolean("allowAttachEdit", false);
			allowAttachDelete = permit.optBoolean("allowAttachDelete", false);
			allowAttachDown   = permit.optBoolean("allowAttachDown", false);
			boolean isDownload = (allowAttachView || allowAttachEdit || allowAttachDown);
			
			// The list is replaced before the "attach" array is read, so a reply with "permit" but
			// without "attach" leaves an empty list.
			flowAttach = new ArrayList<UploadFile>();
			JSONArray attach = entity.getJSONArray("attach");
			for (int i = 0; i < attach.length(); i++) {
				JSONObject info = attach.optJSONObject(i);
				UploadFile uf = new UploadFile();
				uf.setId(info.optInt("id", 0));
				uf.setName(info.optString("name", ""));
				uf.setUrl(AppContext.getInstance().getUrls().URL_API_HOST + info.optString("url", ""));
				uf.setDeleteable(allowAttachDelete);
				uf.setDownloadable(isDownload);
				if(Utils.isImageAndOffice(uf.getName())) {
					flowAttach.add(uf);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCamera() {
		Intent takePhoto=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String status = Environment.getExternalStorageState();
		// Only with mounted external storage is a timestamped path made under /sdcard/myImage and
		// saved in localTempImageFileName; EXTRA_OUTPUT asks the camera app to write the full
		// photo there.
		if(status.equals(Environment.MEDIA_MOUNTED)) {
		String filename="";
			DateFormat df=new DateFormat();
			CharSequence timeStamp = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
			filename="/sdcard/myImage"+"/"+timeStamp+".jpg";
			
			File dir = new File("/sdcard/myImage/");
			dir.mkdirs();
			localTempImageFileName = filename;
			Uri u=Uri.fromFile(new File(filename));
			takePhoto.putExtra("orientation", 1);
			takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, u);
			startActivityForResult(takePhoto,1);
			
	} else {
		Log.i("TestFile",
		"SD card is not avaiable/writeable right now.");
		Toast.makeText(this, "当前sd卡不可用！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onUploadImage() {
		// Opens an image picker; the chosen picture comes back to onActivityResult under request
		// code 2.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 2);
	}
	
}
