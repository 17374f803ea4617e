/*
 * A chooser with up to three buttons whose labels depend on the "type" extra: 1 picks a sex, 2 a
 * party role, 3 a region. Types 1 and 3 hide the third button. The choice comes back to the caller
 * only as the result code 1, 2 or 3, matching the button's position, with no data intent. Type 0
 * or a missing extra closes the dialog, and any touch the activity receives cancels it.
 */
package com.talrarex.tmi.act;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.talrarex.tmi.R;

public class DialogSelectOne extends BaseAction implements View.OnClickListener {

	Context context;
	Button btn_one, btn_two, btn_three;
	String[] sex = {"男", "女"};
	String[] lx = {"项目方", "项目中介", "资金方"};
	String[] dq = {"国内", "国外"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_one_or_two);
		context = this;
		LoadView();
		LoadData();
	}
	private void LoadData() {
		int type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			finish();
		} else if (type == 1) {
			btn_one.setText(sex[0]);
			btn_two.setText(sex[1]);
			// GONE also removes the hidden button's space from the layout, so only two buttons
			// remain.
			btn_three.setVisibility(View.GONE);
		} else if (type == 2) {
			btn_one.setText(lx[0]);
			btn_two.setText(lx[1]);
			btn_three.setText(lx[2]);
		} else if (type == 3) {
			btn_one.setText(dq[0]);
			btn_two.setText(dq[1]);
			btn_three.setVisibility(View.GONE);
		}
	}
	private void LoadView() {
		btn_one = (Button)findViewById(R.id.btn_one);
		btn_one.setOnClickListener(this);
		btn_two = (Button)findViewById(R.id.btn_two);
		btn_two.setOnClickListener(this);
		btn_three = (Button)findViewById(R.id.btn_three);
		btn_three.setOnClickListener(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touching outside the buttons reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_one) {
			// The result code is the button's position, so the caller maps it back to the same
			// label arrays.
			setResult(1);
			finish();
		} else if (v.getId() == R.id.btn_two) {
			setResult(2);
			finish();
		} else if (v.getId() == R.id.btn_three) {
			setResult(3);
			finish();
		}
	}

}
