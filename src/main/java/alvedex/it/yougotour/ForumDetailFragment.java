/*
 * Shows a forum thread: the first post fills the header views and the remaining posts go into a
 * list. onCreateView enables the up arrow, reads the user id and finds the views. When arguments
 * are present it stores the thread id in YouGoTourApplication.currentThreadId and, if the network
 * is available, starts LoadThreadDetailsTask. That task fetches the posts in the background, then
 * on the main thread fills the header, starts ImageLoadTask for the author picture and passes the
 * rest of the posts to ForumAdapter. The stored currentThreadId is what AnswerForumFragment
 * replies to and returns to.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alvedex.it.yougotour.adapter.ForumAdapter;
import alvedex.it.yougotour.model.ForumPost;
import alvedex.it.yougotour.util.ApiClient;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ForumDetailFragment extends BaseNavigationFragment {

    TextView titleView;
    TextView dateView;
    TextView contentView;
    TextView contentArgView;
    TextView reviewCountView;
    TextView subscribedView;
    CircleImageView profileImage;
    ListView reviewList;
    String threadId;
    String userId;
    boolean initialized = false;
    LinearLayout bottomLayout;
    View separator;
    /**
     * After a load, the first post is removed once it has filled the header, so when replies exist
     * this list holds only them.
     */
    ArrayList<ForumPost> posts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentDetailForum = inflater.inflate(R.layout.fragment_detail_forum, container, false);

        enableHomeButton();

        YouGoTourApplication.inForumThread = true;
        setHasOptionsMenu(true);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.YGTCommunity));

        SharedPreferences preferences = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        userId = preferences.getString("idUtente", "");

        reviewList = (ListView) fragmentDetailForum.findViewById(R.id.listDetailForum);
        titleView = (TextView) fragmentDetailForum.findViewById(R.id.title);
        dateView = (TextView) fragmentDetailForum.findViewById(R.id.txtDate);
        contentView = (TextView) fragmentDetailForum.findViewById(R.id.txtContent);
        contentArgView = (TextView) fragmentDetailForum.findViewById(R.id.txtContentArg);
        reviewCountView = (TextView) fragmentDetailForum.findViewById(R.id.txtTotRecensioni);
        subscribedView = (TextView) fragmentDetailForum.findViewById(R.id.txtIscritto);
        profileImage = (CircleImageView) fragmentDetailForum.findViewById(R.id.imgProfile);
        separator = fragmentDetailForum.findViewById(R.id.SeparatorSearch);
        bottomLayout = (LinearLayout) fragmentDetailForum.findViewById(R.id.rl3);

        Bundle arguments = getArguments();
        if (arguments != null) {
            threadId = arguments.getString("ID_THREAD");
            // The id is stored before the network check, so the reply screen has the right thread
            // even when nothing could be loaded.
            YouGoTourApplication.currentThreadId = threadId;

            // Without a network nothing is fetched, and the views keep their layout defaults.
            if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                LoadThreadDetailsTask loadDetails = new LoadThreadDetailsTask(getActivity(), getActivity().getApplicationContext());
                loadDetails.execute("");
            }

        }

        return fragmentDetailForum;

    }

    public void enableHomeButton() {
        // The home button and showBackArrow are only changed when getActivity() is an AppCompatActivity.
        if (getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            YouGoTourApplication.showBackArrow = true;
        }
    }


    /**
     * Downloads one picture by URL in the background and sets it on the given view. On any failure
     * the bitmap stays null, and setImageBitmap receives null.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        CircleImageView imageView;

        public ImageLoadTask(CircleImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap decodeImage(String... urls) {

            // Only the first URL passed to execute is used.
            String urlImg = urls[0];
            Bitmap bitmap = null;

            try {
                InputStream in = new URL(urlImg).openStream();
                bitmap=BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void showImage(Bitmap result) {
            imageView.setImageBitmap(result);

        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return decodeImage(urls);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showImage(result);

        }

    }

    /**
     * Fetches the thread's posts behind a progress dialog and lays them out once the fetch ends.
     */
    private class LoadThreadDetailsTask extends AsyncTask<String, // Param type
            Void, // Progress type
            String // Result type
            > {

        private Activity activity;
        /**
         * Built when the task is created, so the task can only be created while getActivity()
         * returns an activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        public LoadThreadDetailsTask(Activity a, Context context) {
            activity = a;
        }

        protected String loadDetails(String... args) {

            try {

                //Call the web service
                ApiClient apiClient = new ApiClient();
                // An exception is only printed, and posts keeps its previous value. On a first
                // load that leaves it null, so showDetails then only dismisses the dialog.
                posts = apiClient.getForumMessages(userId, threadId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showDetails(String result) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            if (posts != null) {
                if (posts.size() > 0) {

                    // The first post is the opening message, so its fields fill the header.
                    titleView.setText(posts.get(0).getTitle());
                    dateView.setText(posts.get(0).getDate());
                    contentView.setText(posts.get(0).getContent());

                    // The HTML is set twice. makeLinksClickable runs second, so its result is what
                    // remains on the view.
                    contentArgView.setText(Html.fromHtml(AppUtils.formatString(posts.get(0).getTopicContent())));
                    AppUtils.makeLinksClickable(contentArgView, AppUtils.formatString(posts.get(0).getTopicContent()),activity.getApplicationContext());

                    // Example: a review count of 12 gives "12 Recensioni totali fatte".
                    String reviewsCount = posts.get(0).getReviewCount() + " " + "Recensioni totali fatte";
                    reviewCountView.setText(reviewsCount);
                    subscribedView.setText(posts.get(0).getRegisteredText());

                    //Profile picture
                    ImageLoadTask imageTask = new ImageLoadTask(profileImage);
                    // The picture is loaded by a separate task, so the header text can appear
                    // before the image.
                    imageTask.execute(posts.get(0).getImageUrl());

                    // Example: 4 posts fill the header from the first and list the other 3.
                    if (posts.size() > 1) {

                        // Removing the header post changes the shared list, so the adapter gets
                        // only the replies.
                        posts.remove(0);

                        ForumAdapter adapter = new ForumAdapter(activity, posts);

                        reviewList.setVerticalScrollBarEnabled(true);
                        reviewList.setAdapter(adapter);

                    }

                    // This is checked after the removal. One post leaves the list unset at size 1;
                    // two posts become one listed reply. Either way the bottom layout is set to
                    // 200 px. With three or more posts the height stays as laid out.
                    if (posts.size() <= 1) {

                        // The cast requires bottomLayout's parent to be a RelativeLayout.
                        RelativeLayout.LayoutParams rLparams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                        rLparams.height = 200;
                        bottomLayout.setLayoutParams(rLparams);

                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... args) {
            return loadDetails(args);
        }

        @Override
        protected void onPostExecute(String result) {
            showDetails(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

    }


}
