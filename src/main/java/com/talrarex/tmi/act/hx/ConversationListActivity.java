/*
 * Lists the conversations that have at least one message, newest first. The list is rebuilt from
 * the chat client's conversation map on each resume and on each broadcast the receiver gets.
 * refresh fills the shared conversations list in place; the adapter reads it to draw rows, and the
 * click listener reads it to open the chat. Row names come from DemoHelper's user info and fall
 * back to the conversation id.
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

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMTextMessageBody;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.util.EaseConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The 觅聊 tab: the conversations, latest first, each with the other side's nickname, the last message and the unread
 * count; a row opens the chat. It refreshes on "com.talrarex.tmi.conversation.notice", which DemoHelper sends for
 * each new message and MainActivity when the tab is chosen.
 */
public class ConversationListActivity extends BaseAction {

    /**
     * Filled only by refresh, in display order; cleared and refilled in place so the adapter keeps
     * the same object.
     */
    private final List<EMConversation> conversations = new ArrayList<EMConversation>();
    private ArrayAdapter<EMConversation> adapter;

    /**
     * Every matching broadcast rebuilds and re-sorts the whole list.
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
        setContentView(R.layout.activity_conversation_list);
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<EMConversation>(this, R.layout.ease_row_chat_history, conversations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.ease_row_chat_history, parent, false);
                }
                // Rows come only from refresh, which keeps conversations with a last message, so
                // getLastMessage is non-null here; it is read at draw time, so it shows the newest
                // message.
                EMConversation conversation = getItem(position);
                // No user info for this id gives null, and the row then shows the raw conversation
                // id.
                EaseUser user = DemoHelper.getInstance().getUserInfo(conversation.conversationId());
                ((TextView) convertView.findViewById(R.id.name))
                        .setText(user != null ? user.getNick() : conversation.conversationId());
                ((TextView) convertView.findViewById(R.id.message))
                        .setText(((EMTextMessageBody) conversation.getLastMessage().getBody()).getMessage());
                TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
                // Per-conversation count; the badge is hidden at 0 but keeps its space.
                int count = conversation.getUnreadMsgCount();
                unread.setText(String.valueOf(count));
                unread.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The conversation id is passed as the user id of the chat to open.
                startActivity(new Intent(context, ChatActivity.class)
                        .putExtra(EaseConstant.EXTRA_USER_ID, conversations.get(position).conversationId()));
            }
        });
        // Registered here and unregistered in onDestroy, so refreshes also arrive while paused.
        registerReceiver(receiver, new IntentFilter("com.talrarex.tmi.conversation.notice"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void refresh() {
        conversations.clear();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Skipping empty conversations matters, because both the comparator and getView
            // dereference the last message.
            if (conversation.getLastMessage() != null) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // Arguments are swapped for descending order: times 200 and 100 put 200 first.
                // Long.compare avoids the overflow a subtraction cast to int could cause.
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        adapter.notifyDataSetChanged();
    }
}
