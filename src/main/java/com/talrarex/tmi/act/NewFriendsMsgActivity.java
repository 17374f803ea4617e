/*
 * Shows the invitation messages stored by InviteMessgeDao and lets the user delete them all at
 * once or by tapping non-group entries. On opening it sets the stored unread count to 0 and sends
 * an "action_contact_changed" broadcast.
 */
package com.talrarex.tmi.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrarex.tmi.R;
import com.talrarex.tmi.adapter.NewFriendsMsgAdapter;
import com.talrarex.tmi.db.InviteMessgeDao;
import com.talrarex.tmi.domain.InviteMessage;

import java.util.List;

/**
 * 申请与通知
 * 
 */
public class NewFriendsMsgActivity extends BaseAction {
	
	private ListView listView;
	NewFriendsMsgAdapter adapter;
	InviteMessgeDao dao;
	List<InviteMessage> msgs;
	private TextView tv_clear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_activity_new_friends_msg);
		initSystemBar(this);
		listView = (ListView) findViewById(R.id.list);
		
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		
		//清除所有
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//清除本地数据,
				for(int i=0;i<msgs.size();i++) {
					InviteMessage msg = msgs.get(i);
					dao.deleteMessage(msg.getFrom());
				}
				if (msgs!=null&&msgs.size()>0){
					msgs.clear();
				}
				handler.sendEmptyMessage(1);
			}
		});
		
		
		dao = new InviteMessgeDao(this);
		msgs = dao.getMessagesList();
		adapter = new NewFriendsMsgAdapter(this, 1, msgs);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				InviteMessage inviteMessage = msgs.get(position);
				// A tap deletes only invitations without a group id, and only from the DAO; msgs
				// and the adapter are not touched, so the row stays on screen until the screen is
				// reopened.
				if(inviteMessage.getGroupId()==null){
					dao.deleteMessage(inviteMessage.getFrom());
				}
			}
		});
		dao.saveUnreadMessageCount(0);
		//变成已读状态
		Intent intent=new Intent();  
        intent.setAction("action_contact_changed");//action与接收器相同
        sendBroadcast(intent); 
	}

	public void back(View view) {
		finish();
	}

	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Every message, whatever its what value, just redraws the list from the adapter's
			// data.
			adapter.notifyDataSetChanged();
		}
		
	};
	
	
}
