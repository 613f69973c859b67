/*
 * Supplies chat message rows to a list, picking a sent-message or received-message layout by
 * comparing each message's sender with the current user id. Every getView call inflates a fresh
 * row and starts a ChatAvatarTask that downloads the sender's image in the background and sets it
 * on that row's avatar view. Message text and date are filled only when the chosen layout contains
 * those views.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import alvedex.it.yougotour.R;
import alvedex.it.yougotour.YouGoTourApplication;
import alvedex.it.yougotour.model.ChatMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChatMessage> messages;

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    public ChatMessage getMessage(int i) {
        return messages.get(i);
    }


    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return getMessage(i);
    }

    @Override
    public long getItemId(int i) {
        // The list position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        ChatMessage msg = messages.get(i);

        View layout = null;

        // A new row is inflated on every call and the recycled view is never used, since the
        // layout depends on who sent the message.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // parseInt throws if the shared userId is null or not a number.
        if (msg.getSenderId() == Integer.parseInt(YouGoTourApplication.userId)) {
            layout = inflater.inflate(R.layout.cell_send_chat, null);
        } else {
            layout = inflater.inflate(R.layout.cell_from_chat, null);
        }

        // User Image
        CircleImageView profileImageView = (CircleImageView) layout
                .findViewById(R.id.imgProfile);
        // One download task per getView call; its result goes to the avatar view of the row
        // inflated just above.
        new ChatAvatarTask(profileImageView).execute(msg
                .getImageUrl());

        // User Name
        TextView lblFrom = (TextView) layout.findViewById(R.id.lblMsgFrom);

        // Content
        TextView txtMsg = (TextView) layout.findViewById(R.id.txtMsg);

        // Data
        TextView txtData = (TextView) layout.findViewById(R.id.txtDate);

        // Each field is filled only if the inflated layout has that view.
        if (txtMsg != null) {
            txtMsg.setText(msg.getText());
        }

        if (txtData != null) {
            txtData.setText(msg.getDate());
        }

        return layout;
    }

    /**
     * Static, so the task holds only the target view and no reference to the adapter.
     */
    static class ChatAvatarTask extends AsyncTask<String, Integer, Bitmap> {

        CircleImageView avatarView;

        public ChatAvatarTask(CircleImageView avatarView) {
            this.avatarView = avatarView;
        }

        @Override
        protected Bitmap doInBackground(String... param) {
            return downloadBitmap(param);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap downloadBitmap(String... param) {
            Bitmap bitmap = null;
            InputStream stream;

            String imgLink = param[0];

            try {
                // An empty link skips the download and leaves bitmap null; a null link throws
                // inside the try, is caught, and also yields null.
                if (!imgLink.equals("")) {
                    stream = new URL(imgLink).openStream();
                    if (stream != null) {
                        bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    }
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }


            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A null result is still set, which clears the avatar image.
            if (avatarView != null) {
                avatarView.setImageBitmap(bitmap);
            }
        }
    }


}
