/*
 * Shows the unread invitation count and the contact list, rebuilding both from DemoHelper on each
 * resume and on each broadcast the receiver gets. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it stays active while the activity is paused and refresh can run
 * then too. refresh fills the shared contacts list in place, which both the adapter and the click
 * listener index, then notifies the adapter.
 */
package com.talrarex.tmi.act.hx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrarex.tmi.Constant;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.act.NewFriendsMsgActivity;
import com.talrarex.tmi.db.InviteMessgeDao;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.util.EaseConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The 通讯录 tab: a row for the invitations with their unread count, which opens 申请与通知, then the contacts sorted
 * by initial letter; a contact opens the chat. It refreshes on "action_contact_changed".
 */
public class ContactListAct extends BaseAction {

    /**
     * Backing list given to the adapter. It is cleared and refilled rather than replaced, so the
     * adapter keeps reading the same object.
     */
    private final List<EaseUser> contacts = new ArrayList<EaseUser>();
    private ArrayAdapter<EaseUser> adapter;
    /**
     * Badge found in onCreate; refresh writes to it, so refresh must not run before onCreate.
     */
    private TextView unread;

    /**
     * Any broadcast matching the filter set in onCreate triggers a full refresh; the intent's
     * extras are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);
        unread = (TextView) findViewById(R.id.unread_msg_number);
        findViewById(R.id.rl_new_friends_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, NewFriendsMsgActivity.class));
            }
        });
        ListView listView = (ListView) findViewById(R.id.list);
        // Rows are reused when convertView is given, and only the nickname is bound.
        adapter = new ArrayAdapter<EaseUser>(this, R.layout.ease_row_contact, contacts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.ease_row_contact, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).getNick());
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // contacts is in display order, so position indexes it directly; the chat receives
                // the username, not the nickname shown.
                startActivity(new Intent(context, ChatActivity.class)
                        .putExtra(EaseConstant.EXTRA_USER_ID, contacts.get(position).getUsername()));
            }
        });
        // Paired with the unregisterReceiver in onDestroy; without that pair the receiver would
        // outlive the activity.
        registerReceiver(receiver, new IntentFilter(Constant.ACTION_CONTACT_CHANAGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes made while another screen was on top.
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void refresh() {
        // When not logged in the count is 0 and the invitation table is not read.
        int count = DemoHelper.getInstance().isLoggedIn() ? new InviteMessgeDao(this).getUnreadMessagesCount() : 0;
        unread.setText(String.valueOf(count));
        // INVISIBLE hides the badge but keeps its space in the layout.
        unread.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        contacts.clear();
        contacts.addAll(DemoHelper.getInstance().getContactList().values());
        // Collections.sort is stable, so contacts with the same letter keep the map's iteration
        // order.
        Collections.sort(contacts, new Comparator<EaseUser>() {
            @Override
            public int compare(EaseUser a, EaseUser b) {
                // Compares by UTF-16 code, so "Z" sorts before "a"; a null letter becomes the
                // string "null".
                return String.valueOf(a.getInitialLetter()).compareTo(String.valueOf(b.getInitialLetter()));
            }
        });
        adapter.notifyDataSetChanged();
    }
}
