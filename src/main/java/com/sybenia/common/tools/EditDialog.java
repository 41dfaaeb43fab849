/*
 * A dialog built from editdialog_layout with a title, one text field with a clear button, and a
 * confirm button. Callers set the title, initial text, input type and length limit, attach a
 * listener to the confirm button, then read the result with getEditText.
 */
package com.sybenia.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

/**
 * 单项编辑对话框
 */
public class EditDialog extends Dialog {
	private TextView title;
	private EditText editText;
	private Button confirm;

	public EditDialog(Context context) {
		super(context, R.style.loading_dialog);
		// The content must be set before findViewById, or the lookups below return null.
		setContentView(R.layout.editdialog_layout);
		title = (TextView) findViewById(R.id.editinfo);
		editText = (EditText) findViewById(R.id.edittext);
		// The confirm button is the view with id negativeButton, and setOnNegativeListener
		// attaches to it.
		confirm = (Button) findViewById(R.id.negativeButton);
		findViewById(R.id.edittext_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editText.setText("");
			}
		});
	}

	/**
	 * Overridden so the title goes into the layout's own TextView rather than the window title.
	 */
	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setEditText(String text) {
		editText.setText(text);
		// Moves the cursor to the end of the new text.
		editText.setSelection(editText.getText().length());
	}

	public String getEditText() {
		return editText.getText().toString();
	}

	public void setInputType(int type) {
		editText.setInputType(type);
	}

	public void setMaxLength(int length) {
		// Replaces all existing filters with a single length limit; cleanLength removes every
		// filter, this limit included.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void cleanLength() {
		editText.setFilters(new InputFilter[0]);
	}

	/** 确定按钮 */
	public void setOnNegativeListener(View.OnClickListener listener) {
		confirm.setOnClickListener(listener);
	}
}
