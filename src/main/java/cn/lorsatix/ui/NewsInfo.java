/*
 * Shows a single news item chosen by the "nid" intent extra. onCreate builds the nav bar, whose
 * back button opens the news list, and starts a background task. The task posts the id and lets
 * News parse the reply. On success it fills the title, author, time fields, HTML body and
 * attachment list; otherwise a toast reports the failure.
 */
package cn.lorsatix.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorsatix.adapter.AttachAdapter;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.News;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;

import org.json.JSONException;

public class NewsInfo extends BaseActivity {
	
	private MyTask mTask;
	private int nid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_info);
		NavBar nav = new NavBar(this);
		nav.setTitle(getResources().getString(R.string.title_news_view));
		nav.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(NewsInfo.this, NewsList.class);
			}
		});
		// If the extra is missing, nid is 0 and 0 is sent as the id.
		nid = getIntent().getIntExtra("nid", 0);
		loadData();
	}

	/**
     * 加载数据，取消未完成的任务后重新创建一个
     */
    private void loadData(){
        // An unfinished earlier request is cancelled so its reply cannot fill the views after a
        // newer one has started.
        if(mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED){
			// 如果上一个还未完成则取消它否则覆盖
        	mTask.cancel(true);
        }
        mTask = new MyTask();
        mTask.execute();
    }
    
    /**************************************
     * 获取新闻详情数据
     **************************************/
    class MyTask extends AsyncTask<String, Integer, News> {
		@Override
		protected News doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			// The id is posted as its decimal text, for example 42 becomes "42".
			http.addParam("id", String.valueOf(nid));
			String respose = http.postRequest(NewsInfo.this, AppContext
					.getInstance().getUrls().NEWS_INFO);
			News news = new News();
    		try {
    			// A JSONException is only logged, and the News object is returned as parse left
    			// it; its isSuccess value then decides whether anything is shown.
    			news.parse(respose);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		return news;
    	}
		
    	@Override
    	protected void onPostExecute(News data){
    		if(data.isSuccess()){
    			TextView tv_title = (TextView) findViewById(R.id.news_info_title);
    			TextView tv_user = (TextView) findViewById(R.id.news_info_user);
    			TextView tv_posttime = (TextView) findViewById(R.id.news_info_posttime);
    			TextView tv_stime = (TextView) findViewById(R.id.news_info_stime);
    			TextView tv_etime = (TextView) findViewById(R.id.news_info_etime);
    			WebView wb_content = (WebView) findViewById(R.id.news_info_content);
    			ListView attachGv = (ListView) findViewById(R.id.listView1);
				// Attachments from the parsed item are listed through AttachAdapter in the
				// listView1 list.
				AttachAdapter adapter = new AttachAdapter(data.getAttachs(), NewsInfo.this);
				attachGv.setAdapter(adapter);
    			String content = data.getContent();
    			
    			// The title is rendered from HTML, so markup in it shows as styled text.
    			tv_title.setText(Html.fromHtml(data.getTitle()));
    			tv_user.setText(data.getUser());
    			tv_posttime.setText(data.getPosttime());
    			tv_stime.setText(data.getStime());
    			tv_etime.setText(data.getEtime());
    			// The body goes to the WebView as UTF-8 HTML with an empty base URL.
    			wb_content.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
    		}else{
    			UIHelper.showToast(NewsInfo.this, getString(R.string.load_failure));
    		}
    	}
    }
}
