/*
 * Draws each invitation with its sender, its reason and an accept button. A tap accepts through
 * the chat client, then records AGREED on the in-memory message and in the invitation table before
 * redrawing. A failed accept changes neither and shows the error in a toast.
 */
package com.talrarex.tmi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.talrarex.tmi.R;
import com.talrarex.tmi.db.InviteMessgeDao;
import com.talrarex.tmi.domain.InviteMessage;

import java.util.List;

/** The rows of 申请与通知: who invites, the reason, and a button that accepts. */
public class NewFriendsMsgAdapter extends ArrayAdapter<InviteMessage> {

    /**
     * One DAO per adapter, created from the adapter's context and shared by all button clicks.
     */
    private final InviteMessgeDao dao;

    public NewFriendsMsgAdapter(Context context, int textViewResourceId, List<InviteMessage> objects) {
        super(context, textViewResourceId, objects);
        dao = new InviteMessgeDao(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.em_row_invite_msg, parent, false);
        }
        final InviteMessage msg = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(msg.getFrom());
        ((TextView) convertView.findViewById(R.id.message)).setText(msg.getReason());
        Button agree = (Button) convertView.findViewById(R.id.agree);
        // Agreed invitations get a disabled button, so an accept cannot be sent twice from this
        // row.
        boolean agreed = msg.getStatus() == InviteMessage.InviteMesageStatus.AGREED;
        agree.setText(agreed ? "已同意" : "同意");
        agree.setEnabled(!agreed);
        // Set again on every bind because rows are reused; this replaces a listener that captured
        // another row's message.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Runs in the click handler; if it throws, the status updates below are
                    // skipped, so the message stays unagreed.
                    EMClient.getInstance().contactManager().acceptInvitation(msg.getFrom());
                    msg.setStatus(InviteMessage.InviteMesageStatus.AGREED);
                    dao.updateMessageStatus(msg.getId(), InviteMessage.InviteMesageStatus.AGREED);
                    // Redraws so this row's button shows 已同意 and is disabled.
                    notifyDataSetChanged();
                } catch (HyphenateException e) {
                    Toast.makeText(getContext(), "同意失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }
}
