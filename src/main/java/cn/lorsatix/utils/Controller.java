package cn.lorsatix.utils;

import android.app.Activity;

public class Controller {
	private Activity mActivity;
	/**
	 * Request code for a file-picker result.
	 */
	public static final int FILE_SELECTED = 4;
	
	public Controller(Activity browser){
		mActivity = browser;
	}
	
	/**
     * Get the Activity used to initialize this Controller.
     * @return The Activity for this Controller.
     */
    public Activity getActivity() {
        return mActivity;
    }
}
