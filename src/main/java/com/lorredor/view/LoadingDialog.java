/*
 * Full-screen loading dialog with an animated image. The constructor inflates the layout, sizes
 * the window to the display in pixels and turns off cancel on outside touch. showProgress attaches
 * the animation and shows the dialog; hideProgress dismisses it.
 */
package com.lorredor.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lorredor.kqjsq.R;

/**
 *数据加载对话框
 *
 */
public class LoadingDialog extends Dialog{

	private Context context;
	
	private ImageView loaddingImg;
	
	public LoadingDialog(Context context) {
		super(context, R.style.dialog);
		
		setContentView(R.layout.dialog_loading);
		
		this.context = context;
		
		init();
	}
	// 初始化对话框
	private void init() {		
		
		// 获取屏幕尺寸
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 设置窗口大小为屏幕大小
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width  = width;
        lp.height = height;
        // The new width and height only take effect once they are written back with setAttributes.
        dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(false);
		
		loaddingImg = (ImageView) findViewById(R.id.loadding);
		
	}

	/**
	 * 显示进度
	 */
	public void showProgress() {
		// Loaded and attached before show() so the animation is in place when the image is first
		// drawn.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_progressbar);
		loaddingImg.setAnimation(anim);
		this.show();
	}
	
	/**
	 * 隐藏进度
	 */
    public void hideProgress() {    	
    	this.dismiss();
    }
}
