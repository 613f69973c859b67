/*
 * Supplies forum post rows to a list, reusing recycled row views. Each row shows the post id, user
 * name, avatar, HTML-rendered content with clickable links, and a badge picked from the post's
 * score. Avatars are downloaded by ForumAvatarTask, and the image view's tag records which URL the
 * row currently wants, so a download finishing after the row has been reused for another post is
 * dropped. The user name, image URL and content must be non-null, since each is compared with ""
 * without a null check.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import alvedex.it.yougotour.AppUtils;
import alvedex.it.yougotour.R;
import alvedex.it.yougotour.model.ForumPost;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ForumAdapter extends BaseAdapter {
    Integer selectedIndex = -1;
    Context context;
    ArrayList<ForumPost> posts;
    LayoutInflater inflater;

    public ForumAdapter(Context context, ArrayList<ForumPost> forumPosts) {
        this.context = context;
        posts = forumPosts;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ForumPost getPost(int i) {
        return (ForumPost) getItem(i);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        if (view == null) {
            // Inflated against the parent with attachToRoot false, so the list itself adds the
            // row.
            view = inflater.inflate(R.layout.fragment_detail_cell_forum,
                    viewgroup, false);
        }

        ForumPost post = getPost(i);

        // An id of -1 leaves the id view untouched.
        if (post.getId() != -1) {
            TextView txtIdForum = (TextView) view
                    .findViewById(R.id.idForum);
            txtIdForum.setText(String.valueOf(post.getId()));
        }

        if (!post.getUserName().equals("")) {
            TextView txtUserName = (TextView) view
                    .findViewById(R.id.txtUserName);
            txtUserName.setText(post.getUserName());
        }

        // The tag names the image this row waits for, so a recycled row ignores an older download.
        ImageView imgProfile = (ImageView) view
                .findViewById(R.id.imgProfile);
        imgProfile.setTag(post.getImageUrl());
        // Clears the previous post's avatar so a reused row shows nothing while loading, or when
        // the post has no image URL.
        imgProfile.setImageBitmap(null);
        if (!post.getImageUrl().equals("")) {
            new ForumAvatarTask(imgProfile).execute(post.getImageUrl());
        }

        if (!post.getContent().equals("")) {
            TextView txtContentArgUser = (TextView) view
                    .findViewById(R.id.txtContentArgUser);

            // The same formatted content is rendered as HTML, made clickable, and then passed to
            // AppUtils.makeLinksClickable.
            txtContentArgUser.setText(Html.fromHtml(AppUtils.formatString(post.getContent())));
            ((TextView) view.findViewById(R.id.txtContentArgUser)).setMovementMethod(LinkMovementMethod.getInstance());
            AppUtils.makeLinksClickable(((TextView) view
                                    .findViewById(R.id.txtContentArgUser)),
                            AppUtils.formatString(post.getContent()), view.getContext());
        }

        ImageView imgYgt = (ImageView) view
                .findViewById(R.id.imgYgt);

        // The score string must be null, "", "null" or a number; any other text makes parseInt
        // throw. The checks run in rising order so the highest badge wins: for example "45" gives
        // bronze, "75" sets bronze then silver, "120" ends on gold. Scores from 1 to 29 hide the
        // badge, and 0 or below change nothing.
        if (post.getScore() != null && !post.getScore().equals("") && !post.getScore().equals("null")) {
            if (Integer.parseInt(post.getScore()) > 0 && Integer.parseInt(post.getScore()) < 30) {
                imgYgt.setVisibility(View.INVISIBLE);
            }

            if (Integer.parseInt(post.getScore()) >= 30) {
                imgYgt.setImageResource(R.drawable.bronzeygt);
            }

            if (Integer.parseInt(post.getScore()) >= 60) {
                imgYgt.setImageResource(R.drawable.silverygt);
            }

            if (Integer.parseInt(post.getScore()) >= 100) {
                imgYgt.setImageResource(R.drawable.goldygt);
            }
        } else {
            imgYgt.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    class ForumAvatarTask extends AsyncTask<String, Integer, Bitmap> {

        ImageView avatarView;
        Object tag;

        public ForumAvatarTask(ImageView avatarView) {
            this.avatarView = avatarView;
            // The tag is captured at creation, when it still names the URL this task was started
            // for.
            this.tag = avatarView.getTag();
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
                stream = new URL(imgLink).openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                // A failed download logs the message and returns null.
                Log.e("Error", e.getMessage());
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // The tags are URL strings compared by value, so a row now showing a different post
            // ignores the result, while one showing a post with the same URL still accepts it.
            if (tag.equals(avatarView.getTag())) {
                avatarView.setImageBitmap(bitmap);
            }
        }
    }
}
