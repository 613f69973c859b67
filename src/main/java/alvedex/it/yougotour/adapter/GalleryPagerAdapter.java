/*
 * Feeds a ViewPager with one ImageView per gallery image, downloading each bitmap in a background
 * AsyncTask and setting it on the view once it arrives. getCount and instantiateItem both check
 * the first entry's title to choose which of the two list shapes holds the URLs, so they must
 * agree for every page position to map to a valid URL. Pages are removed in destroyItem and
 * matched to their views by identity in isViewFromObject.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import alvedex.it.yougotour.util.StringListBox;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Two data shapes are supported. If the first entry's title is null, its item list holds all the
 * image URLs. Otherwise each entry's title is one image URL. An empty list (no photos, or a failed
 * load) has no pages.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    Context context;
    /**
     * Public, and read on every call, so replacing or changing it affects the next getCount; a
     * PagerAdapter must be told of such changes through notifyDataSetChanged.
     */
    public ArrayList<StringListBox> galleryItems;

    public GalleryPagerAdapter(Context context, ArrayList<StringListBox> galleryItems) {
        this.context = context;
        this.galleryItems = galleryItems;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imgView = new ImageView(this.context);
        ViewPager.MarginLayoutParams layoutParams = new ViewPager.MarginLayoutParams(ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
        imgView.setLayoutParams(layoutParams);
        // CENTER_INSIDE scales a large image down to fit the page but never enlarges a small one.
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        try {
            if (galleryItems.get(0).getTitle()==null){
                // a single entry holds the list of image URLs
                ImageLoadTask imgLoader = new ImageLoadTask(imgView);
                imgLoader.execute(galleryItems.get(0).getItems().get(position));
                // The view is inserted at index 0 of the container. If an exception stops the load
                // or the add, the error is only logged and the view is still returned.
                container.addView(imgView, 0);
            } else {
                // one image URL per entry
                ImageLoadTask imgLoader = new ImageLoadTask(imgView);
                imgLoader.execute(galleryItems.get(position).getTitle());
                container.addView(imgView, 0);
            }
        } catch (Exception e) {
            Log.e("GALLERY", e.getMessage());
        }

        // The returned ImageView is the key object the pager later hands back to destroyItem and
        // isViewFromObject.
        return imgView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public int getCount() {
    	// For example, a first entry with a null title and four URLs in its items gives four
    	// pages, while three entries with titles give three pages.
    	if (this.galleryItems.isEmpty()) {
    		return 0;
    	}
    	if (this.galleryItems.get(0).getTitle() == null) {
            return this.galleryItems.get(0).getItems().size();
    	}
        
    	
        return this.galleryItems.size();
    }
    
    /**
     * One task runs per page: doInBackground downloads on a worker thread, and onPostExecute sets
     * the bitmap on the UI thread, where views may be touched.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(strings);
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        // Called in background thread
        protected Bitmap loadBitmap(String... url) {
            String imageUrl = url[0];
            Bitmap bm = null;
            try {
                // Opens the URL directly and decodes the stream. Any failure, such as a malformed
                // URL or an image that cannot be decoded, leaves bm null, so the view receives a
                // null bitmap and shows nothing.
                InputStream in = new URL(imageUrl).openStream();
                bm = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bm;
        }

        // Called in main thread
        protected void showBitmap(Bitmap bm) {
            imageView.setImageBitmap(bm);
        }
    }
}
