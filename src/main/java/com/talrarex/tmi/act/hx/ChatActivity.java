/*
 * Shows one conversation and sends text messages through the IM client. refresh is the single path
 * that reloads the conversation, marks it read and scrolls to the end. It runs at start, after
 * each send, and when the listener sees a message from this user. MessageAdapter reads the
 * messages field that refresh swaps in, and the listener is added in onCreate and removed in
 * onDestroy.
 */
package com.talrarex.tmi.act.hx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.talrarex.tmi.DemoHelper;
import com.talrarex.tmi.R;
import com.talrarex.tmi.act.BaseAction;
import com.talrarex.tmi.domain.EaseUser;
import com.talrarex.tmi.util.EaseConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat with one user (extra "userId", the IM name): the messages, a text box and send. Messages from that user
 * show as they arrive, and are read once shown.
 */
public class ChatActivity extends BaseAction implements View.OnClickListener {

    private String toChatUsername;
    private ListView listView;
    private EditText et_sendmessage;
    /**
     * Starts empty, so the adapter has something to count before any conversation exists.
     */
    private List<EMMessage> messages = new ArrayList<EMMessage>();
    private final MessageAdapter adapter = new MessageAdapter();

    /**
     * Messages from other senders are ignored. One match in a batch is enough to reload, so the
     * loop returns after posting it.
     */
    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            for (EMMessage message : list) {
                if (toChatUsername.equals(message.getFrom())) {
                    // refresh touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        toChatUsername = getIntent().getStringExtra(EaseConstant.EXTRA_USER_ID);
        EaseUser user = DemoHelper.getInstance().getUserInfo(toChatUsername);
        ((TextView) findViewById(R.id.tv_title)).setText(user != null ? user.getNick() : toChatUsername);
        listView = (ListView) findViewById(R.id.list);
        et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
        listView.setAdapter(adapter);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Removing the listener here keeps the client from calling back into a destroyed screen.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_back:
            finish();
            break;
        case R.id.btn_send:
            String text = et_sendmessage.getText().toString();
            // Whitespace-only text is ignored, while the text sent keeps its spaces.
            if (text.trim().length() > 0) {
                EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(text, toChatUsername));
                et_sendmessage.setText("");
                // Reloading right after sending lets the new message show without waiting for the
                // listener, which only reacts to incoming messages.
                refresh();
            }
            break;
        }
    }

    private void refresh() {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        // getConversation can return null before any message exists; messages then keeps its
        // previous value.
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
            messages = conversation.getAllMessages();
        }
        adapter.notifyDataSetChanged();
        // With no messages this selects position -1.
        listView.setSelection(messages.size() - 1);
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make a recycled row get reused only for a message of the same
            // direction: sent is 0 and received is 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).direct() == EMMessage.Direct.SEND ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is chosen only when a new row is inflated. Every body is then read as
                // text, matching the text-only messages this screen sends.
                convertView = LayoutInflater.from(context).inflate(getItemViewType(position) == 0
                        ? R.layout.ease_row_sent_message : R.layout.ease_row_received_message, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_chatcontent))
                    .setText(((EMTextMessageBody) getItem(position).getBody()).getMessage());
            return convertView;
        }
    }
}
