/*
 * Builds an upload panel of a title, an upload button and a vertical list of FileItemView rows,
 * and keeps uploadFiles, the entries callers read through getValue. Once setUploadUri has given a
 * target, pressing upload offers camera, image or file choices: the first two go to the
 * OnSelectUploadType callback, the third picks a file and passes it to upload. upload adds a row,
 * posts the file with FileUploadUtils and appends an entry on a successful JSON reply, so
 * uploadFiles holds successful rows in row order. View requests open images in a viewer activity
 * or download other files on a worker thread, with downloadHandler showing the result.
 */
package cn.lorsatix.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.UploadFile;
import cn.lorsatix.impl.OnUploadFile;
import cn.lorsatix.ui.PhotoItemDetailActivity;
import cn.lorsatix.utils.FileUploadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadView extends RelativeLayout implements OnUploadFile {

	private Context mContext;
	private LoadMask mLoadMask;
	
	private TextView titleView;
	private ImageButton uploadBtn;
	private LinearLayout fileLayout;
	
	/**
	 * Count of uploads posted and not yet completed; isUploadComplete reports whether it is zero.
	 */
	private int uploadNum = 0;
	/**
	 * Upload target; the upload button does nothing until it is set.
	 */
	private URI mUri;
	private FileDialog fileDialog;
	/**
	 * Holds entries from setValue and from successful uploads in row order, which is what lets the
	 * positions reported by FileItemView index it.
	 */
	private List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
	
	private OnSelectUploadType onSelectUploadType;

	/**
	 * Created on the constructing thread's looper, so messages from the worker thread are handled
	 * there. what 0 carries the saved file's absolute path in obj and what 1 means failure; in
	 * both cases the load mask is closed first.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mLoadMask.dismiss();
			switch(msg.what) {
				case 0:
					Intent intent = new Intent();     
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File((String)msg.obj));
					Bundle bundle = new Bundle();
					bundle.putString("OPEN_MODE", "ReadMode"); // 打开模式
					intent.setData(uri);
					intent.putExtras(bundle);
					// Asks a fixed external viewer activity to open the file in read mode; if
					// starting it throws, the user is sent to a download page instead.
					intent.setClassName(
							"cn.wps.moffice_eng",
							"cn.wps.moffice.documentmanager.PreStartActivity");  

					try {  
					    mContext.startActivity(intent);
					} catch (Exception e) {
					    Toast.makeText(mContext, "您还没没有安装wps办公软件，请先安装，再试一下", Toast.LENGTH_SHORT).show();
					    Intent goWPS = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wps.cn/product/download/"));
					    mContext.startActivity(goWPS);
					    e.printStackTrace();
					}
					
					break;
				case 1:
					UIHelper.showAlert(mContext, mContext.getString(R.string.file_download_failure));
					break;
			}
		}
	};
	
	public FileUploadView(Context context) {
		super(context);
		initLayout(context);
	}

	public FileUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	public void setOnSelectUploadType(OnSelectUploadType onSelectUploadType) {
		this.onSelectUploadType = onSelectUploadType;
	}

	private void initLayout(Context context) {
		mContext = context;
		mLoadMask = new LoadMask(mContext);
		
		//标题初始化
		titleView = new TextView(mContext);
		// Ids let RelativeLayout rules refer to these views; the file list is placed below id 2.
		titleView.setId(1);
		titleView.setText(R.string.file_upload);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		titleParams.leftMargin = 5;
		titleParams.topMargin = 5;
		this.addView(titleView, titleParams);
		
		//上传按钮初始化
		uploadBtn = new ImageButton(mContext);
		uploadBtn.setId(2);
		uploadBtn.setBackgroundResource(R.drawable.file_dialog_upload_icon);
		RelativeLayout.LayoutParams uploadParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		uploadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		uploadParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		uploadParams.rightMargin = 10;
		uploadParams.topMargin = 5;
		this.addView(uploadBtn, uploadParams);
		
		//文件列表初始化
		fileLayout = new LinearLayout(mContext);
		fileLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams fileParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Placing the list below the button keeps rows clear of the title and button row.
		fileParams.addRule(RelativeLayout.BELOW, uploadBtn.getId());
		this.addView(fileLayout, fileParams);
		
		bindViewEvent();
	}
	
	private void bindViewEvent() {
		uploadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mUri != null) {
					selectUploadType();
				}
			}
		});
	}
	
	/**
	 * onSelectUploadType must be set before the camera or image choice is pressed, as it is called
	 * without a check.
	 */
	protected void selectUploadType() {
		Dialog alertDialog = new AlertDialog.Builder(mContext).
				setTitle("上传图片或者附件").
				setNeutralButton("拍照上传", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onSelectUploadType.onCamera();
			}
		}).
		setPositiveButton("上传图片", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onSelectUploadType.onUploadImage();
			}
		}).
		setNegativeButton("上传附件", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// A new picker is built per press; the chosen path goes to upload, which checks it
				// exists and is not empty.
				FileDialog fileDialog = new FileDialog(mContext);
				fileDialog.setOnCompleteListener(new FileDialog.OnCompleteListener() {
					@Override
					public void onComplete(String path) {
						File file = new File(path);
						upload(file);
					}
				});
				fileDialog.show();
			}
		}).
		create();
		alertDialog.show();
	}
	
	private void upload(final File file) {
		if(file.exists()) {
			// Empty files are rejected before any row is added, so uploadNum is untouched.
			if(file.length() == 0) {
				UIHelper.showAlert(mContext, mContext.getString(R.string.file_size_no_less_zero));
			} else {
				final FileItemView convertView = addFileView(file.getName());
				// Download and view are hidden while the upload runs, leaving the progress bar and
				// delete button.
				convertView.hideDownloadButton(true);
				convertView.hideSeeButton(true);
				// Incremented before the post so isUploadComplete is false from the start of the
				// request.
				uploadNum ++;
				FileUploadUtils uploadUtils = new FileUploadUtils(file, mUri);
				uploadUtils.setOnProgressListener(new FileUploadUtils.OnProgressListener() {
					@Override
					public void onProgress(int progress) {
						if(convertView != null) {
							convertView.setProgress(progress);
						}
					}
					
					@Override
					public void onComplete(String response) {
						// Decremented whatever the reply holds, so a failed upload still counts as
						// finished.
						uploadNum --;

						boolean isSuccess = false;
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Success needs success true and a msg object with a non-empty name;
							// e.g. {success:true,msg:{name:""}} leaves the row failed, and
							// malformed JSON is logged and also leaves it failed.
							if (jsonObject.optBoolean("success", false)) {
								if (convertView != null) {
									JSONObject jObj = (JSONObject) jsonObject.opt("msg");
								    String name = (jObj.optString("name"));
								    if (name.isEmpty()) {
										isSuccess = false;
									}else {
										isSuccess = true;
										
										UploadFile uploadFile = new UploadFile();
										// The stored entry keeps the server's name as its code and
										// the local file name as its name; it is deleteable but
										// not downloadable.
										uploadFile.setId(0);
										uploadFile.setSize(jObj.optInt("size"));
										uploadFile.setCode(jObj.optString("name", ""));
										uploadFile.setName(file.getName());
										uploadFile.setDeleteable(true);
										uploadFile.setDownloadable(false);
										
										uploadFiles.add(uploadFile);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Uploaded rows show delete and hide download whatever the result.
						updateFileView(convertView, true, false, isSuccess);
					}
				});
				uploadUtils.post();
			}
		} else {
			UIHelper.showToast(mContext, mContext.getString(R.string.file_no_exists));
		}
	}
	
	/**
	 * Serves both finished uploads and entries from setValue: sets button visibility, marks
	 * failures with a tip and attaches the delete and view handlers.
	 */
	private void updateFileView(final FileItemView view, final boolean isDeleteable, final boolean isDownloadable, boolean isSuccess) {
		view.hideProgressBar(true);
		view.hideDeleteButton(!isDeleteable);
		view.hideDownloadButton(!isDownloadable);
		
		if (!isSuccess) {
			view.setSuccess(false);
			view.setQtip(mContext.getString(R.string.file_upload_failure));
		}

		view.setOnDeleteListener(new FileItemView.OnDeleteListener() {
			@Override
			public void onDelete(Button btn, int position) {
				// Positions at or past the end of the list are ignored.
				if(position < uploadFiles.size()) {
					uploadFiles.remove(position);
				}
			}
		});
		
		view.setOnSeeListener(new FileItemView.OnSeeListener() {
			@Override
			public void onSee(Button btn, final int position) {
				if(position < uploadFiles.size()) {
					final String url = uploadFiles.get(position).getUrl();
					// Takes the text after the last dot in upper case: "a.b.jpg" gives JPG, and a
					// name with no dot gives the whole name, since lastIndexOf returns -1.
					final String suffix = 
							uploadFiles.get(position).getName().substring(
									uploadFiles.get(position).getName().lastIndexOf(".") + 1).toUpperCase();
					if(suffix.equals("BMP") || suffix.equals("PNG") || 
							suffix.equals("JPEG") || suffix.equals("JPG") || suffix.equals("GIF")) {
						Intent intent = new Intent(mContext, PhotoItemDetailActivity.class);
						// The viewer gets a single source in the form url#name and starts at index
						// 0.
						String[] images = {url + "#" + uploadFiles.get(position).getName()};
						intent.putExtra("srcs", images);
						intent.putExtra("index", 0);
						mContext.startActivity(intent);						
					} else {
						// The mask stays up until downloadHandler or the URL error branch below
						// dismisses it.
						mLoadMask.show();
						try {
							final URL downloadUrl = new URL(url);
							new Thread(new Runnable() {
								public void run() {
									try {
										File dpath = mContext.getExternalCacheDir();
										// Saved in the external cache folder under the entry's
										// name; an existing file there is deleted and replaced.
										final File file = new File(dpath + File.separator + uploadFiles.get(position).getName());
										// A name that resolves outside the cache folder is
										// reported as a download failure.
										if(!isInside(new File(String.valueOf(dpath)), file)) {
											downloadHandler.sendEmptyMessage(1);
											return;
										}
										if(file.exists()) {
											file.delete();
										}
										HttpURLConnection conn = (HttpURLConnection)downloadUrl.openConnection();
										conn.connect();
										InputStream is = conn.getInputStream();
										byte[] data = new byte[1024];
										int numread = 0;
										int position = 0;
										int progress = 0;
										int length = conn.getContentLength();
										FileOutputStream fos = new FileOutputStream(file);
										// Copies in 1 KB chunks until read returns no more bytes.
										while((numread = is.read(data)) > 0) {
											position += numread;
											progress = (int)(((float)position / (float)length) * 100);
											fos.write(data, 0, numread);
										}
										fos.close();
										is.close();
										Message msg = new Message();
										msg.what = 0;
										msg.obj = file.getAbsolutePath();
										// Success reaches downloadHandler as what 0; any
										// IOException becomes what 1.
										downloadHandler.sendMessage(msg);
									} catch (IOException e) {
										e.printStackTrace();
										downloadHandler.sendEmptyMessage(1);
									}
								}
							}).start();
						} catch(MalformedURLException e) {
							e.printStackTrace();
							mLoadMask.dismiss();
							UIHelper.showAlert(mContext, mContext.getString(R.string.file_dowload_url_error));
						}						
					}
				}
			}
		});
	}
	
	/**
	 * Same canonical-path check as in FileItemView: the trailing separator stops a sibling folder
	 * with a longer name from matching.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Rows are appended at the bottom; the returned row lets the caller set its data and
	 * listeners.
	 */
	public FileItemView addFileView(String fileName) {
		FileItemView convertView = new FileItemView(mContext);
		convertView.setFileName(fileName);
		fileLayout.addView(convertView);
		return convertView;
	}
	
	public void setTitle(String text) {
		titleView.setText(text);
	}
	
	public void hideTitle(boolean isHide) {
		if(isHide) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
	}
	
	public void isUploadable(boolean uploadable) {
		if(uploadable) {
			uploadBtn.setVisibility(View.VISIBLE);
		} else {
			uploadBtn.setVisibility(View.GONE);
		}
	}
	
	public void setUploadUri(URI uri) {
		this.mUri = uri;
	}

	public boolean isUploadComplete() {
		return this.uploadNum == 0;
	}
	
	/**
	 * Returns the list itself, so later uploads and deletions show up in what callers hold.
	 */
	public List<UploadFile> getValue() {
		return uploadFiles;
	}
	
	/**
	 * Existing entries are shown as successful and appended in the same order as their rows,
	 * keeping positions aligned; each entry's own flags decide delete and download visibility.
	 */
	public void setValue(List<UploadFile> items) {
		for(int i = 0; i < items.size(); i ++) {
			UploadFile item = items.get(i);
			FileItemView view = addFileView(item.getName());
			view.setData(item);
			updateFileView(view, item.isDeleteable(), item.isDownloadable(), true);
			uploadFiles.add(item);
		}
	}

	@Override
	public void onUpload(File file) {
		upload(file);
	}

	public static interface OnSelectUploadType {
		void onCamera();
		
		void onUploadImage();
	}
}
