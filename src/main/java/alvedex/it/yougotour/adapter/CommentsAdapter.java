/*
 * Supplies comment rows to a list, reusing recycled row views. Each row shows the comment's
 * author, avatar, text, date and rating, a gallery table that opens GalleryActivity with the
 * comment id when tapped (shown only if the comment has gallery items), and a second-level reply
 * block with its own avatar, name, date and text. Avatars are fetched by CommentAvatarTask in the
 * background and set when the download finishes. Since views are reused, any field that is set
 * only under a null check keeps the value from the comment that row last showed when the current
 * comment lacks it.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import alvedex.it.yougotour.GalleryActivity;
import alvedex.it.yougotour.R;
import alvedex.it.yougotour.YouGoTourApplication;
import alvedex.it.yougotour.model.Comment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class CommentsAdapter extends BaseAdapter {
    Context context;
    Integer selectedIndex = -1;
    ArrayList<Comment> comments;
    LayoutInflater inflater;

    public CommentsAdapter(
            Context context,
            ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Comment getComment(int i) {
        // Casts getItem, so the list must hold only Comment objects.
        return (Comment) getItem(i);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        LayoutInflater inflater;

        // A recycled view skips inflation, which is why visibility is set explicitly in both
        // branches below.
        if (view == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_cells_comments, null);
        }

        Comment comment = getComment(i);

        RelativeLayout secondReplyRl = (RelativeLayout) view
                .findViewById(R.id.rl4);
        RelativeLayout secondRl = (RelativeLayout) view.findViewById(R.id.rl5);
        View secondSeparator = view.findViewById(R.id.Separator);

        TableLayout tbl = (TableLayout) view.findViewById(R.id.tbl);

        // Mostro la tabella della galleria solo se ci sono elementi
        if (comment.getGallery().size() > 0) {
            tbl.setVisibility(View.VISIBLE);

            tbl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The comment id is read from the table's hidden text view when tapped, so it
                    // is whatever the last getView call for this row wrote there.
                    String idCommento = ((TextView) v.findViewById(R.id.idCommentoTbl)).getText().toString();

                    Intent intent = new Intent(
                            v.getContext().getApplicationContext(),
                            GalleryActivity.class);
                    intent.putExtra("idCommento", idCommento);
                    // Needed because the activity is started from the application context rather
                    // than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().getApplicationContext().startActivity(intent);

                }
            });
        } else {
            tbl.setVisibility(View.GONE);
        }

        // Controllo se c'è il commento di secondo livello
        if ((comment.getParentId() != null && comment.getParentId() > 0) || (comment.getReplyText() != null && !comment.getReplyText().equals(""))) {
            secondReplyRl.setVisibility(View.VISIBLE);
            secondRl.setVisibility(View.VISIBLE);
            secondSeparator.setVisibility(View.VISIBLE);


            CircleImageView dimgProfile = (CircleImageView) view
                    .findViewById(R.id.imgProfile1);
            // The reply avatar always comes from the shared YouGoTourApplication.replyAvatarUrl,
            // not from the comment.
            new CommentAvatarTask(dimgProfile)
                    .execute(YouGoTourApplication.replyAvatarUrl);


            TextView dtxtUserName = (TextView) view
                    .findViewById(R.id.txtUserName1);
            dtxtUserName.setText(comment.getReplyUserName());

            TextView dtxtData = (TextView) view
                    .findViewById(R.id.txtData1);
            dtxtData.setText(comment.getReplyDate());

            TextView dtxtComments = (TextView) view
                    .findViewById(R.id.txtComments1);
            dtxtComments.setText(Html.fromHtml(comment.getReplyText()));

            TextView dtxtIdCommento = (TextView) view
                    .findViewById(R.id.idCommento);
            // These ids are written again by the commentId check below whenever the id is
            // non-null.
            dtxtIdCommento.setText(comment.getCommentId());

            TextView dtxtIdCommentoTable = (TextView) view
                    .findViewById(R.id.idCommentoTbl);
            dtxtIdCommentoTable.setText(comment.getCommentId());

            TextView dcommentpadre = (TextView) view
                    .findViewById(R.id.idPadre);
            dcommentpadre.setText(comment.getParentId().toString());

        } else {
            secondReplyRl.setVisibility(View.GONE);
            secondRl.setVisibility(View.GONE);
            secondSeparator.setVisibility(View.GONE);
        }

        // Fills the ids that the gallery click and other listeners read, for top-level comments as
        // well as replies.
        if (comment.getCommentId() != null) {
            TextView txtIdCommento = (TextView) view
                    .findViewById(R.id.idCommento);
            txtIdCommento.setText(comment.getCommentId());

            TextView txtIdCommentoTable = (TextView) view
                    .findViewById(R.id.idCommentoTbl);
            txtIdCommentoTable.setText(comment.getCommentId());
        }

        if (comment.getImageUrl() != null) {
            CircleImageView imgProfile = (CircleImageView) view
                    .findViewById(R.id.imgProfile);
            new CommentAvatarTask(imgProfile).execute(
                    comment.getImageUrl());
        }

        if (comment.getUserName() != null) {
            TextView txtUsername = (TextView) view
                    .findViewById(R.id.txtUserName);
            txtUsername.setText(comment.getUserName());

        }

        // These checks read the public fields directly while the setters use the getters.
        if (comment.text != null) {
            TextView txtComment = (TextView) view
                    .findViewById(R.id.txtComments);
            txtComment.setText(Html.fromHtml(comment.getText()));
        }

        if (comment.date != null) {
            TextView txtData = (TextView) view.findViewById(R.id.txtData);
            txtData.setText(comment.getDate());
        }

        // A rating of exactly 0 leaves the bar unchanged.
        if (comment.rating != 0.0F) {
            RatingBar ratingBar = (RatingBar) view
                    .findViewById(R.id.ratingBar);
            ratingBar.setRating(comment.getRating());

        }
        return view;
    }

    /**
     * An inner class, so each task holds a reference to the adapter as well as the target view.
     */
    private class CommentAvatarTask extends AsyncTask<String, Integer, Bitmap> {

        CircleImageView avatarView;

        public CommentAvatarTask(CircleImageView avatarView) {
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
                // There is no empty-link check here; an empty link throws MalformedURLException,
                // which is caught and leaves bitmap null.
                stream = new URL(imgLink).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A failed download passes null, which clears the avatar.
            avatarView.setImageBitmap(bitmap);
        }
    }

}
