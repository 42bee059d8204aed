/*
 * A layout with a title, an upload button and a vertical list of file rows. Clicking upload, once
 * a URL is set, opens a FileDialog, which is built on first use and reused. The chosen file is
 * posted by HttpUtils on a worker thread. The result comes back through a Handler, which dismisses
 * the load mask, updates the pending-upload count and shows a toast. Files shown as rows come only
 * from setValue and are tracked in uploadFiles, which getValue returns.
 */
package cn.lorsatix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.entity.UploadFile;
import cn.lorsatix.ui.AddFollowInfo;
import cn.lorsatix.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

// 文件上传
public class NewFileUploadView extends RelativeLayout {

	private Context mContext; //上下文
	private FileDialog fileDialog;  //文件浏览器
	/**
	 * A new mask is created for each upload, and this field keeps only the latest one.
	 */
	private LoadMask mLoadMask;

	private TextView titleView;
	private ImageButton uploadBtn;
	private LinearLayout fileLayout;
	private String mUrl;

	/**
	 * Goes up when an upload starts and down when its result message is handled.
	 */
	private int uploadNum = 0;
	private List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
	
	public NewFileUploadView(Context context) {
		super(context);
		initLayout(context);
	}

	public NewFileUploadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	private void initLayout(Context context) {
		mContext = context;

		titleView = new TextView(mContext);
		// Ids are needed for RelativeLayout rules. fileLayout is placed BELOW id 2, the upload
		// button.
		titleView.setId(1);
		titleView.setText(R.string.file_upload);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		titleParams.leftMargin = 5;
		titleParams.topMargin = 5;
		addView(titleView, titleParams);
		
		uploadBtn = new ImageButton(mContext);
		uploadBtn.setId(2);
		uploadBtn.setBackgroundResource(R.drawable.file_dialog_upload_icon);
		RelativeLayout.LayoutParams uploadParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		uploadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		uploadParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		uploadParams.rightMargin = 10;
		uploadParams.topMargin = 5;
		addView(uploadBtn, uploadParams);
		
		fileLayout = new LinearLayout(mContext);
		fileLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams fileParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		fileParams.addRule(RelativeLayout.BELOW, uploadBtn.getId());
		addView(fileLayout, fileParams);
		
		bindViewEvent();
	}
	
	private void bindViewEvent() {
		uploadBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// While mUrl is null, clicking does nothing.
				if (mUrl != null) {
					if (fileDialog == null) {
						fileDialog = new FileDialog(mContext);
		        		fileDialog.setOnCompleteListener(new FileDialog.OnCompleteListener() {

		        			// mUrl is read when the file is picked, not when the dialog was built,
		        			// so a URL changed later is used.
		        			public void onComplete(String fileName) {
		        				uploadImage(fileName, mUrl);
		        			}
		        		});
					}
					fileDialog.show();
				} 
			}

		});
	}
	
	@SuppressLint("HandlerLeak")
	private void uploadImage(final String pathToOurFile, final String urlServer) {
		mLoadMask = new LoadMask(mContext);
		mLoadMask.show();
		uploadNum++;

		// A Handler created with no Looper argument binds to the calling thread's Looper. The
		// click callback path runs it on the UI thread, so toasts are shown there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mLoadMask.dismiss();
				uploadNum--;

				switch (msg.what) {
				case 1:
					String id = (String)msg.obj;
					// On success the server id goes into AddFollowInfo's static idsList, not into
					// uploadFiles or the file rows.
					AddFollowInfo.idsList.add(id);
					Log.e("id", id);
					Toast.makeText(mContext, "文件上传成功", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(mContext, "文件上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				// A request exception leaves what at 3 and shows the same failure toast as an
				// explicit failure reply.
				case 3:
					Toast.makeText(mContext, "文件上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
				default:
					break;
				}
			}
		};

		Thread thread = new Thread(){
		    public void run(){
		    	// If the request throws, what stays 3 and the failure toast shows.
		    	Message msg = new Message();
		    	msg.what = 3;

				HttpUtils http = new HttpUtils();
				try
		    	{
					ArrayList<String> requestList = http.postImage(
		    				pathToOurFile, urlServer);
		    		
		    		// The first entry of the response list is the success flag and the second is
		    		// the file id; an unreadable reply gives an empty list, a reply without an id only
		    		// the flag.
		    		if (requestList.size() > 1 && "true".equals(requestList.get(0))) {
		    			msg.what = 1;
		    			msg.obj = requestList.get(1);
		    		}else {
		    			msg.what = 2;
					}
				} 
		    	catch (ClientProtocolException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Exactly one message is sent per thread, even after an exception. This keeps the
				// uploadNum increment and decrement paired.
				handler.sendMessage(msg);
		    }
		}; 
		thread.start();
	}
	
	/**
	 * Sets up a row's buttons from the flags. On failure it marks the row and shows the failure
	 * text. Deleting removes the entry at the given position from uploadFiles.
	 */
	private void updateFileView(final FileItemView view, 
			boolean isDeleteable, 
			boolean isDownloadable, 
			boolean isSuccess) {

		view.hideProgressBar(true);
		view.hideDeleteButton(! isDeleteable);
		view.hideDownloadButton(! isDownloadable);

		if (! isSuccess) {
			view.setSuccess(false);
			view.setQtip(mContext.getString(R.string.file_upload_failure));
		}

		view.setOnDeleteListener(new FileItemView.OnDeleteListener() {

			public void onDelete(Button btn, int position) {

				// Positions beyond the list are ignored instead of throwing
				// IndexOutOfBoundsException.
				if (position < uploadFiles.size()) {
					uploadFiles.remove(position);
				}
			}

		});

	}
	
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
		if (isHide) {
			titleView.setVisibility(GONE);
		}else {
			titleView.setVisibility(VISIBLE);
		}
	}
	
	public void isUploadable(boolean uploadable) {
		if (uploadable) {
			uploadBtn.setVisibility(VISIBLE);
		}else {
			uploadBtn.setVisibility(GONE);
		}
	}
	
	public void setUploadUri(String uri) {
		mUrl = uri;
	}
	
	public boolean isUploadComplete() {
		// Counts uploads still running.
		return uploadNum == 0;
	}
	
	public List<UploadFile> getValue() {
		// Returns the live list itself, so changes made by the caller affect this view.
		return uploadFiles;
	}
	
	/**
	 * Appends to the existing rows and list without clearing them first, so two calls show the
	 * files twice. Every file here is treated as a success.
	 */
	public void setValue(List<UploadFile> files) {
		UploadFile f = null;
		FileItemView view = null;
		for (int i = 0; i < files.size(); i++) {
			f = files.get(i);

			view = addFileView(f.getName());
			view.setData(f);
			updateFileView(view, f.isDeleteable(), f.isDownloadable(), true);
			
			uploadFiles.add(f);
		}
	}
}
