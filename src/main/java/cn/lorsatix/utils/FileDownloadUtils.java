/*
 * Downloads a URL to a local file on a background thread and reflects the download's state in a
 * status-bar notification. Each DownloadRunnable takes the next id from the static counter. It
 * sends messages carrying that id, the target file and a progress value to downloadHandler. The
 * handler creates the notification on start, marks it finished with a tap intent that opens the
 * file, or marks it failed. mNotifications maps ids to their notifications so later updates change
 * the same entry.
 */
package cn.lorsatix.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.RemoteViews;

import cn.lorsatix.app.R;
import cn.lorsatix.common.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件下载操作工具类
 *
 */
@SuppressLint("HandlerLeak")
public class FileDownloadUtils {
	private static final int DOWN_START = 0;
	private static final int DOWN_ING = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAILURE = 3;
	
	/**
	 * Static, so ids keep increasing across every instance in the process and two downloads never
	 * share a notification id.
	 */
	private static int downloadNum; //下载通知消息顺延ID
	
	private SparseArray<Notification> mNotifications;
	private NotificationManager mNotificationManager;
	private Context mContext;
	private FileOpenUtils fileOpen;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * construction must happen on a thread with a Looper, such as the UI thread.
	 */
	private Handler downloadHandler = new Handler() {
        
        @Override  
        public void handleMessage(Message msg) {
            switch  (msg.what) {
            // 下载开始
            case DOWN_START:
            	File file = (File) msg.obj;
            	int fid = msg.arg1;
            	// The file name becomes the notification title, and the null text falls back to
            	// the default download string.
            	sendNotification(fid, file.getName(), null);
                break;
                
            // 下载完成
            case DOWN_OVER:
            	int fid2 = msg.arg1;
                File file2 = (File) msg.obj;
                String whenStr = DateUtils.Timestamp2Date(System.currentTimeMillis() / 1000, "HH:mm");
                
                // Messages from one thread arrive in order, so DOWN_START has already stored this
                // id's notification before DOWN_OVER is handled.
                Notification nf = mNotifications.get(fid2);
                nf.contentView.setTextViewText(R.id.text, mContext.getString(R.string.file_download_complete));
                nf.contentView.setTextViewText(R.id.when, whenStr);
                // Replacing the flags clears NO_CLEAR and ONGOING_EVENT, so the finished
                // notification can be dismissed and disappears when tapped.
                nf.flags = Notification.FLAG_AUTO_CANCEL;
                nf.contentIntent = getContentIntent(file2);
                mNotificationManager.notify(fid2, nf);
                
            	break;

            // 下载失败
            case DOWN_FAILURE:
            	int fid3 = msg.arg1;
            	String whenStr2 = DateUtils.Timestamp2Date(System.currentTimeMillis() / 1000, "HH:mm");
            	Notification nf2 = mNotifications.get(fid3);
            	// The alert appears even when the failure came before any notification existed.
            	UIHelper.showAlert(mContext, mContext.getString(R.string.file_download_failure));
            	// 下载开始前失败时尚无通知
            	if (nf2 == null)
            		break;
            	nf2.contentView.setTextViewText(R.id.text, mContext.getString(R.string.file_download_failure));
            	nf2.contentView.setTextViewText(R.id.when, whenStr2);
            	nf2.flags = Notification.FLAG_AUTO_CANCEL;
            	mNotificationManager.notify(fid3, nf2);
            	
            break;
            }
        };
    };

	/**
	 * Creates FileDownloadUtils.
	 * @param context
	 */
	public FileDownloadUtils(Context context) {
		mContext = context;
		mNotifications = new SparseArray<Notification>();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * 下载文件
	 * @param strUrl
	 * @param filePath
	 */
	public void download(String strUrl, String filePath) {
		try {
			URL downloadUrl = new URL(strUrl);
			new Thread(new DownloadRunnable(downloadUrl, filePath)).start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL is reported on the caller's thread; no thread starts and no id is
			// taken.
			UIHelper.showAlert(mContext, mContext.getString(R.string.file_dowload_url_error));
		}
	}
	
	class DownloadRunnable implements Runnable{
		
		private File file;
		private int downloadID;
		private URL downloadUrl;
		
		public DownloadRunnable(URL url, String filePath) {
			file = new File(filePath);
			downloadUrl = url;
			// The id is taken when the runnable is built, on the thread calling download.
			downloadID = downloadNum;
			downloadNum++;
		}

		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				
				// DOWN_START is sent only after the connection and input stream exist, so a
				// connect error goes straight to DOWN_FAILURE with no notification yet.
				sendMessage(DOWN_START, 0); //发出开始下载信号

				byte[] buf = new byte[1024];
				int count = 0; //下载中已经读取的字节数
				int numread; //当前读取缓冲字节数
				int length = conn.getContentLength();
				FileOutputStream fos = new FileOutputStream(file);
				
				while(true) {
					numread = is.read(buf);
					count += numread;
					
					//通知进程(进度)
					int progress = (int)(((float) count / length) * 100);
					// Progress is the percentage of the reported content length; for example, 512
					// of 2048 bytes gives 25.
					sendMessage(DOWN_ING, progress);
					
					// read returns -1 at end of stream; completion is reported then and the loop
					// exits before writing.
					if(numread <= 0) {
						sendMessage(DOWN_OVER, 100); //通知下载完成
						break;
					}
					
					//写入到本地文件中
					fos.write(buf, 0, numread);
				}
				
				fos.close();
				is.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException, from the network or from writing the file, is reported as a
				// failure for this download's id.
				sendMessage(DOWN_FAILURE, 0); //通知下载失败, 提示在UI线程显示
			}
		}
		
		private void sendMessage(int what, int current) {
            Message msg = new Message();
            msg.what = what;
            // Every message carries the file and id, so the handler can find the right
            // notification and build the open-file intent.
            msg.obj = file;
            msg.arg1 = downloadID;
            msg.arg2 = current;
            downloadHandler.sendMessage(msg);
		}
	}
	
	private void sendNotification(int nid, String title, String text) {
		
		if(text == null)
			text = mContext.getString(R.string.file_download);
		
		Notification nf = mNotifications.get(nid);
		RemoteViews contentView;
		// The first call for an id builds the notification and a fresh RemoteViews; later calls
		// reuse the stored content view, so only title and text change.
		if(nf == null) {
			long when = System.currentTimeMillis();
			nf = new Notification(R.drawable.logo, mContext.getString(R.string.download), when);
			// While downloading, the notification cannot be swiped away.
			nf.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT; //下载中的通知不可清除
			mNotifications.put(nid, nf);
			
			contentView = new RemoteViews(mContext.getPackageName(), R.layout.file_download_notification);
		} else {
			contentView = nf.contentView;
		}
		
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, text);
		nf.contentView = contentView;
		mNotificationManager.notify(nid, nf);
	}
	
	private PendingIntent getContentIntent(File file) {
		//打开已下载完成的文件
		if(fileOpen == null)
			fileOpen = new FileOpenUtils();
		
		Intent intent = fileOpen.getOpenFileIntent(mContext, file);
		
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent that matches
        // (same request code, intent equal apart from extras) is updated instead of a new one
        // being created.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
