/*
 * Lists attachments, one row each with a typed name and two buttons. "online" opens image files in
 * the in-app photo viewer. For other types it downloads the file into the external cache directory
 * on a worker thread, then hands the path to downloadHandler, which opens it in an external office
 * app. "download" saves the file to the external storage root through FileDownloadUtils. Both
 * paths build their target file with fileInDir, and the shared load mask is shown before the
 * worker starts and dismissed by the handler.
 */
package cn.lorsatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.Attach;
import cn.lorsatix.ui.PhotoItemDetailActivity;
import cn.lorsatix.utils.FileDownloadUtils;
import cn.lorsatix.widget.LoadMask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AttachAdapter extends BaseAdapter {
	/**
	 * Backing list, kept as passed in; every row, click and count reads it by position.
	 */
	private ArrayList<Attach> attachs;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Shown when a non-image preview download starts; dismissed either by downloadHandler or at
	 * once when the URL cannot be parsed.
	 */
	private LoadMask mLoadMask;

	public AttachAdapter(ArrayList<Attach> attachs, Context context) {
		this.attachs = attachs;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mLoadMask = new LoadMask(mContext);
	}

	@Override
	public int getCount() {
		return attachs.size();
	}

	@Override
	public Object getItem(int position) {
		return attachs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs follow list order rather than identifying an
		// attachment.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Row views are inflated and looked up once, cached in the tag, and reused for recycled
		// rows.
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.attach_item, null);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.online = (Button) convertView.findViewById(R.id.button1);
			viewHolder.download = (Button) convertView.findViewById(R.id.button2);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String attachName = attachs.get(position).getName();
		// The suffix is the text after the last dot, uppercased: "report.pdf" shows as
		// "[PDF]report.pdf". With no dot, lastIndexOf gives -1, the substring starts at 0, and
		// "readme" shows as "[README]readme".
		String suffix = attachName.substring(attachName.lastIndexOf(".") + 1).toUpperCase();
		attachName = "[" + suffix + "]" + attachName;
		viewHolder.text.setText(attachName);
		// Listeners are set again on every bind so that a recycled row acts on its current final
		// position, not the one it was first built for.
		viewHolder.online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String suffix = attachs.get(position).getName().substring(attachs.get(position).getName().lastIndexOf(".") + 1).toUpperCase();
				// The suffix is uppercased first, so "photo.Jpg" counts as an image as well.
				if (suffix.equals("BMP") || suffix.equals("PNG") ||
						suffix.equals("JPEG") || suffix.equals("JPG") ||
						suffix.equals("GIF")){
					Intent intent = new Intent(mContext, PhotoItemDetailActivity.class);
					// The viewer gets a one-element array of the form url + "#" + name, and index
					// 0 selects that single entry.
					String[] images = {attachs.get(position).getUrl() + "#" + attachs.get(position).getName()};
					intent.putExtra("srcs", images);
					intent.putExtra("index", 0);
					mContext.startActivity(intent);
				}else{
					mLoadMask.show();
					try {
						// The URL is parsed on the click thread so that a malformed address is
						// caught here, where the mask can be dismissed and an alert shown
						// directly.
						final URL downloadUrl = new URL(attachs.get(position).getUrl());		// 下载地址
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Any earlier copy is deleted so the preview always reflects a
									// fresh download. If fileInDir rejects the name, the
									// IOException sends message 1.
									File file = fileInDir(mContext.getExternalCacheDir(), attachs.get(position).getName());
									if (file.exists()) {
										file.delete();
									}
									HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
									conn.connect();
									InputStream is = conn.getInputStream();
									byte[] buf = new byte[1024];
									int count = 0;
									int length = conn.getContentLength();		// 文件长度
									FileOutputStream fos = new FileOutputStream(file);
									int numread, rate;
									// Copies in 1024-byte chunks until read returns -1 or 0,
									// writing only the bytes actually read in each chunk.
									while (true) {
										numread = is.read(buf);
										count += numread;
										rate = (int) (((float) count / length) * 100);
										if (numread <= 0) {
											break;
										}
										fos.write(buf, 0, numread);
									}
									fos.close();
									is.close();
									Message msg = new Message();
									msg.what = 0;
									msg.obj = file.getAbsolutePath();
									// The result goes through the handler so that the mask and
									// activity launch run on the thread that built this adapter,
									// not on the worker.
									downloadHandler.sendMessage(msg);
								}catch (IOException e) {
									e.printStackTrace();
									downloadHandler.sendEmptyMessage(1);
								}
							}
						});
						thread.start();
					}catch (MalformedURLException e) {
						e.printStackTrace();
						mLoadMask.dismiss();
						UIHelper.showAlert(mContext, mContext.getString(R.string.file_dowload_url_error));
					}
				}
			}

		});
		viewHolder.download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileDownloadUtils downLoad = new FileDownloadUtils(mContext);
				File file;
				try {
					// Unlike preview, this saves to the external storage root, shows no mask, and
					// leaves the transfer to FileDownloadUtils. A rejected name shows the failure
					// alert and stops.
					file = fileInDir(Environment.getExternalStorageDirectory(), attachs.get(position).getName());
				} catch (IOException e) {
					e.printStackTrace();
					UIHelper.showAlert(mContext, mContext.getString(R.string.file_download_failure));
					return;
				}
				if (file.exists()) {
					file.delete();
				}
				downLoad.download(attachs.get(position).getUrl(), file.getAbsolutePath());
			}
		});
		return convertView;
	}

	/**
	 * Resolves name under dir and compares canonical paths. A name such as "../x.txt" resolves
	 * outside dir and throws IOException. The trailing separator keeps a sibling like "/cache2/a"
	 * from matching the prefix "/cache".
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File base = new File(String.valueOf(dir));
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	class ViewHolder{
		public TextView text;
		public ImageView image;
		public Button download;
		public Button online;

	}

	/**
	 * what 0 carries the downloaded file's absolute path in obj; what 1 means failure. The mask is
	 * dismissed first for both.
	 */
	private Handler downloadHandler = new Handler(){
		public void handleMessage(Message msg) {
			mLoadMask.dismiss();
			switch (msg.what) {
			case 0:
				Intent intent = new Intent();
				// The context may not be an activity, so the launch needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File((String)msg.obj));
				Bundle bundle = new Bundle();
				bundle.putString("OPEN_MODE", "ReadMode");	//阅读模式
				intent.setData(uri);
				intent.putExtras(bundle);
				// Targets a fixed activity of an external office app, with the extra set to read
				// mode. If that app is missing, startActivity throws; the catch shows a toast and
				// opens the vendor's download page in a browser instead.
				intent.setClassName("cn.wps.moffice_eng","cn.wps.moffice.documentmanager.PreStartActivity");
				try {
					mContext.startActivity(intent);
				}catch(Exception e){
					Toast.makeText(mContext, "您还没没有安装wps办公软件，请先安装，再试一下", Toast.LENGTH_SHORT).show();
						Intent viewIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wps.cn/product/download/"));		// 打开wps下载页面
						mContext.startActivity(viewIntent);

					e.printStackTrace();
				}
				break;
			case 1:{
				UIHelper.showAlert(mContext, mContext.getString(R.string.file_download_failure));
				break;
			}
			}
		};
	};

}
