/*
 * Shows a loading dialog with the load_mask style and layout that back and outside touches cannot
 * cancel, and starts the loadingImg background frame animation each time it is shown.
 */
package cn.lorsatix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import cn.lorsatix.app.R;

public class LoadMask extends Dialog {

	public LoadMask(Context context) {
		super(context, R.style.load_mask);
	}
	
	public LoadMask(Context context, int theme) {
		super(context, theme);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.load_mask);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        // The animation starts in the show listener so it runs once the dialog is visible; the
        // image background must be an AnimationDrawable for the cast to succeed.
        this.setOnShowListener(new DialogInterface.OnShowListener() {  
            @Override  
            public void onShow(DialogInterface dialog) {
                ImageView imageView = (ImageView) findViewById(R.id.loadingImg);
                AnimationDrawable animationDrawable = 
                		(AnimationDrawable)imageView.getBackground();
                animationDrawable.start();  
            }  
        });  
	}

}
