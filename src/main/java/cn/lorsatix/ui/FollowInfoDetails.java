/*
 * Shows one follow-up record fetched by the pid passed in the intent, plus sort and degree values
 * that also arrive in the intent. MyTask posts pid on a background thread, fills the string fields
 * and attachList, then onPostExecute writes them into the views and adds a thumbnail and a named
 * row per attachment. Each row's first button opens images in a viewer and downloads other files
 * into the cache directory on a worker thread, reporting through downloadHandler. Its second
 * button saves to external storage via FileDownloadUtils; resolveAttachFile keeps both targets
 * inside their base directory.
 */
package cn.lorsatix.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Attach;
import cn.lorsatix.utils.DateUtils;
import cn.lorsatix.utils.FileDownloadUtils;
import cn.lorsatix.utils.FileUtils;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.utils.ImageLoader;
import cn.lorsatix.utils.Utils;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowInfoDetails extends BaseActivity {

	private TextView tv_linkman, tv_followtype, tv_time, tv_next_time,
			tv_content,tv_sort,tv_degree;
	private LinearLayout h_ll_1, attach_ll_1;

	/**
	 * Filled on the background thread and read in onPostExecute; only attachments whose names pass
	 * Utils.isImageAndOffice are kept.
	 */
	private ArrayList<Attach> attachList = new ArrayList<Attach>();

	private String str_linkman, str_followtype, str_time, str_next_time,
			str_content,str_sort,str_degree;

	/**
	 * Points at the thumbnail most recently created by addImageView, so onPostExecute must call
	 * addImageView before styling it.
	 */
	private ImageView imageView;

	private ImageLoader imageLoader;

	private MyTask mTask;

	/**
	 * pid selects the record to fetch; cid is only handed back to the customer details screen on
	 * back.
	 */
	private String pid, cid;

	private LoadMask mLoadMask;

	private LayoutInflater mInflater;

	private NavBar mNavBar;

	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background step completes.
	 */
	private boolean success;
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followinfo_details);
		mInflater = LayoutInflater.from(this);

		pid = getIntent().getStringExtra("pid");
		cid = getIntent().getStringExtra("cid");
		
		// Sort and degree are shown as passed by the caller, not taken from the server response.
		str_sort=getIntent().getStringExtra("sort");
		str_degree=getIntent().getStringExtra("degree");
		
		mLoadMask = new LoadMask(this);
		mNavBar = new NavBar(this);
		mNavBar.setTitle("跟进记录详情");
		// Back reopens the customer details for cid and then finishes this screen.
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FollowInfoDetails.this,
						MyCustomersDetails.class);
				intent.putExtra("cid", cid);
				startActivity(intent);
				finish();
			}
		});

		imageLoader = new ImageLoader(this);

		initView();
		loadData();
	}

	private void initView() {
		tv_linkman = (TextView) findViewById(R.id.tv_linkman);
		tv_followtype = (TextView) findViewById(R.id.tv_followtype);
		tv_sort=(TextView)findViewById(R.id.tv_sort);
		tv_degree=(TextView)findViewById(R.id.tv_degree);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_next_time = (TextView) findViewById(R.id.tv_next_time);
		tv_content = (TextView) findViewById(R.id.tv_content);

		h_ll_1 = (LinearLayout) findViewById(R.id.h_ll_1);
		attach_ll_1 = (LinearLayout) findViewById(R.id.attach_ll_1);
	}

	private void loadData() {
		// An unfinished earlier load is cancelled so two tasks do not fill the same fields and
		// list.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new MyTask();
		mTask.execute();
	}

	class MyTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			HttpUtils http = new HttpUtils();
			http.addParam("pid", pid);
			String str_json = http.postRequest(
					FollowInfoDetails.this,
					AppContext.getInstance().getUrls().GET_FOLLOW_INFO_DETAILS);
			try {
				JSONObject joObject = new JSONObject(str_json);
				Log.e("followingfoDetails", joObject.toString());
				// If the response fails to parse as JSON, success keeps its earlier value (false
				// on first load), so the error branch runs.
				success = joObject.optBoolean("success", false);
				msg = joObject.optString("msg", "");
				String data = joObject.optString("data");
				JSONObject dataObject = new JSONObject(data);
				str_linkman = dataObject.optString("linkman", "");
				str_followtype = dataObject.optString("followType", "");
				str_time = dataObject.optString("time", "");
				str_next_time = dataObject.optString("nexttime", "");
				str_content = dataObject.optString("content", "");
				JSONArray attachArray = dataObject.optJSONArray("attach");
				// A missing "attach" array gives zero iterations rather than an exception.
				for (int i = 0; attachArray != null && i < attachArray.length(); i++) {
					Attach attach = new Attach();

					JSONObject attachJSONObject = attachArray.getJSONObject(i);
					attach.setTime(attachJSONObject.optString("time", ""));
					// The server returns a path that is appended to the API host to form the full
					// URL.
					attach.setUrl(AppContext.getInstance().getUrls().URL_API_HOST
							+ attachJSONObject.optString("url", ""));
					attach.setSize(attachJSONObject.optString("size", ""));
					attach.setName(attachJSONObject.optString("name", ""));

					if (Utils.isImageAndOffice(attach.getName())) {
						attachList.add(attach);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {

			if (success) {
				tv_linkman.setText(str_linkman);
				tv_followtype.setText(str_followtype);
				// Times arrive as timestamps and are converted to display dates only here, on the
				// UI thread.
				str_time=DateUtils.Timestamp2Date(str_time);
				tv_time.setText(str_time);
				str_next_time=DateUtils.Timestamp2Date(str_next_time);
				tv_next_time.setText(str_next_time);
				tv_content.setText(str_content);
				
				tv_sort.setText(str_sort);
				tv_degree.setText(str_degree);

				for (int j = 0; j < attachList.size(); j++) {
					addImageView(attachList.get(j));

					String fileName = attachList.get(j).getName();
					String fileType = FileUtils.getFileType(fileName);
					boolean isImage = FileUtils.isImage(fileType);
					if (!isImage) {
						imageView
								.setBackgroundResource(R.drawable.khxq_2_file);
					} else {
						String url = attachList.get(j).getUrl();
						imageLoader.displayImage(url, imageView);
					}
				}
			} else {
				UIHelper.showNetworkException(FollowInfoDetails.this, msg);
			}
		}
	}

	// 添加一个图片视图
	private void addImageView(final Attach attach) {
		// Each thumbnail is a fixed 200 by 200 pixels with a 10 pixel margin on every side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200,
				200);
		params.setMargins(10, 10, 10, 10);
		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.khxq_2_null);
		h_ll_1.addView(imageView, params);

		// Each attachment also gets a row showing its name with an open button and a save button.
		View view = mInflater.inflate(R.layout.attach_item, null);
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		Button button1 = (Button) view.findViewById(R.id.button1);

		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 附件的后缀名
				final String fileType = attach
						.getName()
						.substring(attach.getName().lastIndexOf(".") + 1)
						.toUpperCase();

				// Only these five image types go to the photo viewer; the single src entry packs
				// url and name as "url#name".
				if (fileType.equals("BMP") || fileType.equals("PNG")
						|| fileType.equals("JPEG") || fileType.equals("JPG")
						|| fileType.equals("GIF")) {
					Intent intent = new Intent(FollowInfoDetails.this,
							PhotoItemDetailActivity.class);
					String[] srcs = { attach.getUrl() + "#" + attach.getName() };
					intent.putExtra("srcs", srcs);
					intent.putExtra("index", 0);
					startActivity(intent);
				} else {
					// The mask stays up until downloadHandler receives either the success or
					// failure message.
					mLoadMask.show();
					try {

						// Parsing the URL on the UI thread lets a malformed address be reported at
						// once, before any thread starts.
						final URL downloadUrl = new URL(attach.getUrl());
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// A name that would resolve outside the cache directory throws
									// IOException, which ends in failure message 1.
									File file = resolveAttachFile(
											String.valueOf(getExternalCacheDir()),
											attach.getName());

									// Any earlier copy with the same name is removed before the
									// new download is written.
									if (file.exists()) {
										file.delete();
									}
									HttpURLConnection urlConn = (HttpURLConnection) downloadUrl
											.openConnection();
									urlConn.connect();
									InputStream is = urlConn.getInputStream();

									byte[] buf = new byte[1024];
									int numread = -1;
									int count = 0;

									int lenghtOfFile = urlConn
											.getContentLength();
									FileOutputStream fileOutputStream = new FileOutputStream(
											file);
									// Copies the response body in 1024 byte chunks until read
									// returns no more data.
									while ((numread = is.read(buf)) > 0) {
										count += numread;
										@SuppressWarnings("unused")
										int progress = (int) (((float) count / lenghtOfFile) * 100);
										fileOutputStream.write(buf, 0, numread);
									}
									fileOutputStream.close();
									is.close();

									// what 0 signals success and carries the saved file's absolute
									// path for the handler.
									Message msg = new Message();
									msg.what = 0;
									msg.obj = file.getAbsolutePath();
									downloadHandler.sendMessage(msg);

								} catch (IOException e) {
									e.printStackTrace();
									// what 1 signals failure; no path is attached.
									downloadHandler.sendEmptyMessage(1);
								}
							}
						}).start();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						UIHelper.showAlert(FollowInfoDetails.this,
								getString(R.string.file_dowload_url_error));
					}
				}
			}
		});

		Button button2 = (Button) view.findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves into the external storage root rather than the cache, using the same name
				// check as the open button.
				FileDownloadUtils downLoad = new FileDownloadUtils(
						FollowInfoDetails.this);
				File outFile;
				try {
					outFile = resolveAttachFile(String.valueOf(Environment
							.getExternalStorageDirectory()), attach.getName());
				} catch (IOException e) {
					e.printStackTrace();
					UIHelper.showAlert(FollowInfoDetails.this,
							getString(R.string.file_download_failure));
					return;
				}
				if (outFile.exists()) {
					outFile.delete();
				}
				downLoad.download(attach.getUrl(), outFile.getAbsolutePath());
			}
		});
		textView.setText(attach.getName());
		attach_ll_1.addView(view);
	}

	// 附件文件必须位于指定目录之内
	private static File resolveAttachFile(String baseDir, String name)
			throws IOException {
		// Joins base and name, then compares canonical paths: base "/data/cache" and name
		// "../x.pdf" give "/data/x.pdf", which fails the prefix check and throws.
		File file = new File(baseDir + File.separator + name);
		String basePath = new File(baseDir).getCanonicalPath();
		// The trailing separator stops a sibling like "/data/cache2/a" from matching base
		// "/data/cache".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views and start activities.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mLoadMask.dismiss();
			switch (msg.what) {
			case 0:
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// Opens the downloaded file by its file URI in read mode.
				Uri uri = Uri.fromFile(new File((String) msg.obj));
				Bundle bundle = new Bundle();
				bundle.putString("OPEN_MODE", "ReadMode");
				intent.setData(uri);
				intent.putExtras(bundle);

				// The intent names one specific external document viewer by package and class, so
				// it fails unless that app is installed.
				intent.setClassName("cn.wps.moffice_eng",
						"cn.wps.moffice.documentmanager.PreStartActivity");
				try {
					startActivity(intent);

				} catch (Exception e) {
					Toast.makeText(FollowInfoDetails.this,
							"您还没没有安装wps办公软件，请先安装，再试一下", Toast.LENGTH_SHORT)
							.show();
					final Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.wps.cn/product/download/"));
					startActivity(i);
					e.printStackTrace();
				}
				break;
			case 1:
				UIHelper.showAlert(FollowInfoDetails.this,
						getString(R.string.file_download_failure));
				break;
			}
		}
	};
}
