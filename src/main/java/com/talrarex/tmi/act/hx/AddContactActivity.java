/*
 * Sends one contact request with the note the user typed, then closes on success. On failure the
 * error message is shown and the screen stays open for another try.
 */
package com.talrarex.tmi.act.hx;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;

/** Asks a user (extra "userid", the bare user id) to be a contact, with a reason. */
public class AddContactActivity extends BaseAction implements View.OnClickListener {

    private EditText edit_note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact);
        edit_note = (EditText) findViewById(R.id.edit_note);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_back:
            finish();
            break;
        case R.id.btn_add:
            try {
                // The IM name is the "userid" extra with the fixed suffix "tmisousou" appended.
                // The call waits for the client's answer and throws HyphenateException on failure,
                // so the finish below is reached only on success.
                EMClient.getInstance().contactManager().addContact(getIntent().getStringExtra("userid") + "tmisousou",
                        edit_note.getText().toString());
                AlertMsgS("发送请求成功，等待对方验证");
                finish();
            } catch (HyphenateException e) {
                AlertMsgS("请求添加好友失败：" + e.getMessage());
            }
            break;
        }
    }
}
