/*
 * Renders one row of a file list with a name, a status tip, a progress bar and delete, download
 * and view buttons, and reports button presses to optional listeners. Delete asks for
 * confirmation, reports the row's position and then detaches the row from its parent. View reports
 * the position without removing anything. Both positions skip earlier sibling rows whose upload
 * failed, so they index a list that holds only successful entries. Download saves the attached
 * UploadFile under the storage root's Download folder; every child of the parent is cast to
 * FileItemView during the position scans.
 */
package cn.lorsatix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.entity.UploadFile;
import cn.lorsatix.utils.FileDownloadUtils;
import cn.lorsatix.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileItemView extends RelativeLayout {

	private Context mContext;
	private TextView tv_fileName;
	private TextView tv_qtip;
	private Button btn_delete;
	private Button btn_download;
	private Button btn_see;
	private ProgressBar pg_Bar;
	
	/**
	 * Entry set by setData; downloadFile does nothing while it is null.
	 */
	private UploadFile data;
	
	/**
	 * Starts true and is set false for a failed upload, which makes the row skipped in position
	 * counts and keeps its deletion from being reported.
	 */
	private boolean isSuccess = true;

	private OnDeleteListener deleteListener;
	private OnDownloadListener downloadListener;
	private OnSeeListener seeListener;

	private String savePath;
	
	/**
	 * Built on the first delete press and reused afterwards; each show() makes a new dialog from
	 * the same builder.
	 */
	private AlertDialog.Builder delDialog;
	
	public FileItemView(Context context) {
		super(context);
		this.mContext = context;
		initLayout();
	}

	private void initLayout() {
		// Inflates into this view itself, so the findViewById lookups below search the inflated
		// children.
		LayoutInflater.from(mContext).inflate(R.layout.file_upload_listitem, this);
		
		tv_fileName = (TextView)this.findViewById(R.id.file_name);
		tv_qtip = (TextView)this.findViewById(R.id.qtip);
		btn_delete = (Button)this.findViewById(R.id.btn_delete);
		btn_download = (Button)this.findViewById(R.id.btn_download);
		btn_see = (Button)this.findViewById(R.id.btn_see);
		pg_Bar = (ProgressBar)this.findViewById(R.id.pg_Bar);
		
		btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFile();
			}
		});
		
		btn_download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told only after downloadFile returns, whether or not the path
				// check let a download start.
				downloadFile();
				if(downloadListener != null) {
					downloadListener.onDownload(btn_delete);
				}
			}
		});
		
		btn_see.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(seeListener != null) {
					ViewParent p = getParent();
					// A detached row has no siblings to count, so no position can be reported.
					if(p == null || !(p instanceof ViewGroup)) {
						return;
					}
					
					ViewGroup parent = (ViewGroup) p;
					int childCount = parent.getChildCount();
					int count = 0;
					FileItemView item = null;
					// Walks siblings in order, counting failed rows up to this one; e.g. children
					// [ok, failed, this] give i = 2, count = 1, so position 1 is reported.
					for(int i = 0; i < childCount; i ++) {
						item = (FileItemView)parent.getChildAt(i);
						
						if(item != null && !item.isSuccess()) {
							count ++;
						}
						
						if(item == FileItemView.this) {
						    if(seeListener != null) {
						    	seeListener.onSee(btn_delete, i - count);
						    }
							break;
						}
					}
				}
			}
		});
	}
	
	private void removeFile() {
	    if(delDialog == null) {
	        delDialog = new AlertDialog.Builder(mContext);
	        delDialog.setIcon(android.R.drawable.ic_dialog_info);
	        delDialog.setTitle(R.string.prompt);
	        delDialog.setMessage(R.string.file_upload_is_delete_file);
	        delDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        
	        delDialog.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                // Removal happens only from the positive button; the negative one just closes
	                // the dialog.
	                remove();
	            }
	        });
	    }
	    
	    delDialog.show();
	}
	
	private void remove() {
        ViewParent p = getParent();
        if (p == null || !(p instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) p;
        int childCount = parent.getChildCount();
        int count = 0;
        FileItemView item = null;
        // The position is computed before removeView, since removing first would shift the sibling
        // indices.
        for (int i = 0; i < childCount; i++) {
            item = (FileItemView) parent.getChildAt(i);

            if (item != null && !item.isSuccess()) {
                count++;
            }

            if (item == this) {
                // A failed row is removed without a callback, as it has no entry in the list the
                // listener indexes.
                if (deleteListener != null && isSuccess) {
                    deleteListener.onDelete(btn_delete, i - count);
                }
                break;
            }
        }

        // Runs even when no listener is set or the row was not found among the children.
        parent.removeView(this);
	}
	
	private void downloadFile() {
		savePath = FileUtils.getSDRoot() + "Download/";
		if(FileUtils.createPath(savePath) != FileUtils.PathStatus.ERROR) {
			if(data != null) {
				File target = new File(savePath + data.getName());
				// Refuses entry names such as ../x that would resolve outside the download folder.
				if(isInside(new File(savePath), target)) {
					FileDownloadUtils utils = new FileDownloadUtils(mContext);
					utils.download(data.getUrl(), savePath + data.getName());
				}
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links; the appended separator stops
	 * /sd/Download from matching /sd/Downloads/f. Any IOException counts as outside.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isSuccess() {
		return isSuccess;
	}
	
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setFileName(String fileName) {
		tv_fileName.setText(fileName);
	}
	
	public void setQtip(String qtip) {
		tv_qtip.setText(qtip);
	}
	
	public UploadFile getData() {
		return data;
	}

	public void setData(UploadFile data) {
		this.data = data;
	}

	public void hideDeleteButton(boolean isHide) {
		if(isHide) {
			btn_delete.setVisibility(View.GONE);
		} else {
			btn_delete.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideDownloadButton(boolean isHide) {
		if(isHide) {
			btn_download.setVisibility(View.GONE);
		} else {
			btn_download.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSeeButton(boolean isHide) {
		if(isHide) {
			btn_see.setVisibility(View.GONE);
		} else {
			btn_see.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressBar(boolean isHide) {
		if(isHide) {
			pg_Bar.setVisibility(View.GONE);
		} else {
			pg_Bar.setVisibility(View.VISIBLE);
		}
	}
	
	public void setProgress(int progress) {
		pg_Bar.setProgress(progress);
	}
	
	public void setOnDeleteListener(OnDeleteListener listener) {
		this.deleteListener = listener;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.downloadListener = listener;
	}
	
	public void setOnSeeListener(OnSeeListener listener) {
		this.seeListener = listener;
	}

	public interface OnDeleteListener {
		void onDelete(Button v, int position);
	}
	
	public interface OnDownloadListener {
		void onDownload(Button v);
	}
	
	public interface OnSeeListener {
		void onSee(Button v, int position);
	}
}
