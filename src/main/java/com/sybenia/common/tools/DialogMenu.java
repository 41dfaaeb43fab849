/*
 * Wraps a Dialog in the loading_dialog style around a layout with a title, a message and two
 * buttons. Set the listener first, because initUI and initClickUI hand out whichever listener is
 * held when they run. Then call showDialog. Both buttons, and the link in initClickUI, share one
 * listener, which must tell them apart by the view it receives.
 */
package com.sybenia.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

public class DialogMenu {
	
	private Context mContext;
	private Dialog loadingDialog;
	private LayoutInflater layoutInflater;
	private View view;
	private TextView tv_title,tv_context;
	private Button yes,no;
	private View.OnClickListener onClickListener;
	
	public DialogMenu(Context context){
		this.mContext=context;
		layoutInflater=LayoutInflater.from(context);
		// The views are inflated once here, and every later initUI call reuses them.
		onCreateView();
	}
	
	
	
	public void onCreateView(){
		
		view = layoutInflater.inflate(R.layout.dialog_layout, null);
		
		tv_title = (TextView)view.findViewById(R.id.textView1);
		tv_context = (TextView)view.findViewById(R.id.textView2);
		
	    yes = (Button)view.findViewById(R.id.button2);
	    no = (Button)view.findViewById(R.id.button1);
		
		loadingDialog = new Dialog(this.mContext, R.style.loading_dialog);
		
		
	}
	
	public void showDialog(){
		loadingDialog.show();
	}
	
	public boolean isShowDialog(){
		return loadingDialog.isShowing();
	}
	
	public void dismissDialog(){
		loadingDialog.dismiss();
	}
	/**
	 * 
	 * @param title 标题
	 * @param msg 文本内容
	 * @param tv_yes 确定跳转字
	 * @param singal 单独一个按钮
	 * @param tv_no 取消跳转字
	 */
	public void initUI(String title,String msg,String tv_yes,String tv_no,boolean singal){	
		this.tv_title.setText(title);
		this.tv_context.setText(msg);
		
		this.yes.setText(tv_yes);
		// A listener set after this call does not reach the buttons until initUI runs again.
		this.yes.setOnClickListener(onClickListener);
		
		// When singal is true, the second button is hidden and tv_no is ignored.
		if(!singal){
			this.no.setText(tv_no);
			this.no.setVisibility(View.VISIBLE);
			this.no.setOnClickListener(onClickListener);
		}else{
			this.no.setVisibility(View.GONE);
		}
		
		// The layout becomes the dialog's content only here, so initUI should run before
		// showDialog.
		loadingDialog.setContentView(view);
	}
	
	
	/**
	 * 同initUI,文本内容的第start至第end个字显示为链接,点击时交给点击事件(文本控件textView2)
	 */
	public void initClickUI(String title,String msg,int start,int end,String tv_yes,String tv_no,boolean singal){
		initUI(title, msg, tv_yes, tv_no, singal);
		final View.OnClickListener listener = onClickListener;
		SpannableString text = new SpannableString(msg);
		text.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Passes the message view to the listener, so it can recognise a link tap by that
				// view.
				listener.onClick(tv_context);
			}
		}, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.tv_context.setText(text);
		// LinkMovementMethod is what lets the ClickableSpan receive taps.
		this.tv_context.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
}
