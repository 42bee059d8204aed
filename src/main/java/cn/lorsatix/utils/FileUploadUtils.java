/*
 * Uploads one file as a multipart POST part to a URI on an AsyncTask. It reports percent progress
 * and the response body to an optional listener. post() starts UploadTask, whose background step
 * runs upload(). Progress calls come from the entity's transferred hook on the worker thread.
 * onComplete runs on the UI thread with the body, or with null if the request threw.
 */
package cn.lorsatix.utils;

import android.os.AsyncTask;

import java.io.File;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class FileUploadUtils {
	
	private FileUploadMultipartEntity mpEntity;
	
	private OnProgressListener listener;
	
	//上传的文件对象
	private File file;
	
	//应用请求上传URL
	private URI uri;
	
	//服务器接收的参数名
	private String postName;
	
	/**
	 * The part name defaults to "upload_file"; setPostName must be called before post to change
	 * it.
	 */
	public FileUploadUtils(File file, URI uri) {
		this.file = file;
		this.uri = uri;
		this.postName = "upload_file";
	}
	
	/**
	 * 设置服务器接收的参数名. 
	 * @param name
	 */
	public void setPostName(String name) {
		postName = name;
	}
	
	/**
	 * 监听上传进度（百分比）及上传结果
	 */
	public interface OnProgressListener {
		public abstract void onProgress(int progress);
		
		public abstract void onComplete(String msg);
	}
	
	/**
	 * 设置监听器，监听上传进度
	 * @param listener
	 */
	public void setOnProgressListener(OnProgressListener listener) {
		this.listener = listener;
	}

	public void post() {
		new UploadTask().execute();
	}
	
	private String upload() {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		HttpPost httppost = new HttpPost(uri);

		// 文件大小
		final int fileLength = (int) file.length();
		
		// 绑定文件流
		ContentBody cbFile = new FileBody(file);
		mpEntity = new FileUploadMultipartEntity();
		mpEntity.setPropressListener(new FileUploadMultipartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				// The listener is read on every callback, so progress goes to whichever listener
				// is set at that moment.
				if(listener != null) {
					// For example, 300 of 1200 bytes gives 25. The file length was cast to int, so
					// a file over Integer.MAX_VALUE bytes wraps, and an empty file makes this
					// division throw ArithmeticException.
					int progress = (int)Math.ceil(100L * num / fileLength); 
					listener.onProgress(progress);
				}
			}
		});
		
		mpEntity.addPart(postName, cbFile);
		httppost.setEntity(mpEntity);
		
		String s = null;
		try {
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity resEntity = response.getEntity();
			// A response with no entity yields an empty string, which keeps it distinct from the
			// null that signals an exception.
			s = "";
			if(resEntity != null)  
				s = EntityUtils.toString(resEntity, "utf-8");
			
			if(resEntity != null)  
				resEntity.consumeContent();

			// 关闭连接管理器
			httpclient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a network failure, becomes a null result for onComplete.
			s = null;
		} 
		return s;
	}

	/**
	 * 异步上传提交数据
	 *
	 */
	private class UploadTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String ... params) {
			// upload() blocks, so it runs here on the AsyncTask worker thread.
			return upload();
		}
		
		@Override
		protected void onPostExecute(String msg) {
			// onComplete receives the response body as text, an empty string, or null on failure.
			if (listener != null)
				listener.onComplete(msg);
		}
		
	}
}
