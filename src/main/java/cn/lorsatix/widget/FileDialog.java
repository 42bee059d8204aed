/*
 * Shows a dialog that browses external storage from its root, listing visible folders before
 * files. A stack of paths tracks the folder on screen: tapping a folder pushes its path and
 * reloads the list, and Back pops down to the root but not past it. Both moves clear the selected
 * index. Tapping a file only records its position; Confirm then passes the stack top plus the file
 * name to the OnCompleteListener and dismisses. The listener must be set before Confirm is
 * pressed, since onClick calls it without a check.
 */
package cn.lorsatix.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorsatix.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 文件选择对话框，从外部存储根目录开始，显示其中的文件夹和文件，点击文件夹时进入该文件夹，
 * 选中文件并确认后通过回调返回文件路径。
 */
public class FileDialog extends Dialog {
	
	private Context mContext;// 上下文
	private Button btnBack, btnComfirm;// 返回按钮，确定按钮
	private TextView tvCurPath;// 当前路径
	private ListView listFile;// 文件列表
	private String rootPath;// 根路径
	/**
	 * The top is always the folder being listed, and the bottom entry is rootPath, which Back
	 * never pops.
	 */
	private Stack<String> pathStack = new Stack<String>();// 路径栈
	private OnCompleteListener completeListener;// 接口回调
	/**
	 * Replaced on every refresh; selectPosition and click positions index into this list.
	 */
	private List<Map<String, Object>> fileData;// 文件和文件夹数据列表
	private FileAdapter fileAdapter;// 文件，文件夹适配器
	/**
	 * A field of -1 means nothing is selected, as at the start.
	 */
	private int selectPosition = -1;// 选中的索引

	public FileDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to come before setContentView, which is why it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_dialog);
		setCanceledOnTouchOutside(true);

		iniView();// 初始化列表

	}

	/**
	 * 初始化
	 */
	private void iniView() {
		listFile = (ListView) findViewById(R.id.file_list);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnComfirm = (Button) findViewById(R.id.btn_comfirm);
		tvCurPath = (TextView) findViewById(R.id.tv_cur_path);

		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();// 根路径
		refreshFileList(rootPath);// 刷新列表
		// After this push the stack holds exactly one entry, the root, while the dialog is open at
		// the start.
		pathStack.add(rootPath);// 将根路径添加到堆栈中

		listFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = fileData.get(position);
				// isfile is stored as a Boolean and read back through its text.
				boolean isFile = Boolean.valueOf(map.get("isfile").toString());

				if (!isFile) {
					// 如果不是文件，是文件夹,则继续进入该文件夹
					selectPosition = -1;// 清空选中
					// The child path is the stack top plus the name, so /sdcard and Music give
					// /sdcard/Music.
					String path = new StringBuilder(pathStack.peek()).append("/").append(map.get("name").toString()).toString();
					// For an unreadable folder getFiles returns an empty list, but the path is
					// still pushed, so Back can leave it.
					refreshFileList(path);
					pathStack.add(path);// 入栈
				} else {
					// Tapping a file does not open it; it only marks the file for Confirm.
					selectPosition = position;// 选中
				}
			}
		});

		// 确认按钮
		btnComfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering a folder or going back clears the selection, so the index is into this list.
				if (selectPosition != -1) {
					Map<String, Object> map = fileData.get(selectPosition);
					boolean isFile = Boolean.valueOf(map.get("isfile").toString());
					// The entry is checked again, so only a file's path is ever passed to the
					// listener.
					if (isFile) {// 只能是文件
						completeListener.onComplete(new StringBuilder(pathStack.peek()).append('/').append(map.get("name").toString()).toString());// 获取选中的文件
						dismiss();
					}
				}
			}
		});

		// 返回按钮
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A size of 1 means only the root is left, so Back does nothing there.
				if (pathStack.size() > 1) {// 当个数大于1时，刷新列表
					pathStack.pop();// 从栈中移除
					selectPosition = -1;// 清空选中
					refreshFileList(pathStack.peek());// 当前路径为栈顶
				}
			}
		});
	}

	/**
	 * 刷新文件列表
	 * @param path 文件路径
	 */
	private void refreshFileList(String path) {
		// A new adapter is built on every refresh instead of updating the old one.
		fileData = getFiles(path);
		fileAdapter = new FileAdapter(mContext, fileData);
		listFile.setAdapter(fileAdapter);
		tvCurPath.setText(path);// 显示当前路径
	}

	/**
	 * 获取指定路径下的文件列表，文件夹在前，文件在后
	 * @param path
	 * @return
	 */
	private List<Map<String, Object>> getFiles(String path) {
		List<Map<String, Object>> dir = new ArrayList<Map<String, Object>>();// 目录
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 文件

		File pathfile = new File(path);

		// listFiles can return null for an unreadable folder, and a path that is not a folder
		// gives null here too; either way the result is an empty list.
		File[] files = pathfile.isDirectory() ? pathfile.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				if (!f.isHidden()) {// 是否是隐藏文件
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", f.getName());
					if (f.isFile()) {
						map.put("isfile", true);
						list.add(map);
					} else {
						map.put("isfile", false);
						dir.add(map);
					}
				}
			}
		}
		// Folders come first, then files, each in the order listFiles returned, with no sorting
		// here.
		dir.addAll(list);// 添加到目录中
		return dir;
	}

	/**
	 * 文件文件夹适配器
	 */
	private class FileAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Map<String, Object>> data;

		public FileAdapter(Context ctx, List<Map<String, Object>> list) {
			inflater = LayoutInflater.from(ctx);
			data = list;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused: a new one is inflated only when there is none to recycle, and the
			// holder saves repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_dialog_listitem, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.file_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = data.get(position);
			holder.text.setText(map.get("name").toString());
			boolean isFile = Boolean.valueOf(map.get("isfile").toString());
			Drawable drawable;
			if (isFile) {// 是否是文件
				drawable = mContext.getResources().getDrawable(R.drawable.file_dialog_file_icon);
			} else {
				drawable = mContext.getResources().getDrawable(R.drawable.file_dialog_folder_icon);
			}
			// setCompoundDrawables needs explicit bounds, so they are set to the icon's minimum
			// size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			holder.text.setCompoundDrawables(drawable, null, null, null);
			return convertView;
		}
	}

	private final class ViewHolder {
		public TextView text;
	}

	/**
	 * Receives the path of the confirmed file, built from the stack top and the file name.
	 */
	public interface OnCompleteListener {
		public void onComplete(String path);
	}

	public void setOnCompleteListener(OnCompleteListener completeListener) {
		this.completeListener = completeListener;
	}
}
