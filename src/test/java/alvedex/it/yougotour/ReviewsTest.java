/*
 * Checks the review flows under Robolectric against the local ReplacementServer. It covers a
 * place's review list, the user's own reviews, writing a review and publishing it through the
 * preview screen, adding a camera shot to a draft, and the rating-and-upload wizard. Before each
 * test the setup resets the server, stores a logged-in session for user 1 and clears the draft
 * kept in static fields of YouGoTourApplication. Network work runs off the main thread, so tests
 * poll with await, which idles the main looper until the expected view or adapter appears. Tests
 * that need time to pass advance the looper clock with idleMainLooper instead. picked makes
 * content URIs that all serve the PNG bytes read during setup.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.MainScreenTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import alvedex.it.yougotour.model.Comment;
import alvedex.it.yougotour.util.ApiClient;
import alvedex.stub.server.ReplacementServer;

/** A place's reviews, my reviews, writing a review with photos, the camera, the review wizard. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    /**
     * Bytes of one PNG, read again before each test; every picked URI serves them, and the camera
     * test passes them to onPictureTaken as the shot.
     */
    private static byte[] photo;

    @Before
    public void loggedInAsMario() throws Exception {
        // The reset runs before each test because tests publish reviews and upload images, and
        // rows left by an earlier test would change the counts asserted here.
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
        // This is the preference file and these are the keys the app reads for its session; commit
        // writes synchronously, so the activity built next already sees a logged-in user 1 of
        // group 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE).edit()
                .putString("idUtente", "1").putBoolean("isLogged", true).putString("userGroup", "1").commit();
        // The review draft lives in static fields that outlive a single test in the same JVM, so
        // an earlier test's text, rating or images would otherwise show up in the draft
        // assertions.
        YouGoTourApplication.reviewComment = "";
        YouGoTourApplication.reviewRating = "";
        YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();
        // The path is relative to the working directory, so the tests must run from the directory
        // that holds stubs/server.
        photo = Files.readAllBytes(Paths.get("stubs/server/img/g1a.png"));
    }

    @Test
    public void placeReviewsShowRowsAndOpenTheirPhotos() throws Exception {
        // openPlace returns only once the place screen's write tile exists, so the reviews tile
        // clicked next is already laid out.
        MainActivity main = openPlace("1");
        // The review list is filled from a background call, so the ListView may exist before its
        // adapter does; the poll waits for both.
        main.findViewById(R.id.frmContentBottom).performClick();
        ListView list = await(() -> {
            ListView l = (ListView) main.findViewById(R.id.listResult);
            return l != null && l.getAdapter() != null ? l : null;
        });
        assertEquals("Trattoria da Luca", main.getSupportActionBar().getTitle().toString());
        // Place 1 has three reviews on the server; rowOf finds a row by comment id, so these
        // checks do not depend on the order the server returns.
        assertEquals(3, list.getAdapter().getCount());
        View row = rowOf(list, "1");
        assertEquals("Mario Rossi", text(row, R.id.txtUserName));
        assertEquals("Risotto perfetto e servizio gentile.", text(row, R.id.txtComments));
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("Grazie Mario, a presto!", text(row, R.id.txtComments1));

        // Robolectric only records started activities, so the gallery intent is taken from the
        // application's queue and used to build GalleryActivity by hand.
        row.findViewById(R.id.tbl).performClick();
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("1", gallery.getStringExtra("idCommento"));
        Activity shown = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        ViewPager pager = await(() -> {
            ViewPager p = (ViewPager) shown.findViewById(R.id.view_pager);
            return p.getAdapter() != null ? p : null;
        });
        // Comment 1 has a single photo on the server, so the pager shows one page.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void profileReviewsListOnlyTheUsersOwn() throws Exception {
        MainActivity main = startMain(new Intent());
        // Home loads its data in the background; swapping in ProfileFragment before txtBenvenuto
        // is filled could let that load act on a screen already replaced.
        await(() -> text(main.getWindow().getDecorView(), R.id.txtBenvenuto).isEmpty() ? null : "home loaded");
        // commitNow runs the transaction synchronously, so the profile tiles can be looked up on
        // the next lines.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ProfileFragment()).commitNow();
        ListView list = await(() -> {
            // The click is retried inside the poll because the reviews tile may not exist on the
            // first passes; idle then runs the click's fragment transaction before the list is
            // looked up.
            View reviewsTile = main.findViewById(R.id.frmContentBottom2);
            if (reviewsTile != null)
                reviewsTile.performClick();
            idle();
            ListView l = (ListView) main.findViewById(R.id.listResult);
            return l != null && l.getAdapter() != null ? l : null;
        });
        assertEquals("Le mie recensioni", main.getSupportActionBar().getTitle().toString());
        // Of all reviews on the server, only comments 1 and 3 belong to user 1.
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(rowOf(list, "1"));
        assertNotNull(rowOf(list, "3"));
    }

    @Test
    public void writtenReviewIsPreviewedPublishedAndListedWithItsPhoto() throws Exception {
        MainActivity main = openPlace("2");
        main.findViewById(R.id.frmContentBottom4).performClick();
        idle();
        // The write screen's title is built from the place name of the place it was opened from.
        assertEquals("Nuova recensione Pizzeria Vesuvio", main.getSupportActionBar().getTitle().toString());
        // Cancelling must bring back the place screen with the same IDESERCENTE argument; the
        // write tile is then awaited again because that screen reloads.
        main.findViewById(R.id.btnAnnulla).performClick();
        idle();
        assertEquals("2", shown(main).getArguments().getString("IDESERCENTE"));

        View writeTile = await(() -> main.findViewById(R.id.frmContentBottom4));
        writeTile.performClick();
        idle();
        // Confirming an empty draft does not reach the preview; it shows an alert with
        // attenzioneReview, which is dismissed so the next dialog check cannot read this one.
        main.findViewById(R.id.btnConferma).performClick();
        idle();
        assertEquals(main.getString(R.string.attenzioneReview),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((RatingBar) main.findViewById(R.id.foodRatingBarSmall)).setRating(4f);
        ((EditText) main.findViewById(R.id.editTextComment)).setText("Margherita come a Napoli.");
        // A gallery pick is delivered straight to the fragment's onActivityResult with request
        // code 1; one image makes txtImgUpload read "1 " followed by the imgUpload string.
        shown(main).onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked(1)));
        assertEquals("1 " + main.getString(R.string.imgUpload), text(main.getWindow().getDecorView(), R.id.txtImgUpload));

        // With a rating and text the second confirm opens the preview, which repeats the text in
        // txtContentTesto and the 4-star rating in ratingBarLocale.
        main.findViewById(R.id.btnConferma).performClick();
        idle();
        assertEquals("Margherita come a Napoli.", text(main.getWindow().getDecorView(), R.id.txtContentTesto));
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.ratingBarLocale)).getRating(), 0f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl1).getVisibility());
        main.findViewById(R.id.btnPubblica).performClick();
        // Publishing continues through delayed steps; advancing the clock 8 s lets them run, so
        // the published screen is shown by the next assertion.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(shown(main) instanceof RemarkPublishedFragment);

        // The result is read back from the server through ApiClient; the new comment is found by
        // its text because its id is assigned by the server.
        Comment published = null;
        for (Comment c : new ApiClient().getLocaleComments("2"))
            if ("Margherita come a Napoli.".equals(c.getText()))
                published = c;
        assertEquals(4f, published.getRating(), 0f);
        // The one picked image must have reached the server as the comment's only gallery entry.
        assertEquals(1, published.getGallery().size());
    }

    @Test
    public void cameraShotIsCountedInTheDraft() throws Exception {
        MainActivity main = openPlace("2");
        main.findViewById(R.id.frmContentBottom4).performClick();
        idle();
        ((EditText) main.findViewById(R.id.editTextComment)).setText("Forno a legna.");
        main.findViewById(R.id.imgCamera).performClick();
        // The camera is opened with an explicit intent to CameraActivity, recorded on the
        // activity's shadow rather than launched.
        Intent toCamera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());

        // CAMERA is granted before CameraActivity is built, so setup goes straight to the preview,
        // which must sit two levels below the content view.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof CameraPreview);
        // The shot is delivered by calling onPictureTaken directly with the PNG bytes and no
        // camera; it adds one bitmap to the static draft, starts MainActivity with ISCAMERA and
        // finishes.
        camera.onPictureTaken(photo, null);
        assertEquals(1, YouGoTourApplication.reviewImages.size());
        Intent back = shadowOf(camera).getNextStartedActivity();
        assertTrue(back.hasExtra("ISCAMERA"));
        assertTrue(camera.isFinishing());

        // The intent the camera started is reused to build a new MainActivity; with ISCAMERA it
        // reopens ReviewFragment and fills it from the static draft, so the text and the one-image
        // count come back.
        MainActivity again = startMain(back);
        assertTrue(shown(again) instanceof ReviewFragment);
        assertEquals("Forno a legna.", text(again.getWindow().getDecorView(), R.id.editTextComment));
        assertEquals("1 " + main.getString(R.string.imgUpload), text(again.getWindow().getDecorView(), R.id.txtImgUpload));
    }

    @Test
    public void wizardRatesUploadsPhotosAndReturnsToThePlace() throws Exception {
        // commentId starts from a known value; after the rating step it is read back to open the
        // gallery of the uploaded photos.
        YouGoTourApplication.commentId = "99";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)
                .putExtra("IDESERCENTE", "3").putExtra("IDUTENTE", "1").putExtra("NAME", "Caffè Centrale");
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, start).setup().get();
        Button next = (Button) wizard.findViewById(R.id.wizard_next_button);
        // Pressing next before rating is refused with the stepUnoMsg toast, and the wizard stays
        // on step one.
        next.performClick();
        assertEquals(wizard.getString(R.string.stepUnoMsg), ShadowToast.getTextOfLatestToast());

        ((RatingBar) wizard.findViewById(R.id.ratingBarLocale)).setRating(5f);
        ((EditText) wizard.findViewById(R.id.editTextComment)).setText("Il miglior cappuccino.");
        // buttonVoto sends the rating and comment; the rate toast confirms it, and only then does
        // next move to the photo step.
        wizard.findViewById(R.id.buttonVoto).performClick();
        assertEquals(wizard.getString(R.string.rate), ShadowToast.getTextOfLatestToast());
        next.performClick();
        idle();

        // Four picks arrive as ClipData, the multiple-selection form: the first URI makes the clip
        // and images 2 to 4 are added as items.
        ClipData four = ClipData.newRawUri("", picked(1));
        for (int i = 2; i <= 4; i++)
            four.addItem(new ClipData.Item(picked(i)));
        Intent pick = new Intent();
        pick.setClipData(four);
        Fragment step2 = null;
        // The wizard's steps are child fragments of wizard_comments, so the photo step is found by
        // type, not by position.
        for (Fragment f : wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_comments).getChildFragmentManager().getFragments())
            if (f instanceof PhotoUploadFragment)
                step2 = f;
        step2.onActivityResult(1, Activity.RESULT_OK, pick);
        step2.getView().findViewById(R.id.buttonUpload).performClick();
        // The upload waits on delayed posts; advancing 8 s lets it finish and show the msgUploadOk
        // toast.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(wizard.getString(R.string.msgUploadOk), ShadowToast.getTextOfLatestToast());

        Intent gallery = new Intent().putExtra("idCommento", YouGoTourApplication.commentId);
        Activity photos = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        ViewPager pager = await(() -> {
            ViewPager p = (ViewPager) photos.findViewById(R.id.view_pager);
            return p.getAdapter() != null ? p : null;
        });
        // Each of the four picked URIs became a page. ViewPager keeps only the current page and
        // one neighbour each side as children, so on the last page, index 3, it holds pages 2 and
        // 3, hence 2 children.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page, false);
            idle();
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals(2, pager.getChildCount());

        // Next on the last step shows msgThanks; after the 2 s delay the wizard starts
        // MainActivity on the place with IDESERCENTE 3.
        next.performClick();
        assertEquals(wizard.getString(R.string.msgThanks), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MainActivity main = startMain(shadowOf(wizard).getNextStartedActivity());
        assertEquals("3", shown(main).getArguments().getString("IDESERCENTE"));
    }

    @Test
    public void photoUploadToAFailingServiceIsNotReportedAsDone() {
        ArrayList<Bitmap> one = new ArrayList<Bitmap>();
        // A 4 by 4 bitmap is enough to make a non-empty upload; with the server down the call must
        // return false rather than report success.
        one.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ReplacementServer.down(true);
        assertFalse(new ApiClient().uploadCommentImages("1", "1", one));
    }

    /**
     * Starts MainActivity on a place and waits for the write tile, which appears once the place
     * screen has loaded.
     */
    private static MainActivity openPlace(String placeId) throws Exception {
        MainActivity main = startMain(new Intent().putExtra("IDESERCENTE", placeId));
        await(() -> main.findViewById(R.id.frmContentBottom4));
        return main;
    }

    private static MainActivity startMain(Intent intent) {
        // setClass sets the target to MainActivity, so intents coming back from other activities,
        // such as the camera's or the wizard's, can be reused as they are.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advancing 3 s runs startup work posted with a delay, which a plain idle would leave
        // waiting.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return main;
    }

    /**
     * Returns whichever fragment now fills fragment_container; callers check its type or read its
     * arguments.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A picked gallery image, readable as often as the screen opens it. */
    private static Uri picked(int n) {
        // n only keeps the URIs distinct; all of them serve the same photo bytes, so four picks
        // give four images with equal content.
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        return uri;
    }

    /**
     * Each row is built detached from the adapter with no recycled view, so any position can be
     * checked without scrolling; null means no comment has that id.
     */
    private static View rowOf(ListView list, String commentId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (commentId.equals(((Comment) list.getAdapter().getItem(i)).getCommentId()))
                return list.getAdapter().getView(i, null, list);
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs only the main-looper tasks that are due now; it does not advance the clock, so delayed
     * posts need idleMainLooper with a duration.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker threads' result shows, for up to 10 s. */
    private static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            T value = result.call();
            if (value != null)
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("no result after 10 s");
    }

    @Test
    public void reviewTheServerDoesNotTakeKeepsItsDraft() throws Exception {
        // The draft is built and confirmed while the server is up; it goes down only before
        // publishing, so only the publish call fails.
        MainActivity main = openPlace("2");
        main.findViewById(R.id.frmContentBottom4).performClick();
        idle();
        ((RatingBar) main.findViewById(R.id.foodRatingBarSmall)).setRating(3f);
        ((EditText) main.findViewById(R.id.editTextComment)).setText("Forno spento.");
        main.findViewById(R.id.btnConferma).performClick();
        idle();
        ReplacementServer.down(true);
        main.findViewById(R.id.btnPubblica).performClick();
        idle();
        // A failed publish shows msgUploadKo, stays on the preview and leaves the draft in
        // YouGoTourApplication so it can be sent again.
        assertEquals(main.getString(R.string.msgUploadKo), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof PreviewReviewFragment);
        assertEquals("Forno spento.", YouGoTourApplication.reviewComment);
    }

    @Test
    public void screensLeftWhileTheirPhotoWaitsToUploadStillUploadIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("IDESERCENTE", "2")).setup();
        // The controller is kept so the activity can be paused, stopped and destroyed while the
        // upload is still waiting.
        await(() -> main.get().<View>findViewById(R.id.frmContentBottom4)).performClick();
        idle();
        ((RatingBar) main.get().findViewById(R.id.foodRatingBarSmall)).setRating(5f);
        ((EditText) main.get().findViewById(R.id.editTextComment)).setText("Da tornarci.");
        // The photo is picked before confirming, so the publish that follows has an image waiting
        // to upload.
        shown(main.get()).onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked(1)));
        main.get().findViewById(R.id.btnConferma).performClick();
        idle();
        main.get().findViewById(R.id.btnPubblica).performClick();
        main.pause().stop().destroy();   // e.g. turned before the 7 s pass
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // Once the delayed steps have run, the draft is cleared and the last comment_images row on
        // the server belongs to the comment just published, even though its screen is gone.
        assertEquals("", YouGoTourApplication.reviewComment);
        assertEquals(YouGoTourApplication.commentId, table("comment_images").get(table("comment_images").size() - 1).get("comment"));

        // The same check for the wizard: the photo step uploads and its activity is destroyed
        // before the delayed upload runs.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)
                .putExtra("IDESERCENTE", "3").putExtra("IDUTENTE", "1");
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class, start).setup();
        ((RatingBar) wizard.get().findViewById(R.id.ratingBarLocale)).setRating(4f);
        ((EditText) wizard.get().findViewById(R.id.editTextComment)).setText("Buono.");
        wizard.get().findViewById(R.id.buttonVoto).performClick();
        wizard.get().findViewById(R.id.wizard_next_button).performClick();
        idle();
        for (Fragment f : wizard.get().getSupportFragmentManager().findFragmentById(R.id.wizard_comments).getChildFragmentManager().getFragments())
            if (f instanceof PhotoUploadFragment) {
                // A single pick arrives through setData, the one-image form, and upload is pressed
                // at once.
                f.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked(1)));
                f.getView().findViewById(R.id.buttonUpload).performClick();
            }
        wizard.pause().stop().destroy();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(YouGoTourApplication.commentId, table("comment_images").get(table("comment_images").size() - 1).get("comment"));
    }
}
