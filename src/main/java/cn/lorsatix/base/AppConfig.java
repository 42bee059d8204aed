/*
 * Stores key-value settings as a Properties file named "config" inside the app-private directory
 * of the same name. Every get, set and remove rereads the whole file. set and remove then rewrite
 * all of it, so the last writer wins. A missing or unreadable file yields empty properties, so get
 * returns null.
 */
package cn.lorsatix.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {
	private static final String APP_CONFIG = "config";
	private Context mContext;
	private static AppConfig appConfig;
	
	/**
	 * Created once, without locking; the first context passed is kept and later ones are ignored.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}

	public String get(String key){
		Properties props = getProps();
		return (props != null) ? props.getProperty(key) : null;
	}

	public void set(String key, String value) {
		Properties props = getProps();
		props.setProperty(key, value);
		setProps(props);
	}

	/**
	 * Keys that are absent are ignored, yet the file is still rewritten.
	 */
	public void remove(String ... key){		//  删除匹配
		Properties props = getProps();
		for (String k : key) {
			props.remove(k);
		}
		setProps(props);
	}
	
	private Properties getProps(){
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 从应用私有目录下打开config文件
			File dir = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			// Same path that setProps writes: the "config" directory plus the "config" file.
			fis = new FileInputStream(dir.getPath() + File.separator + APP_CONFIG);
			props.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				// fis is still null when opening failed; the resulting exception is swallowed by
				// the empty catch.
				fis.close();
			}catch (Exception e) {}
		}
		return props;
	}
	
	private void setProps(Properties props){
		FileOutputStream fos = null;
		try {
			File dir = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File file = new File(dir, APP_CONFIG);
			fos = new FileOutputStream(file);
			props.store(fos, null);
			fos.flush();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				fos.close();
			}catch (Exception e) {}
		}
		
	}
}
