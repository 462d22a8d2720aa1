/*
 * Shows download progress in a themed dialog. The constructor inflates the layout, finds the bar
 * and the label, and wires the exit button to dismiss. setProgress updates both views together.
 */
package com.lorredor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorredor.kqjsq.R;

/**
 *文件下载进度对话框
 *
 */
public class DownloadDialog extends Dialog{

	private TextView progressTxt;
	private ProgressBar downloadProgress;
	
	public DownloadDialog(Context context) {
		super(context, R.style.dialog);
		
		setContentView(R.layout.dialog_download_progress);
		progressTxt = (TextView) findViewById(R.id.progress_txt);
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	}

	/**
	 * 设置下载进度
	 * @param progress
	 */
	public void setProgress(int progress) {
		downloadProgress.setProgress(progress);
		// Appends the raw value and a percent sign to the localized label, so 42 shows the label
		// followed by "42%".
		progressTxt.setText(getContext().getString(R.string.current_download_progress) + progress + "%");
	}
}
