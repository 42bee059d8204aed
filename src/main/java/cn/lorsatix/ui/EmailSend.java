/*
 * Composes and sends an email from a form of recipient, cc and bcc pickers, a title, a body and
 * file attachments. Each picker's confirm callback stores a value in a field, and sendEmail checks
 * the form and copies it into fields that SendTask then posts from a background thread. In reply
 * mode, LoadEmailTask loads an existing email and fills in the receiver, title and body. Camera
 * and gallery images are shrunk, saved again as JPEG and handed to the attachment view, which
 * uploads them. Both tasks share one LoadMask, created on first use.
 */
package cn.lorsatix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.UploadFile;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.utils.ImageTools;
import cn.lorsatix.widget.FileUploadView;
import cn.lorsatix.widget.LoadMask;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.Selector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with fv_attach in initView, so the attachment view's choice of image source
 * comes back through onCamera or onUploadImage.
 */
public class EmailSend extends BaseActivity implements
		FileUploadView.OnSelectUploadType {
	// 发送类型
	public static final Integer SEND_TYPE_NEW = 0;// 新建邮件
	/**
	 * Compared with the "send_type" extra in onCreate; any other value, or a missing extra, opens
	 * an empty form for a new email.
	 */
	public static final Integer SEND_TYPE_REPLY = 1;// 回复邮件
	// 收件人选择框
	private Selector recipientSelector, ccSelector, bccSelector;
	// 收件人输入框
	private TextView ed_receiver, ed_cc, ed_bcc;
	// 主题输入框
	private EditText ed_title;
	// 邮件内容文本框
	private EditText ed_content;
	// 邮件附件
	private FileUploadView fv_attach;
	// 装载效果条
	private LoadMask loadMask;
	// 收件人主键，抄送人主键、密送人主键、邮件主题、邮件内容
	private String emailReceiver, emailCc, emailBcc, emailTitle, emailContent;
	// 邮件附件
	private StringBuilder emailAttach;
	// 本地缓存图片文件名
	private String localTempImageFileName = "";

	/**
	 * Each recipient field gets its own Selector, so choices made in one field do not show up in
	 * the others.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_send);
		recipientSelector = new Selector(this, Selector.USER, true);
		ccSelector = new Selector(this, Selector.USER, true);
		bccSelector = new Selector(this, Selector.USER, true);
		initView();
		Intent intent = getIntent();
		// In reply mode the email id is sent as a string; a missing "email_id" extra becomes "0",
		// and that value is still requested.
		int sendType = intent.getIntExtra("send_type", SEND_TYPE_NEW);
		if (sendType == SEND_TYPE_REPLY) {
			LoadEmailTask task = new LoadEmailTask();
			task.execute(String.valueOf(intent.getIntExtra("email_id", 0)));
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 获取收件人文本框
		ed_receiver = (TextView) findViewById(R.id.email_send_receiver);
		// 获取抄送人文本框
		ed_cc = (TextView) findViewById(R.id.email_send_cc);
		// 获取密送人文本框
		ed_bcc = (TextView) findViewById(R.id.email_send_bcc);
		// 获取主题输入框
		ed_title = (EditText) findViewById(R.id.email_send_title);
		// 邮件内容输入框
		ed_content = (EditText) findViewById(R.id.email_send_content);
		// 上传附件
		fv_attach = (FileUploadView) findViewById(R.id.email_send_attach);
		fv_attach.hideTitle(true);
		// 初始化导航条
		NavBar nav = new NavBar(this);
		nav.setTitle(R.string.title_email_send);
		// Back goes to EmailInbox through UIHelper instead of just finishing this screen.
		nav.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.gotoActivity(EmailSend.this, EmailInbox.class);
			}
		});
		// 邮件发送
		nav.addBtn(NavBar.BTN_MESSAGE, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			public void onClick(View v) {
				sendEmail();
			}
		});
		/**
		 * 收件人输入框点击事件
		 */
		ed_receiver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirm listener is set again before each show; on confirm, getValue is kept
				// as the value later posted as receiverUids, while the field shows getRawValue.
				recipientSelector
						.setPositiveButton(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								emailReceiver = recipientSelector.getValue();
								ed_receiver.setText(recipientSelector
										.getRawValue());
							}
						});
				recipientSelector.show();
			}
		});
		/**
		 * 抄送人输入框点击事件
		 */
		ed_cc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ccSelector
						.setPositiveButton(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								emailCc = ccSelector.getValue();
								ed_cc.setText(ccSelector.getRawValue());
							}
						});
				ccSelector.show();
			}
		});
		/**
		 * 密送人输入框
		 */
		ed_bcc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bccSelector
						.setPositiveButton(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								emailBcc = bccSelector.getValue();
								ed_bcc.setText(bccSelector.getRawValue());
							}
						});
				bccSelector.show();
			}
		});
		// 设置上传附件地址
		try {
			// If the configured upload URL cannot be parsed, the error is only printed, and
			// fv_attach gets neither an upload URI nor this activity as its source listener.
			final URI uploadUri = new URI(AppContext.getInstance().getUrls().UPLOAD_FILE);
			fv_attach.setUploadUri(uploadUri);
			fv_attach.setOnSelectUploadType(this);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送邮件
	 */
	private void sendEmail() {
		// 若有附件正在上传需提示
		if (!fv_attach.isUploadComplete()) {
			UIHelper.showAlert(this, getString(R.string.file_upload_no_complete));
			return;
		}
		// 获取收件人
		if (emailReceiver == null || emailReceiver.isEmpty()) {
			UIHelper.showAlert(this, getString(R.string.email_no_receiver));
			return;
		}
		// 获取邮件主题
		emailTitle = ed_title.getText().toString();
		// Only an empty title is rejected; a title made only of spaces passes.
		if (emailTitle.isEmpty()) {
			UIHelper.showAlert(this, getString(R.string.email_no_title));
			return;
		}
		// 获取抄送人与密送人
		if (emailCc == null) {
			// Cc and bcc are optional, so null becomes "" and SendTask posts empty strings rather
			// than null.
			emailCc = "";
		}
		if (emailBcc == null) {
			emailBcc = "";
		}
		// 获取邮件正文
		emailContent = ed_content.getText().toString();
		// 获取邮件附件，格式：id1,id2,id3...
		emailAttach = new StringBuilder();
		List<UploadFile> fileList = fv_attach.getValue();
		int fileNum = fileList.size();
		for (int i = 0; i < fileNum; i++) {
			emailAttach.append(fileList.get(i).getValue());
			if (i != fileNum - 1) {
				emailAttach.append(',');
			}
		}
		// 异步发送邮件
		SendTask sendTask = new SendTask();
		// SendTask reads the fields set above from its background thread, so they must all be
		// assigned before execute.
		sendTask.execute();
	}

	/**
	 * 拍照
	 */
	@Override
	public void onCamera() {
		// 启动手机拍照界面
		Intent camera = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// 判断SD卡是否可用
		String status = Environment.getExternalStorageState();
		// The camera app writes the photo to the file given as EXTRA_OUTPUT, so the path is kept
		// in localTempImageFileName for the request-code-1 branch of onActivityResult to read
		// back.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			CharSequence filename = new DateFormat().format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA))
					+ ".jpg";
			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/myImage/");
			dir.mkdirs();
			localTempImageFileName = Environment.getExternalStorageDirectory()
					+ "/myImage/" + filename;
			File file = new File(localTempImageFileName);
			Uri imageUri = Uri.fromFile(file);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			camera.putExtra("orientation", 1); // 控制相机的方向，
			// Request code 1 selects the camera branch in onActivityResult.
			startActivityForResult(camera, 1);
		} else {
			Log.i("TestFile",
					"SD card is not avaiable/writeable right now.");
			Toast.makeText(this,
					"当前sd卡不可用！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 选择图片上传
	 */
	@Override
	public void onUploadImage() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_PICK这个Action */
		intent.setAction(Intent.ACTION_PICK);
		// Request code 2 selects the gallery branch in onActivityResult.
		startActivityForResult(intent, 2);
	}
	
	/**
	 * 图片选择与拍照返回事件
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FileOutputStream out = null;
		String filename;
		String path;
		// Gallery branch: it finds a file path for the picked image, writes a smaller JPEG copy
		// and uploads that copy.
		if (resultCode == RESULT_OK && requestCode == 2) {
			if (data != null) {
				/* 或得图片的路径 */
				Uri imageUri = data.getData();
				// A URI with an authority is looked up through the content resolver's DATA column
				// to get a file path; a URI without one is used as a plain file path.
				if (!TextUtils.isEmpty(imageUri.getAuthority())) {
					Cursor cursor = getContentResolver().query(
							imageUri,
							new String[] { MediaStore.Images.Media.DATA }, null,
							null, null);
					// 图片路径
					if (null == cursor) {
						Toast.makeText(this, "图片没找到",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The first row holds the picked image's path; the cursor is closed right
					// after reading it, or at once when there is no row.
					if (!cursor.moveToFirst()) {
						cursor.close();
						Toast.makeText(this, "图片没找到",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Reads the path from the first row only.
					path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
				} else {
					path = imageUri.getPath();
				}
				try {
					// The image is decoded at a requested size of 500 by 500 to keep memory use
					// down before it is re-encoded.
					final Bitmap bitmap = ImageTools.decodeSampledBitmapFromResource(path, 500, 500);
					CharSequence s = new DateFormat().format("yyyyMMdd_hhmmss",
							Calendar.getInstance(Locale.CHINA));
					s = s + ".jpg";
					out = null;
					// The copy goes to a new timestamped file at JPEG quality 50, so the picked
					// image itself is never overwritten and only the copy is uploaded.
					File dir = new File("/sdcard/myImage/");
					dir.mkdirs();// 创建照片的存储目录
					String fileName = "/sdcard/myImage/" + s;
					try {
						out = new FileOutputStream(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);// 把数据写入文件
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					fv_attach.onUpload(new File(fileName));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "图片没找到",
						Toast.LENGTH_SHORT).show();
			}
		} else if (resultCode == RESULT_OK && requestCode == 1) {
			// Camera branch: the photo is read back from the saved path, compressed, written over
			// the same file at quality 100 and then uploaded from that path.
			Bitmap bm = ImageTools.decodeSampledBitmapFromResource(localTempImageFileName, 500, 500);
			bm = ImageTools.compressionImage(bm);
			filename = localTempImageFileName;
			out = null;
			File file = new File(filename);
			// The file is marked for deletion when the JVM exits, not right away, so it still
			// exists while fv_attach uploads it.
			file.deleteOnExit();
			try {
				out = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把数据写入文件
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			fv_attach.onUpload(new File(localTempImageFileName));
		}
	}

	/**
	 * 加载邮件详情
	 */
	class LoadEmailTask extends AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * The mask is created on first use and shared with SendTask.
		 */
		protected void onPreExecute() {
			if (loadMask == null) {
				loadMask = new LoadMask(EmailSend.this);
			}
			loadMask.show();
		};

		protected Map<String, Object> doInBackground(String... params) {
			// 传递参数
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.addParam("email_id", params[0]);
			String content = httpUtils.postRequest(EmailSend.this, AppContext
					.getInstance().getUrls().EMAIL_REPLY_LOAD);
			// 构造返回数据集合
			Map<String, Object> resultMap = new HashMap<String, Object>();
			// 添加默认的返回状态
			resultMap.put("success", "false");
			try {
				// 解析JSON数据
				JSONObject jsonObject = new JSONObject(content);
				if (jsonObject.optBoolean("success")) {
					resultMap.put("success", "true");
				} else {
					resultMap.put("success", "false");
				}
				resultMap.put("data", jsonObject.optJSONObject("data"));
			} catch (JSONException e) {
				// "msg" is set only when the response cannot be parsed as JSON.
				resultMap.put("msg", getString(R.string.email_send_failure));
				e.printStackTrace();
			}
			return resultMap;
		};

		protected void onPostExecute(Map<String, Object> result) {
			loadMask.dismiss();
			// The flag is kept as the string "true" or "false" and turned back into a Boolean
			// here.
			Boolean success = Boolean.valueOf((String) result.get("success"));
			if (success) {
				JSONObject eamil = (JSONObject) result.get("data");
				ed_receiver.setText(eamil.optString("receiverNames", ""));
				ed_title.setText(eamil.optString("title", ""));
				// The loaded content is parsed as HTML, and the added break leaves a new line
				// after it for the user's own text.
				ed_content.setText(Html.fromHtml(eamil.optString("content", "") + "<br/>"));
				// Setting emailReceiver lets the reply pass sendEmail's receiver check without
				// opening the selector again; the selector's own selection is left as it was.
				emailReceiver = eamil.optString("receiverUids", "");
			} else {
				String msg = (String) result.get("msg");
				UIHelper.showAlert(EmailSend.this, msg);
			}
		};
	}

	/**
	 * 发送邮件
	 */
	class SendTask extends AsyncTask<String, Integer, Map<String, String>> {

		/**
		 * Shows the same LoadMask field that LoadEmailTask uses, creating it if neither task has
		 * run yet.
		 */
		protected void onPreExecute() {
			if (loadMask == null) {
				loadMask = new LoadMask(EmailSend.this);
			}
			loadMask.show();
		};

		protected Map<String, String> doInBackground(String... params) {
			String content = "";
			// 传递参数
			HttpUtils httpUtils = new HttpUtils();
			// Posts the fields that sendEmail filled in just before it started this task.
			httpUtils.addParam("receiverUids", emailReceiver);
			httpUtils.addParam("ccUids", emailCc);
			httpUtils.addParam("bccuids", emailBcc);
			httpUtils.addParam("title", emailTitle);
			httpUtils.addParam("content", emailContent);
			httpUtils.addParam("upload_attach", emailAttach.toString());
			content = httpUtils.postRequest(EmailSend.this, AppContext
					.getInstance().getUrls().EMAIL_SEND);
			// 构造返回数据集合
			Map<String, String> resultMap = new HashMap<String, String>();
			// 添加默认的返回状态
			resultMap.put("success", "false");
			try {
				// 解析JSON数据
				JSONObject jsonObject = new JSONObject(content);
				// Unless the server reply is JSON with success true, the result stays "false".
				if (jsonObject.optBoolean("success")) {
					resultMap.put("success", "true");
				} else {
					resultMap.put("success", "false");
				}
				// The server's msg is used both for the success toast and for the failure alert.
				resultMap.put("msg", jsonObject.optString("msg"));
			} catch (JSONException e) {
				resultMap.put("msg", getString(R.string.email_send_failure));
				e.printStackTrace();
			}
			return resultMap;
		};

		protected void onPostExecute(Map<String, String> result) {
			loadMask.dismiss();
			String msg = result.get("msg");
			Boolean success = Boolean.valueOf(result.get("success"));
			if (success) {
				UIHelper.showToast(EmailSend.this, msg);
				// Goes to EmailInbox only after a successful send; on failure the form stays open
				// so it can be corrected.
				UIHelper.gotoActivity(EmailSend.this, EmailInbox.class);
			} else {
				UIHelper.showAlert(EmailSend.this, msg);
			}
		};
	}
}
