/*
 * Shows a one-field text editor that returns the edited text to the caller. The "type" extra picks
 * its title, and the "data" extra gives its starting text. LoadView must run before LoadData,
 * which fills the views LoadView finds. Saving returns result code 1 with the text under "data";
 * going back finishes without a result.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.util.SysUtils;

public class CommondEditActivity extends BaseAction implements View.OnClickListener {
	private ImageView img_back;
	private ImageView img_loc;
	private TextView tv_title;
	private EditText et_content;
	private Button btn_save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.commond_edit);
		initSystemBar(this);
		LoadView();
		LoadData();
	}

	private void LoadData() {
		// The "type" extra must be present, since equals is called on it. A code not listed here
		// leaves the title and text as the layout has them.
		String type = getIntent().getStringExtra("type"); // 类型码
		if (type.equals("101")) { // 昵称
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			tv_title.setText("昵        称");
		} else if (type.equals("102")) {
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			tv_title.setText("个性签名");
		} else if (type.equals("103")) {
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			img_loc.setVisibility(View.GONE);
			tv_title.setText("收货地址");
		}else if (type.equals("104")) {
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			tv_title.setText("名        称");
		}else if (type.equals("105")) {
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			tv_title.setText("简        介");
		}else if (type.equals("106")) {
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			// Only type 106 shows the locate icon. Tapping the icon puts AppCfg.locAddr into the
			// field.
			img_loc.setVisibility(View.VISIBLE);
			tv_title.setText("地        址");
		}else if (type.equals("107")) {
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			tv_title.setText("产品服务描述");
		}else if (type.equals("108")) { // 关键字
			String data = getIntent().getStringExtra("data"); // 数据
			et_content.setText(data);
			tv_title.setText("关  键  字");
		}

	}

	private void LoadView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
			ll.setPadding(0, SysUtils.getStatusHeight(this), 0, 0);
		}
		img_back = (ImageView) findViewById(R.id.img_back);
		img_loc = (ImageView) findViewById(R.id.img_loc);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_content = (EditText) findViewById(R.id.et_content);
		btn_save = (Button) findViewById(R.id.btn_save);
		
		// Hidden by default so that every other type starts without it.
		img_loc.setVisibility(View.GONE);

		img_back.setOnClickListener(this);
		img_loc.setOnClickListener(this);
		btn_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			// No setResult here, so the caller receives RESULT_CANCELED with no data.
			this.finish();
			break;
		case R.id.img_loc:
			// Replaces the whole text rather than appending to it.
			et_content.setText(AppCfg.locAddr);
			break;
		case R.id.btn_save: 
			save();
			break;
		}
	}

	// 保存
	private void save() {
		String content = et_content.getText().toString();
		// Whitespace-only input counts as empty, but text that passes is returned untrimmed.
		if (content.trim().equals("")) {
			AlertMsgS("请输入内容");
		} else {
			Intent data = new Intent();
			data.putExtra("data", content);
			setResult(1, data);
			finish();
		}
	}
}
