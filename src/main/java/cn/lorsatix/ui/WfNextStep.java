/*
 * Lets the user pick the next workflow step and its handlers, then hands the choice back to the
 * calling activity. onCreate reads the flow ids and a JSON string of extra form fields from the
 * Intent and starts GetNextStepTask, which posts them and parses the reply into allSteps,
 * nextSteps and stepMap. onPostExecute fills the spinner and builds handler rows for the first
 * step, and row clicks record picks in nextStepUid keyed by the row's group tag. The popover's two
 * items both call sureSend, which validates the choice, may ask for a convergence user, and ends
 * in backResultToParent with result code 1 and the chosen ids.
 */
package cn.lorsatix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.BaseActivity;
import cn.lorsatix.common.UIHelper;
import cn.lorsatix.entity.WfStep;
import cn.lorsatix.entity.WfStepUser;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.widget.NavBar;
import cn.lorsatix.widget.PopoverMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WfNextStep extends BaseActivity {
	private LinearLayout layoutNextUsers;
	private int flowId;
	private int uFlowId;
	private int uStepId;
	private String jsonStr;
	private String from;
	private PopoverMenu mPopMenu;
	private GetNextStepTask mTask;
	private LayoutInflater inflater;
	private Spinner spNextSteps;
	private NavBar mNavBar;
	/**
	 * Every parsed step keyed by step id, including the children of concurrent steps, so any
	 * spinner entry or row tag can be resolved to its WfStep.
	 */
	private SparseArray<WfStep> allSteps;
	/**
	 * Step id to the ids of its child steps for concurrent (type 4) steps; plain steps map to an
	 * array holding only their own id.
	 */
	private SparseArray<int[]> stepMap;
	/**
	 * Ids of the top-level steps in reply order; spinner position i shows the step
	 * nextSteps.get(i).
	 */
	private List<Integer> nextSteps;
	/**
	 * Candidate convergence users; filled while parsing a type 4 step, and a later type 4 step in
	 * the same reply replaces the earlier list.
	 */
	private WfStepUser[] cNameList;
	/**
	 * Convergence user sent back with the result; 0 means none is chosen, and the dialog then
	 * refuses to confirm.
	 */
	private int convergenenUid=0;
	private boolean isSMS=false;
	private int nextStepId;
	private int nextStepType;
	/**
	 * Chosen handler per group: the key is the step id used as the row tag (the step itself, or
	 * each checked child of a concurrent step), and the value is the user's uid.
	 */
	private SparseIntArray nextStepUid=new SparseIntArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wf_next_step);
		
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		flowId = intent.getIntExtra("flowId", 0);
		uFlowId = intent.getIntExtra("uFlowId", 0);
		uStepId = intent.getIntExtra("uStepId", 0);
		jsonStr = intent.getStringExtra("jsonStr");
		
		initView();

		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new GetNextStepTask();
		mTask.execute();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Returning false keeps the options menu from showing; actions go through the NavBar
		 // popover instead.
		 return false;
	}

	private void initView(){
		inflater = LayoutInflater.from(this);

		//添加导航栏      
		mNavBar = new NavBar(this);
		mNavBar.setTitle(getResources().getString(R.string.title_wf_next_step));
		mNavBar.addBtn(NavBar.BTN_BACK, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.gotoActivity(WfNextStep.this, WfForm.class);
			}
		});
		mNavBar.addBtn(NavBar.BTN_POP, NavBar.LOCATION_RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popover is built lazily on the first tap and reused after that.
				if (mPopMenu == null) {
					createPopMenu();
				}

				if (!mPopMenu.isShowing()) {
					mPopMenu.show(v);
				}
			}
		});
		
		mNavBar.isLoading(true);
		
		layoutNextUsers = (LinearLayout)findViewById(R.id.next_users);
		spNextSteps = (Spinner)findViewById(R.id.next_steps);
		spNextSteps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				WfStep step = allSteps.get(nextSteps.get(position));
				// 换了步骤, 先前在其他步骤下选的办理人作废
				nextStepUid.clear();
				createNextUserList(step);
				// sureSend and backResultToParent check nextStepId and nextStepType, so both must
				// follow the spinner's current choice.
				nextStepId = step.getId();
				nextStepType = step.getType();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
	}
	
	private void createPopMenu() {
		mPopMenu = new PopoverMenu(this);
		// Both items run the same sureSend path and differ only in the isSMS flag that goes into
		// the result.
		mPopMenu.addItem(getString(R.string.wf_action_sure), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				isSMS = false;
				sureSend();
			}
		});
		
		mPopMenu.addItem(getString(R.string.wf_action_sure_and_sms), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				isSMS = true;
				sureSend();
			}
		});	
	}
	
	//处理json数据
	private WfStep parseStep(JSONObject stepJson){
		// Missing fields fall back to type 0, id 0 and an empty name; type 0 is handled as an
		// ordinary step.
		int stepType=stepJson.optInt("stepType",0);
		int stepId=stepJson.optInt("stepId",0);
		String stepName=stepJson.optString("stepName","");
		
		WfStep stepInfo=new WfStep();
		stepInfo.setId(stepId);
		stepInfo.setType(stepType);
		stepInfo.setName(stepName);
		return stepInfo;
	}
	
	/**
	 * Each child of a concurrent step is stored in allSteps with its type forced to 6 and its own
	 * operator list; the returned array keeps the child ids in reply order for stepMap.
	 */
	private int[] parseBingfaStep(JSONArray json){
		int len=json.length();
		int []map=new int[len];
		
		for(int i=0;i<len;i++){
			JSONObject childStepJson=json.optJSONObject(i);
			WfStep step=this.parseStep(childStepJson);
			step.setType(6);
			JSONArray operator=childStepJson.optJSONArray("operator");
			step.setUser(this.parseUser(operator));

			
			this.allSteps.put(step.getId(), step);
			
			map[i]=step.getId();
		}
		return map;
	}
	
	/**
	 * Missing uid or name become 0 and an empty string; picking an entry whose uid is 0 makes the
	 * convergence dialog show an alert instead of confirming.
	 */
	private void parseConvergenenUname(JSONArray userJson){
		int len=userJson.length();
		cNameList=new WfStepUser[len];
		for(int i=0;i<len;i++){
			JSONObject info=userJson.optJSONObject(i);
			cNameList[i]=new WfStepUser();
			cNameList[i].setUid(info.optInt("uid", 0));
			cNameList[i].setName(info.optString("name", ""));
		}
	}
	
	//解析JSON中的用户数据
	private List<WfStepUser> parseUser(JSONArray json) {
		// Builds one WfStepUser per array element, with 0 and an empty string for a missing uid or
		// name; an empty array gives an empty list.
		List<WfStepUser> users = new ArrayList<WfStepUser>();
		WfStepUser userInfo;
		
		int len = json.length();
		for (int i = 0; i < len; i++) {
			userInfo = new WfStepUser();
			JSONObject item = (JSONObject) json.opt(i);
			userInfo.setUid(item.optInt("uid", 0));
			userInfo.setName(item.optString("name", ""));
			users.add(userInfo);
		}

		return users;
	}
	
	//生成下一步可选步骤与用户列表
	private void createNextUserList(WfStep step){
		// Rows for the previously shown step are removed first, so an archive step (type 3) leaves
		// the list empty.
		layoutNextUsers.removeAllViews();
		int bgResource;
		//步骤类型：3 归档，4 并发
		if(step.getType()==3){
			return;
		}
		
		// For a concurrent step, each child gets a header row with a checkbox, followed by its
		// handler rows; the header and the handlers share the child id as their tag, which is how
		// both click handlers find the group.
		if(step.getType()==4){
			int[] map=stepMap.get(step.getId());
			int len=map.length;
			for(int i=0;i<len;i++){
				WfStep childStep = allSteps.get(map[i]);			
				int sid = childStep.getId();
				View stepView = createStepView(childStep.getName());
				stepView.setId(sid);
				stepView.setTag(sid);
				stepView.setBackgroundResource(R.drawable.common_blue_title_top);
				layoutNextUsers.addView(stepView);
				
				List<WfStepUser> users = childStep.getUser();
				int size = users.size();
				for (int u = 0; u < size; u++) {
					WfStepUser user = users.get(u);
					// Handler rows under a child header use the middle background, except the last
					// one, which closes the card with the bottom background.
					if (u == size-1) {
						bgResource = R.drawable.common_card_bottom_background;
					} else {
						bgResource = R.drawable.common_card_middle_background;
					}
					
					View userView = this.createUserView(user.getName());
					
					if (bgResource != 0) {
						userView.setBackgroundResource(bgResource);
					}
					userView.setId(user.getUid());
					userView.setTag(sid);
					layoutNextUsers.addView(userView);
				}
			}

		}else{
			List<WfStepUser> users = step.getUser();
			int size = users.size();
		
			for (int i = 0; i < users.size(); i++) {
				// The background depends on the row's place: a single user gets the full card,
				// otherwise the first is top, the last bottom and the rest middle, so 3 users give
				// top, middle, bottom.
				if (size == 1) {
					bgResource = R.drawable.common_card_background;
				} else if (i == 0) {
					bgResource = R.drawable.common_card_top_background;
				} else if (i == size-1) {
					bgResource = R.drawable.common_card_bottom_background;
				} else {
					bgResource = R.drawable.common_card_middle_background;
				}
				
				WfStepUser user = users.get(i);
				View userView = this.createUserView(user.getName());
				
				if (bgResource != 0) {
					userView.setBackgroundResource(bgResource);
				}
				// The view id carries the user's uid and the tag carries the step id, and the
				// click handler writes both into nextStepUid.
				userView.setId(user.getUid());
				userView.setTag(step.getId());
				layoutNextUsers.addView(userView);
			}
		}
	}
	
	private View createUserView(String name){
		RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.wf_next_user_normal, null);
		TextView tvName = (TextView)item.findViewById(R.id.user_name);
		tvName.setText(name);
		
		item.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				// Rows with the same tag act as one radio group: all of them are unchecked, then
				// the tapped row is checked; header rows have no radio and are passed over by the
				// null check.
				String tag = v.getTag().toString();
				int count = layoutNextUsers.getChildCount();
				for(int i=0;i<count;i++){
					View child = layoutNextUsers.getChildAt(i);
					if (tag.equals(child.getTag().toString())) {
						RadioButton radio = (RadioButton)child.findViewById(R.id.radio);
						if (radio != null) {
							radio.setChecked(false);
						}						
					}					
				}
				
				RadioButton radio = (RadioButton)v.findViewById(R.id.radio);
				radio.setChecked(true);
				// For example, tapping uid 7 under step 12 stores 12 -> 7 and replaces any earlier
				// pick for step 12.
				nextStepUid.put(Integer.valueOf(tag), v.getId());	
			}
		});
		return item;		
	}
	
	private View createStepView(String name){
		RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.wf_next_user_bingfa, null);
		TextView tvName = (TextView)item.findViewById(R.id.step_name);
		tvName.setText(name);
		
		item.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);
				if (checkbox != null) {
					// Toggling a child step's checkbox makes its handler rows clickable or not;
					// unchecking also clears their radios and drops that step's entry from
					// nextStepUid, so the result includes only checked children that have a picked
					// handler.
					boolean checked = !checkbox.isChecked();
					checkbox.setChecked(checked);
					String tag = v.getTag().toString();
					int count = layoutNextUsers.getChildCount();
					for(int i=0;i<count;i++){
						View child = layoutNextUsers.getChildAt(i);
						if (tag.equals(child.getTag().toString())) {
							if (child != v) {
								RadioButton radio = (RadioButton)child.findViewById(R.id.radio);
								if (radio != null && !checked) {
									radio.setChecked(false);
								}
								child.setClickable(checked);
							}
						}					
					}	
					
					if(!checked){
						int position=nextStepUid.indexOfKey(Integer.valueOf(tag));
						if(position>=0)
							nextStepUid.removeAt(position);
					}
				}								
			}
		});
		return item;		
	}
	
	private void showConvergenenWin(){
		// The first entry is preselected in the dialog and its uid is stored up front, so
		// confirming without tapping uses that entry.
		int len=cNameList.length;
		String[] items=new String[len];
		for(int i=0;i<len;i++){
			if(i==0)
				convergenenUid=cNameList[i].getUid();
			items[i]=cNameList[i].getName();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.wf_select_convergenen);
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				convergenenUid=cNameList[which].getUid();
			}
		});
		builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(convergenenUid==0)
					UIHelper.showAlert(WfNextStep.this, getString(R.string.wf_no_select_convergenen));
				else
					backResultToParent();			
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling clears the choice, so an old uid does not travel with a later result.
				convergenenUid=0;							
			}
		});
		builder.show();
		
	}
	
	private void sureSend(){
		//判断所选步骤下是否有选中的用户
		//判断是否为归档步骤
		if(nextStepType!=3){
			if(nextStepId==0){
				UIHelper.showAlert(this, getString(R.string.wf_no_select_step));
				return;
			}else{
				
				if(nextStepUid==null || nextStepUid.size()==0){
					UIHelper.showAlert(this, getString(R.string.wf_no_select_user));
					return;
				}
			}
		}
		
		//并发步骤需先选择汇聚人
		if(nextStepType==4){
			showConvergenenWin();		
		}else{
			//返回时nextStepId,nextUid
			backResultToParent();
		}
		
		
	}

	private void backResultToParent(){
		
		StringBuilder nextUid=new StringBuilder();
		//判断是不是并发步骤，如果是，循环拼接字符串，否则直接取nextStepUid中的值即可
		if(nextStepType==4){
			for(int i=0;i<nextStepUid.size();i++){
				// Each pair is written as step id, then uid; SparseIntArray iterates keys in
				// ascending order, so {13: 9, 12: 7} becomes "12,7,13,9" once the trailing comma
				// is cut.
				nextUid.append(String.valueOf(nextStepUid.keyAt(i))+",");
				nextUid.append(String.valueOf(nextStepUid.valueAt(i))+",");
			}
			//去掉最后的多余的","
			int len=nextUid.length();
			nextUid.delete(len-1, len);
		}else if(nextStepType!=3){
			// 普通步骤: 取所选步骤下选中的办理人; 归档步骤无办理人
			nextUid.append(String.valueOf(nextStepUid.get(nextStepId)));
		}
		
		// Archive steps leave nextUid empty; the parent receives result code 1 with these four
		// extras, and finish then closes this screen.
		Intent intent = new Intent();
	    intent.putExtra("nextStepId", nextStepId);
	    intent.putExtra("nextUid", nextUid.toString());
	    intent.putExtra("convergenenUid", convergenenUid);
	    intent.putExtra("isSMS", isSMS);
	    
	    setResult(1, intent);
	    finish();				
	}
			
	
	class GetNextStepTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			HttpUtils http = new HttpUtils();
			http.addParam("flowId", String.valueOf(flowId));
			http.addParam("uFlowId", String.valueOf(uFlowId));
			http.addParam("step", String.valueOf(uStepId));
			//上个界面传入的参数，其余字段名称名称需和服务端一致
			try {
				// Each key of the JSON passed from the previous screen becomes one more form
				// parameter with its string value; if that JSON cannot be parsed, only the three
				// base parameters are sent.
				JSONObject json = new JSONObject(jsonStr);
				Iterator<String> it = json.keys(); 
				while(it.hasNext()){ 
					String key = it.next(); 
					String value = json.getString(key); 
					http.addParam(key, value);
				}
			} catch (JSONException e1) {			
				e1.printStackTrace();
			}
			
			String url;
			// "new" picks the WF_NEXT_STEP_NEW URL, and any other value uses WF_NEXT_STEP_TODO.
			if (from.equals("new")) {
				url = AppContext.getInstance().getUrls().WF_NEXT_STEP_NEW;
			} else {
				url = AppContext.getInstance().getUrls().WF_NEXT_STEP_TODO;
			}
			
			String responseText = http.postRequest(WfNextStep.this, url);
			// The lookup structures are rebuilt before parsing, so a repeated request does not mix
			// with earlier results.
			allSteps = new SparseArray<WfStep>();
			nextSteps = new ArrayList<Integer>();				
			
			//记录每个步骤对应的子步骤ID
			stepMap = new SparseArray<int[]>();	
			try {
				JSONObject jsonObject = new JSONObject(responseText);
				// Returns 1 only when the reply has success true and contains a data array; a
				// false or missing flag, or a reply that is not JSON or has no data array, yields
				// 2.
				if (jsonObject.optBoolean("success", false)) {
					JSONArray data = jsonObject.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject stepJson = (JSONObject) data.opt(i);
						WfStep step=parseStep(stepJson);
						
						//获取可用步骤
						nextSteps.add(step.getId());

						switch(step.getType()){
						//归档或流程结束
						case 3:
							allSteps.put(step.getId(), step);
						    break;
						//并发
						case 4:

							allSteps.put(step.getId(), step);
							JSONArray child=stepJson.optJSONArray("child");							
							JSONArray convergenenUname=stepJson.optJSONArray("convergenenUname");
							
							int[] map=parseBingfaStep(child);
							stepMap.put(step.getId(), map);
							parseConvergenenUname(convergenenUname);
							
							break;
	
						//普通步骤
						default:
								JSONArray operator = stepJson.optJSONArray("operator");
								step.setUser(parseUser(operator));
								allSteps.put(step.getId(), step);
								
								// Plain steps map to themselves, so stepMap has an entry for every
								// step that is not an archive step.
								stepMap.put(step.getId(), new int[] {step.getId()});
						}					
					}
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mNavBar.isLoading(false);
			// 请求成功时填充步骤下拉列表
			if (result == 1) {
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				// Spinner rows follow the nextSteps order and show each step's "name" map value.
				int size = nextSteps.size();
				for(int i=0;i<size;i++){
					WfStep step=allSteps.get(nextSteps.get(i));
					data.add(step.toMap());
				}
				
				SimpleAdapter nextStepsAdapter = new SimpleAdapter(WfNextStep.this, data, R.layout.wf_next_step_item,
						new String[] { "name" }, new int[] { R.id.text1 });
				spNextSteps.setAdapter(nextStepsAdapter);
				
				// The first step is set up directly, so its handler rows, nextStepId and
				// nextStepType are ready before the user touches the spinner.
				if(nextSteps.size()>0){
					WfStep step=allSteps.get(nextSteps.get(0));
					createNextUserList(step);
					nextStepId=step.getId();
					nextStepType=step.getType();			
				}
				
				
			} else {
				// On failure the spinner stays empty and nextStepId stays 0, so sureSend shows the
				// no-step alert.
				String errMsg = getString(R.string.load_failure);
				UIHelper.showToast(WfNextStep.this, errMsg);
			}
		}
	}
}
