/*
 * Shows a swipeable image gallery in a ViewPager, choosing its source from the launching intent's
 * extras. A non-empty imageEvento shows that single image at once. Otherwise a non-empty
 * idCommento loads comment media, and failing both, the gallery for IDESERCENTE and IDUTENTE is
 * loaded. These loads run in AsyncTasks that replace the images list in the background and attach
 * a GalleryPagerAdapter when done. loadingDialog tracks the progress dialog so onDestroy can
 * dismiss it.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import alvedex.it.yougotour.adapter.GalleryPagerAdapter;
import alvedex.it.yougotour.util.ApiClient;
import alvedex.it.yougotour.util.StringListBox;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {


    private String esercenteId;
    private String userId;
    private Toolbar toolbar;
    /**
     * These default to empty so the checks in onCreate hold when there are no extras. An intent
     * that has extras but lacks a key sets the field to null, which is why onCreate also checks
     * for null.
     */
    private String commentId = "";

    private String imageUrl = "";

    private String title = "";

    /**
     * The background loads replace this list outright. Only the single-image case adds to it.
     */
    public ArrayList<StringListBox> images = new ArrayList<StringListBox>();

    /** The loading task's dialog, dismissed with the activity if the task is still running. */
    private ProgressDialog loadingDialog;


    /**
     * Pops a fragment from the back stack first, and finishes the activity only when the stack is
     * empty.
     */
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridview_gallery);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            esercenteId = extras.getString("IDESERCENTE");
            userId = extras.getString("IDUTENTE");

            commentId = extras.getString("idCommento");

            imageUrl = extras.getString("imageEvento");

            title = extras.getString("setTitolo");

        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(YouGoTourApplication.toolbarTitle);
        getSupportActionBar().setTitle(YouGoTourApplication.toolbarTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Without a network none of the branches runs, so the pager gets no adapter and only the
        // alert is shown.
        if(AppUtils.isNetworkAvailable(getApplicationContext()))
        {

            if (imageUrl != null && !imageUrl.equals("")) {

                toolbar.setTitle(title);
                ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

                StringListBox imageSingle = new StringListBox();
                // The single image URL travels in the title field of a StringListBox, the element
                // type the adapter receives from the API loads too.
                imageSingle.setTitle(imageUrl);

                images.add(imageSingle);

                viewPager.setAdapter(new GalleryPagerAdapter(getApplicationContext(), images));

            } else if (commentId != null && !commentId.equals("")) {

                // The task never reads this String argument; loadImages reads the activity's
                // fields instead.
                new CommentGalleryTask(this, getApplicationContext()).execute(new String[]{""});
            } else {
                new EsercenteGalleryTask(this, getApplicationContext()).execute(new String[]{""});
            }
        } else {
            AppUtils.showAlert(this, getString(R.string.attenzione), getString(R.string.resultSegnalazioneKo));
        }
    }



    @Override
    protected void onDestroy() {
        // Only the dialog of the most recently created task is tracked, because each task
        // constructor overwrites loadingDialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Makes the toolbar's up arrow behave exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the gallery for the esercenteId and userId taken from the extras.
     */
    private class EsercenteGalleryTask extends AsyncTask {

        private Activity activity;
        private ProgressDialog dialog;

        public EsercenteGalleryTask(Activity activity, Context context) {
            this.activity = activity;
            dialog = loadingDialog = new ProgressDialog(GalleryActivity.this);
        }


        /**
         * Runs on the background thread. On an exception, images keeps its previous contents (an
         * empty list at first), so the pager shows that. Always returns null.
         */
        protected String loadImages(String... strings) {
            try {

                ApiClient apiClient = new ApiClient();
                images = apiClient.getGallery(esercenteId, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the load. It ignores result and builds the adapter from
         * the images field.
         */
        protected void showImages(String result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            viewPager.setAdapter(new GalleryPagerAdapter(GalleryActivity.this.getApplicationContext(), images));
        }

        protected Object doInBackground(Object[] urls) {
            return loadImages((String[]) urls);
        }

        protected void onPostExecute(Object result) {
            showImages((String) result);
        }

        /**
         * Shows the dialog on the main thread before doInBackground starts.
         */
        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
        }
    }

    /**
     * Same flow as EsercenteGalleryTask, but loads media for commentId using the static
     * YouGoTourApplication.userId rather than the IDUTENTE extra.
     */
    private class CommentGalleryTask extends AsyncTask {

        private Activity activity;
        private ProgressDialog dialog;

        public CommentGalleryTask(Activity activity, Context context) {
            this.activity = activity;
            dialog = loadingDialog = new ProgressDialog(GalleryActivity.this);
        }


        protected String loadImages(String... strings) {
            try {

                ApiClient apiClient = new ApiClient();
                images = apiClient.getMediaComments(YouGoTourApplication.userId, commentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showImages(String result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            viewPager.setAdapter(new GalleryPagerAdapter(GalleryActivity.this.getApplicationContext(), images));
        }

        protected Object doInBackground(Object[] urls) {
            return loadImages((String[]) urls);
        }

        protected void onPostExecute(Object result) {
            showImages((String) result);
        }

        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
        }
    }
}
