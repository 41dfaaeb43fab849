/*
 * A progress dialog built from loaddialog_layout, using the same loading_dialog style as
 * EditDialog; setTextView changes its message line.
 */
package com.sybenia.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {
	private TextView textView;

	public LoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
		setContentView(R.layout.loaddialog_layout);
		// Looked up after setContentView, so it refers to the inflated layout's text view.
		textView = (TextView) findViewById(R.id.uptext);
	}

	public void setTextView(String text) {
		textView.setText(text);
	}
}
