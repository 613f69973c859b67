/*
 * Binds forum sections to cell_forum rows: a title coloured by highlight, a date, the author's
 * picture and HTML content with tappable links. Two areas of each row, rl1 and rlConsiglia, open
 * MainActivity in a new task that replaces the current one, passing the section's thread id as
 * ID_THREAD. Author pictures come from ImageLoadTask. It records the row's tag when it starts and
 * draws only if the row still waits for that same URL.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alvedex.it.yougotour.AppUtils;
import alvedex.it.yougotour.MainActivity;
import alvedex.it.yougotour.R;
import alvedex.it.yougotour.model.ForumPost;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/*
 * Forum Adapter (i.e sezioni del forum)
 */
public class ForumListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Forum sections. Both the row tap and the share button open MainActivity with the thread id.
	 */
	ArrayList<ForumPost> items;
	Integer defaultIndex = -1;

	public ForumListAdapter(Context context, ArrayList<ForumPost> items){
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ForumPost getPost(int position){
		// Casts the same object getItem returns.
		return  (ForumPost) this.getItem(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = this.inflater.inflate(R.layout.cell_forum, parent, false);
		}

		// Each listener keeps the position it was bound with and looks the post up again at tap
		// time. Listeners are set on every bind, so a recycled row never keeps an old row's
		// listener.
		final int index = position;


		ForumPost post = this.getPost(position);

		RelativeLayout rl1 = (RelativeLayout)convertView.findViewById(R.id.rl1);
		// The tap area is optional in the layout; without it, only rlConsiglia opens the thread.
		if (rl1!=null) {
			rl1.setOnClickListener(new View.OnClickListener() {

				int position = index;

				@Override
				public void onClick(View v) {
					ForumPost post = (ForumPost) ForumListAdapter.this.getItem(position);

					Intent intent = new Intent(v.getContext().getApplicationContext(), MainActivity.class);
					Bundle b = new Bundle();
					// The thread id is passed as a String extra under "ID_THREAD", built with
					// String.valueOf.
					b.putString("ID_THREAD", String.valueOf(post.getThreadId()));
					intent.putExtras(b); //Put your id to your next Intent
					// Starting an activity from the application context requires
					// FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK then clears the existing task, so
					// MainActivity becomes its only activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					v.getContext().getApplicationContext().startActivity(intent);

				}
			});
		}

		// Despite its name, this opens the same thread view as the row tap and shares nothing.
		RelativeLayout rlCondividi = (RelativeLayout)convertView.findViewById(R.id.rlConsiglia);
		rlCondividi.setOnClickListener(new View.OnClickListener() {
			int position = index;

			@Override
			public void onClick(View v) {
				ForumPost post = (ForumPost) ForumListAdapter.this.getItem(position);

				Intent intent = new Intent(v.getContext().getApplicationContext(), MainActivity.class);
				Bundle b = new Bundle();
				b.putString("ID_THREAD", String.valueOf(post.getThreadId()));
				intent.putExtras(b); //Put your id to your next Intent
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().getApplicationContext().startActivity(intent);
			}
		});

		// A thread id of -1 means there is no id, and the id view is left unchanged.
		if(post.getThreadId()!=-1){
			((TextView) convertView.findViewById(R.id.idForum)).setText(String.valueOf(post.getThreadId()));
		}

		// Title, date, image URL and content are compared against "" directly, so these getters
		// must never return null.
		if(!post.getTitle().equals("")) {
			TextView title = (TextView) convertView.findViewById(R.id.title);

			// The colour is set on every bind, one value for each branch. A recycled row therefore
			// never keeps the previous post's colour.
			if(post.isHighlighted()) {
				title.setTextColor(convertView.getResources().getColor(R.color.green));
			} else {
				title.setTextColor(convertView.getResources().getColor(R.color.loginText));
			}

			title.setText(post.getTitle());
		}

		if (!post.getDate().equals("")) {
			((TextView) convertView.findViewById(R.id.txtDate)).setText(post.getDate());
		}

		// The tag names the image this row waits for, so a recycled row ignores an older download.
		ImageView imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
		imgProfile.setTag(post.getProfileImageUrl());
		// Cleared so the old picture is not shown while the new one loads; an empty URL leaves the
		// picture blank.
		imgProfile.setImageBitmap(null);
		if (!post.getProfileImageUrl().equals("")) {
			new ImageLoadTask(imgProfile).execute(post.getProfileImageUrl());
		}


		// formatString runs twice, once for the displayed HTML and once for makeLinksClickable.
		// LinkMovementMethod makes the link spans respond to taps.
		if (!post.getContent().equals("")) {
			((TextView) convertView.findViewById(R.id.txtContent)).setText(Html.fromHtml(AppUtils.formatString(post.getContent())));
			((TextView) convertView.findViewById(R.id.txtContent)).setMovementMethod(LinkMovementMethod.getInstance());
			AppUtils.makeLinksClickable((TextView) convertView.findViewById(R.id.txtContent), AppUtils.formatString(post.getContent()), convertView.getContext());
		}

		return convertView;
	}

	/**
	 * One-shot image download. A failure logs the error and sets a null bitmap, unless the row
	 * has since been bound to another image.
	 */
	class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView imageView;
		/**
		 * The row's tag when the task was created, which is the URL this row asked for; it is
		 * compared with the current tag when the download ends.
		 */
		private Object tag;

		public ImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
			this.tag = imageView.getTag();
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
				InputStream in = new URL(imageUrl).openStream();
				bm = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
			return bm;
		}

		// Called in main thread
		protected void showBitmap(Bitmap bm) {
			// Example: a row bound to URL A is recycled and bound to B, so when A's download
			// finishes the tag is B and A's bitmap is dropped.
			if (tag.equals(imageView.getTag())) {
				imageView.setImageBitmap(bm);
			}
		}

	}
}
