/*
 * Binds ChatMessage objects to cell_list_chat rows for the chat list, inflating a row only when
 * none is recycled. Each bind sets every text view, the unread mark and the avatar image. Avatar
 * pictures are fetched by ChatAdapter.ChatAvatarTask.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import alvedex.it.yougotour.R;
import alvedex.it.yougotour.model.ChatMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Chat list adapter: one row per conversation, with the other party, the last text, its date, the
 * picture and an unread mark. The hidden idChat and idEsercente views carry the ids ChatListFragment
 * opens the chat with.
 */
public class ChatListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChatMessage> chats;

    public ChatListAdapter(Context context, ArrayList<ChatMessage> chats) {
        this.context = context;
        // The list is kept by reference, so later changes by the caller appear after
        // notifyDataSetChanged.
        this.chats = chats;
    }

    @Override
    public int getCount() {
        // The list is null when the first load failed.
        return chats == null ? 0 : chats.size();
    }

    @Override
    public Object getItem(int i) {
        return chats.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        ChatMessage chat = chats.get(i);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cell_list_chat, viewgroup, false);
        }

        ((TextView) view.findViewById(R.id.idChat)).setText(String.valueOf(chat.getId()));
        ((TextView) view.findViewById(R.id.idEsercente)).setText(String.valueOf(chat.getDestUserId()));

        ((TextView) view.findViewById(R.id.title)).setText(chat.getName());
        ((TextView) view.findViewById(R.id.txtMsg)).setText(chat.getText());
        ((TextView) view.findViewById(R.id.txtDate)).setText(chat.getDate());
        // A read chat hides the mark with GONE, so the mark takes no space in the row.
        view.findViewById(R.id.txtUnread).setVisibility(chat.isRead() ? View.GONE : View.VISIBLE);

        CircleImageView profileImageView = (CircleImageView) view.findViewById(R.id.imgProfile);
        // Cleared first so that a recycled row does not show the previous chat's picture while the
        // new one loads; an empty URL leaves the picture blank.
        profileImageView.setImageBitmap(null);
        if (!chat.getImageUrl().equals("")) {
            new ChatAdapter.ChatAvatarTask(profileImageView).execute(chat.getImageUrl());
        }

        return view;
    }
}
