/*
 * A bottom menu dialog in the loading_dialog style, whose content is the popupwindow layout. It
 * offers clear-cache, cancel, close and check-update rows, plus a text field for the cache size.
 * One listener given to setOnClickListener serves all four rows, so it must tell them apart by
 * view. setOptionsAnimations places the window at the bottom centre, sets its transparency and
 * sets its animation.
 */
package com.sybenia.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

/**
* 当前类主要负责android手机底部菜单界面
*/
public class OptionsMenuDialog extends Dialog{
	/** 界面view*/
	private View menuView;
	/** 清除缓存*/
	private TextView cacheText;
	/**
	 * Each row is a LinearLayout that takes the click as a whole, not only its text.
	 */
	private LinearLayout cacheTextView,cancelTextView,closeTextView,checkUpdateView;
	
	public OptionsMenuDialog(Context context){
		super(context, R.style.loading_dialog);
		//初始化Dialog
		setOptionsMenuDialog();
	}
	//处理界面UI
	private void setOptionsMenuDialog(){
		menuView = LayoutInflater.from(getContext()).inflate(R.layout.popupwindow, null);
		cacheText =(TextView)menuView.findViewById(R.id.cleancache);
		
		cacheTextView = (LinearLayout)menuView.findViewById(R.id.cleancacheview);
		cancelTextView = (LinearLayout)menuView.findViewById(R.id.cancelview);
		closeTextView = (LinearLayout)menuView.findViewById(R.id.closeview);
		checkUpdateView = (LinearLayout)menuView.findViewById(R.id.checkupdateview);
		super.setContentView(menuView);
	}

	
	/**
	 * Acts on the dialog passed in rather than on this one. alpha is the window opacity, from 0
	 * (transparent) to 1 (opaque).
	 */
	public void setOptionsAnimations(OptionsMenuDialog optionsMenuDialog,int menuAnim,float alpha){
		Window dialogWindow = optionsMenuDialog.getWindow();  
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
        lp.alpha=alpha;       
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);  
        dialogWindow.setWindowAnimations(menuAnim);
	}
	
	/**
	 * Only sets the displayed text; the caller supplies the size already formatted.
	 */
	public void setCacheText(String size){
		cacheText.setText(size);
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener){
		cacheTextView.setOnClickListener(onClickListener);
		cancelTextView.setOnClickListener(onClickListener);
		closeTextView.setOnClickListener(onClickListener);
		checkUpdateView.setOnClickListener(onClickListener);
	}
}
