/*
 * Provides a base screen for forms that attach photos or files. Subclasses supply the watermark
 * text and the upload call, while this class fills three drop-down lists from the server and turns
 * a picked picture into a saved JPEG. Tapping the image view added by addImageView offers the
 * camera (request 1), the gallery (request 2) or a file dialog. onActivityResult decodes the
 * picture, may stamp a watermark, writes it under /sdcard/myImage/ and hands that path to
 * uploadImage as type 1, while dialog files go straight to uploadImage as type 2. Each load method
 * starts an AsyncTask that parses a JSON list into a name array for a spinner and an entity list
 * that maps the chosen name back to an id.
 */
package cn.lorsatix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.CustomersDegree;
import cn.lorsatix.entity.CustomersSort;
import cn.lorsatix.entity.Linkman;
import cn.lorsatix.entity.Registration;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.utils.ImageTools;
import cn.lorsatix.widget.FileDialog;
import cn.lorsatix.widget.LoadMask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadBaseActivity extends BaseActivity {
	
	/**
	 * Subclasses must assign this before calling addImageView, which appends the image view to it.
	 */
	protected  LinearLayout h_ll_1;
	/** 企业联系人 */
	protected Spinner sp_linkman;
	/**
	 * Filled by MyLinkManTask in server order; the spinner listener searches it by name to set
	 * chooseLid.
	 */
	protected ArrayList<Linkman> linkManLsit = new ArrayList<Linkman>();
	protected String[] linkManArray;//数据源
	protected String chooseLid;//联系人id值
	/**
	 * 客户类别数据源
	 */
	protected Spinner sp_sid;
	protected ArrayList<CustomersSort> customersSortLsit = new ArrayList<CustomersSort>();
	protected String[] customersSortArray;//数据源
	protected String chooseSid;//客户类别id值
	/**
	 * 客户信誉度的数据源
	 */
	protected Spinner sp_degree;
	protected ArrayList<CustomersDegree> customersDegreeLsit = new ArrayList<CustomersDegree>();
	protected String[] customersDegreeArray;//数据源
	protected String chooseDegree;//客户信誉度id值
	
	private MyDegreeTask mDegreeTask;
	protected MyLinkManTask mLinkManTask;
	protected MySortTask mSortTask;
	
	protected Registration registration;// 传值
	protected LoadMask mLoadMask;
	
	/**
	 * Each inner task declares its own success and msg that shadow these two, so the tasks never
	 * write these fields.
	 */
	protected boolean success;// 是否成功 成功 true 失败 false
	protected String msg;// 连接信息描述
	
	protected ImageView imageView;//显示图片等的View
	/**
	 * 正在加载下拉列表的类型
	 */
	protected int loadingType=0;
	
	
	/**
	 * Set when the camera starts so that request code 1 in onActivityResult can find the photo,
	 * and kept in the saved state in case the screen is recreated meanwhile. The camera writes to
	 * the EXTRA_OUTPUT file, so the result intent is not used there.
	 */
	private String localTempImageFileName = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Null when the starting intent has no "registration" extra; MyLinkManTask calls getCid on
		// it, so it must be set before loadLinkManData runs.
		registration = (Registration) intent.getSerializableExtra("registration");
		mLoadMask = new LoadMask(this);
		if (savedInstanceState != null) {
			// Restores the camera path, so a request 1 result that arrives after the screen is
			// recreated still finds the photo.
			localTempImageFileName = savedInstanceState.getString("localTempImageFileName", "");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("localTempImageFileName", localTempImageFileName);
	}
	/**
	 * 获得联系人列表
	 */
	protected void loadLinkManData()
	{
		// Cancels an unfinished earlier load before starting a new one. A fresh instance is needed
		// because an AsyncTask can be executed only once.
		if (null != mLinkManTask && mLinkManTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLinkManTask.cancel(true);
		}
		mLinkManTask = new MyLinkManTask();
		mLinkManTask.execute();
		
	}
	/**
	 * 获得客户类别列表
	 */
	protected void loadSortData()
	{
		// Same cancel-and-restart pattern as loadLinkManData, for the customer category list.
		if (null != mSortTask && mSortTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSortTask.cancel(true);
		}
		mSortTask = new MySortTask();
		mSortTask.execute();
		
	}
	/**
	 * 获得客户信誉度列表
	 */
	protected void loadDegreeData()
	{
		// Same cancel-and-restart pattern, for the credit level list; this task also dismisses the
		// load mask when it finishes.
		if (null != mDegreeTask && mDegreeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDegreeTask.cancel(true);
		}
		mDegreeTask = new MyDegreeTask();
		mDegreeTask.execute();
	}
	protected void addImageView()
	{
		// A fixed 200 by 200 pixel preview with a 10-pixel margin on every side.
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(200,200);
		ivParams.setMargins(10, 10, 10, 10);
		imageView =new ImageView(this);
		imageView.setBackgroundResource(R.drawable.khxq_2_null);
		imageView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				Dialog alertDialog = new AlertDialog.Builder(UploadBaseActivity.this).
						setTitle("上传图片或者附件").
						setNeutralButton("拍照上传", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								//启动MediaStore照相应用程序
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								//判断SD卡是否可用
								if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
								{
									Log.i("TestFile", "SD card is not avaiable/writeable right now.");
									Toast
									.makeText(UploadBaseActivity.this, "当前sd卡不可用！", Toast.LENGTH_SHORT)
									.show();
									// Returning here leaves localTempImageFileName at its previous
									// value and never starts the camera.
									return;
								}
								
								//位图文件名使用当前时间年月日时分秒来命名
								DateFormat df = new DateFormat();
								String newFileName = 
										df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+".jpg";
								
								File savedir = new File("/sdcard/myImage/");//将要拍照后的图片保存在这里
								savedir.mkdirs();		
								// The path is stored before the camera starts because case 1 of
								// onActivityResult reads the photo back from this file.
								localTempImageFileName = "/sdcard/myImage/"+newFileName;//记录下这个图片的名字
								
								
								
								//获取照相结果后的返回的Uri，并写入Intent扩展数据中
								File f = new File(localTempImageFileName);//将截取的图片保存在本地
								Uri u = Uri.fromFile(f);
								intent.putExtra("orientation", 1);
								// With EXTRA_OUTPUT the camera writes the full image to this file,
								// so case 1 reads the file and never reads the result intent.
								intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, u);
								
								//启动照相功能
								startActivityForResult(intent, 1);
							}
						}).
						setPositiveButton("上传图片", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {

								Intent intent = new Intent();
								//限制类型为图片
								intent.setType("image/*");
								//使用系统中的相册功能
								intent.setAction(Intent.ACTION_PICK);
								
								//启动相册选择
								startActivityForResult(intent, 2);
							}

						}).
						setNegativeButton("上传附件", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								FileDialog filedialog =new   FileDialog(UploadBaseActivity.this);
								// The chosen path goes to uploadImage as type 2 with no decoding,
								// watermark or preview.
								filedialog.setOnCompleteListener(new FileDialog.OnCompleteListener() {
									
									@Override
									public void onComplete(String filename) {
										
										//将选中的附件提交到服务器
										uploadImage(2, filename, AppContext.getInstance().getUrls().UPLOAD_FILE_IMAGE);
									}
								});
								filedialog.show();
							}

						}).
						create();
				alertDialog.show(); 
				
			}
			
		});
		
		h_ll_1.addView(imageView, ivParams);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored, so the preview and the stored camera path stay
		// unchanged.
		if(resultCode==RESULT_OK)
		{	
			Bitmap photo;

			switch(requestCode)
			{
				//如果是直接从相册获取
				case 2:
					if(data!=null)
					{
						Uri uri = data.getData();
						String fileName="";
						if (!TextUtils.isEmpty(uri.getAuthority())) {
							Cursor cursor = getContentResolver().query(uri,
									new String[] { MediaStore.Images.Media.DATA },
									null, null, null);
							if (null == cursor) {
								Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
								return;
							}
							// The index is -1 when the cursor is empty or lacks the column, so
							// fileName becomes null and the "not found" toast follows.
							int index = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
							fileName = index < 0 ? null : cursor.getString(index);
							cursor.close();
							if (TextUtils.isEmpty(fileName)) {
								Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
								return;
							}
						} else {
							fileName = uri.getPath();
						}
						
						try {
							//获得压缩后的图片数据
							photo = ImageTools.decodeSampledBitmapFromResource(fileName, 500, 500);
							
							DateFormat df1 = new DateFormat();
							String newFileName1 = 
									df1.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+".jpg";
							// A watermark is added only when the subclass returns non-empty text,
							// and getLocationText is called again to supply the stamp itself.
							String text = getLocationText();
							if(!TextUtils.isEmpty(text))
							{
								photo=ImageTools.addWaterMark(photo, getLocationText(), this);
							}
							
							FileOutputStream out =null;
							File savedir = new File("/sdcard/myImage/");//将图片保存在这里
							savedir.mkdirs();		
							// The gallery picture is written to a new file under /sdcard/myImage/,
							// and that copy is what gets uploaded, not the picked original.
							String endFileName = "/sdcard/myImage/"+newFileName1;//记录下这个图片的名字
							// OutputStream 对象负责把 Bitmap写入文件

							//将要保存图片的路径
							out = new FileOutputStream(endFileName);
							// The finally block flushes and closes the stream even if compress
							// throws.
							try {
								photo.compress(Bitmap.CompressFormat.JPEG, 50, out); //50 为压缩质量
							} finally {
								if(out != null){
									try {
										out.flush();
										out.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							if(photo!=null)
							{
								// zoomBitmap receives the photo's own width and height as its
								// target size.
								Bitmap smallPhoto = ImageTools.zoomBitmap(photo, photo.getWidth(), photo.getHeight());
								imageView.setImageBitmap(smallPhoto);
							}
							// Any exception in this try block is printed and skips every step
							// after it, including this upload.
							uploadImage(1, endFileName, AppContext.getInstance().getUrls().UPLOAD_FILE_IMAGE);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					else
					{
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					}
					

					break;
				case 1:
					//根据拍照时记录的保存地址取出图片数据
					photo  = ImageTools.decodeSampledBitmapFromResource(localTempImageFileName, 500, 500);
					if (photo == null) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						break;
					}
					// Only camera photos pass through compressionImage; gallery picks are
					// re-encoded at quality 50 instead.
					photo = ImageTools.compressionImage(photo);
					/**
					 * 获取水印内容
					 */
					String text = getLocationText();
					if(!TextUtils.isEmpty(text))
					{
						photo = ImageTools.addWaterMark(photo, getLocationText(), this);
					}
					
					
					FileOutputStream out = null;
					// The processed bitmap overwrites the camera's file at quality 100, so the
					// upload below sends the watermarked version under the same path.
					File file = new File(localTempImageFileName);
					file.deleteOnExit();
					
					try {
						out = new FileOutputStream(file);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}finally{
						if(out != null){
							try {
								out.flush();
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					imageView.setImageBitmap(photo);
					
					uploadImage(1,localTempImageFileName , AppContext.getInstance().getUrls().UPLOAD_FILE_IMAGE);
					break;
					
				default :
					break;
			}
			
		}
		
	}
	
	/**
	 * 获得水印内容
	 */
	protected abstract String getLocationText();
	/**
	 * 上传图片到服务器
	 * @param type 上传类型
	 * @param pathName 文件路径
	 * @param urlStr 上传地址
	 * 
	 */
	protected abstract void uploadImage(int type, String pathName, String urlStr);
	/**
	 * 客户信誉度
	 */
	class MyDegreeTask extends AsyncTask<String, Integer, Integer> {
		private boolean success;// 本任务是否成功
		private String msg;// 本任务的连接信息描述

		@Override
		protected Integer doInBackground(final String... params) {
			// Runs on a worker thread, so the degree array is assigned here and later read on the
			// UI thread in onPostExecute.
			HttpUtils http = new HttpUtils();
			String response = http.postRequest(UploadBaseActivity.this, 
					AppContext.getInstance().getUrls().GET_CUSTOMERS_DEGREE);
			JSONObject obj;
			try {
				obj = new JSONObject(response);
				// Each of the three tasks keeps its own success and msg, so one task's reply does not
				// decide what another shows.
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");

				// getJSONArray throws when "data" is missing, and the catch leaves an empty array;
				// success may already be true by then, which yields an empty spinner.
				JSONArray data = obj.getJSONArray("data");
				customersDegreeArray = new String[data.length()];
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonObject = data.getJSONObject(i);
					CustomersDegree customersDegree = new CustomersDegree();
					// A missing id or name becomes an empty string, so one incomplete entry does
					// not stop the rest from loading.
					customersDegree.setDid(jsonObject.optString("id", ""));
					String dName = jsonObject.optString("name","");
					customersDegreeArray[i] = dName;
					customersDegree.setName(dName);
					customersDegreeLsit.add(customersDegree);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				customersDegreeArray = new String[0];
			}

			return loadingType;
		}

		protected void onPostExecute(Integer type) {
			// Only this task dismisses the load mask; the contact and category tasks leave it as
			// it is.
			mLoadMask.dismiss();
			if (success) {
				ArrayAdapter<String> spinnerDegreeAdapter = new ArrayAdapter<String>(UploadBaseActivity.this, R.layout.ospinner,customersDegreeArray);
				spinnerDegreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_degree.setAdapter(spinnerDegreeAdapter);
				sp_degree.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The selection is mapped back by name, not by position, so when names
						// repeat, the id of the last matching entry is kept.
						String str = parent.getItemAtPosition(position).toString();
						for(int i=0 ; i<customersDegreeLsit.size();i++)
						{
							if(str.equals(customersDegreeLsit.get(i).getName()))
							{
								//获取相应的id值
								chooseDegree = customersDegreeLsit.get(i).getDid();
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});

			} else {
				UIHelper.showNetworkException(UploadBaseActivity.this, msg);
			}
		}
	}
	/**
	 * 联系人
	 */
	class MyLinkManTask extends AsyncTask<String, Integer, Integer> {
		private boolean success;// 本任务是否成功
		private String msg;// 本任务的连接信息描述

		@Override
		protected Integer doInBackground(final String... params) {
			HttpUtils http = new HttpUtils();
			// The contact list is scoped to the registration's cid.
			http.addParam("cid", registration.getCid());
			String response = http.postRequest(UploadBaseActivity.this,
					AppContext.getInstance().getUrls().GET_LINKMAN);
			JSONObject obj;
			try {
				obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");

				JSONArray data = obj.getJSONArray("data");
				linkManArray = new String[data.length()];
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonObject = data.getJSONObject(i);
					Linkman linkman = new Linkman();
					// getString throws on a missing id or name, and the catch then replaces
					// linkManArray with an empty array, while the entries already added to
					// linkManLsit stay.
					linkman.setLid(jsonObject.getString("id"));
					String lName = jsonObject.getString("name");
					linkManArray[i] = lName;
					linkman.setName(lName);
					linkManLsit.add(linkman);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				linkManArray = new String[0];
			}

			return loadingType;
		}

		protected void onPostExecute(Integer type) {
			if (success) {
				ArrayAdapter<String> spinnerLinkManAdapter = new ArrayAdapter<String>(UploadBaseActivity.this, R.layout.ospinner,linkManArray);
				spinnerLinkManAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_linkman.setAdapter(spinnerLinkManAdapter);
				sp_linkman.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Same name-based lookup as the degree spinner, so a repeated name
						// resolves to the last matching contact.
						String str = parent.getItemAtPosition(position).toString();
						for(int i=0 ; i<linkManLsit.size();i++)
						{
							if(str.equals(linkManLsit.get(i).getName()))
							{
								//获取相应的id值
								chooseLid = linkManLsit.get(i).getLid();
							}
						}
						// String.valueOf logs "null" while no name has matched yet.
						Log.e("LinkmanId", String.valueOf(chooseLid));
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});

			} else {
				UIHelper.showNetworkException(UploadBaseActivity.this, msg);
			}
		}
	}
	/**
	 * 客户类别
	 */
	class MySortTask extends AsyncTask<String, Integer, Integer> {
		private boolean success;// 本任务是否成功
		private String msg;// 本任务的连接信息描述

		@Override
		protected Integer doInBackground(final String... params) {
			HttpUtils http = new HttpUtils();
			String response = http.postRequest(UploadBaseActivity.this,
					AppContext.getInstance().getUrls().GET_CUSTOMERS_SID);
			JSONObject obj;
			try {
				obj = new JSONObject(response);
				success = obj.optBoolean("success", false);
				msg = obj.optString("msg", "");

				JSONArray data = obj.getJSONArray("data");
				customersSortArray = new String[data.length()];
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonObject = data.getJSONObject(i);
					CustomersSort customersSort = new CustomersSort();
					// Category entries use the keys "sid" and "sortName" rather than the "id" and
					// "name" read by the other two tasks.
					customersSort.setSid(jsonObject.optString("sid", ""));
					String sortName = jsonObject.optString("sortName","");
					customersSortArray[i] = sortName;
					customersSort.setSortName(sortName);
					customersSortLsit.add(customersSort);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				customersSortArray = new String[0];
			}

			return loadingType;
		}

		protected void onPostExecute(Integer type) {
			if (success) {
				ArrayAdapter<String> spinnerSidAdapter = new ArrayAdapter<String>(UploadBaseActivity.this, R.layout.ospinner,customersSortArray);
				spinnerSidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_sid.setAdapter(spinnerSidAdapter);
				sp_sid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Matches on getSortName, so a repeated category name resolves to the last
						// matching id.
						String str = parent.getItemAtPosition(position).toString();
						for(int i=0 ; i<customersSortLsit.size();i++)
						{
							if(str.equals(customersSortLsit.get(i).getSortName()))
							{
								//获取相应的id值
								chooseSid = customersSortLsit.get(i).getSid();
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});

			} else {
				// On failure the task's own msg from the server reply, or an empty string if the
				// reply was not parsed, is shown as a network error.
				UIHelper.showNetworkException(UploadBaseActivity.this, msg);
			}
		}
	}

	
}
