/*
 * A CheckBox that draws a switch image, shown on when checked and off otherwise, from a state
 * drawable built in code.
 */
package com.sybenia.gjjapp.compoundbutton.checkbox;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.sybenia.gjjapp.R;

/**
 * 开关样式的CheckBox: 选中时显示开(checkswitch_btn_pressed), 未选中时显示关(checkswitch_btn_unpressed)
 */
public class CheckSwitchButton extends CheckBox {

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		StateListDrawable button = new StateListDrawable();
		// States are matched in the order they were added, and the empty state set matches
		// anything, so the checked state must come first or it would never be chosen.
		button.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.checkswitch_btn_pressed));
		button.addState(new int[0], getResources().getDrawable(R.drawable.checkswitch_btn_unpressed));
		// Replaces any button drawable that was set from XML attributes.
		setButtonDrawable(button);
	}
}
