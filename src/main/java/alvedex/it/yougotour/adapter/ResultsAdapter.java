/*
 * Binds Merchant places to cell_locale rows: a hidden id, name, address, distance, star rating,
 * review count and logo. Each logo is loaded by a static LogoLoader, which holds only the view and
 * the URL it was started with. It draws the bitmap only when the view's tag still equals that URL.
 * Row ids are place ids, not positions.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import alvedex.it.yougotour.R;
import alvedex.it.yougotour.model.Merchant;

/**
 * Adapter for place rows (search results, most voted, favourites). Each row keeps the place id in
 * the hidden txtidLocale and the name in txtName, which the list screens read back on a tap.
 */
public class ResultsAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<Merchant> items;

	public ResultsAdapter(Context context, ArrayList<Merchant> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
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
		// Returns the place id, so an item click listener receives the place id as its id
		// argument.
		return this.items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.cell_locale, parent, false);
		}
		// A null rating shows empty text; otherwise a star and a space come first, e.g. "★ 4.5".
		// The review count follows the review string in brackets, e.g. " (12)".
		Merchant place = this.items.get(position);

		((TextView) convertView.findViewById(R.id.txtidLocale)).setText(String.valueOf(place.getId()));
		((TextView) convertView.findViewById(R.id.txtName)).setText(place.getName());
		((TextView) convertView.findViewById(R.id.txtIndirizzo)).setText(place.getAddress());
		((TextView) convertView.findViewById(R.id.txtDistanza)).setText(place.getDistance());
		((TextView) convertView.findViewById(R.id.txtPunteggio)).setText(
				place.getRating() != null ? "\u2605 " + place.getRating() : "");
		((TextView) convertView.findViewById(R.id.txtRecensioni)).setText(
				convertView.getContext().getString(R.string.review) + " (" + place.getReviewCount() + ")");

		ImageView logo = (ImageView) convertView.findViewById(R.id.imgLogo);
		// The tag names the logo this row waits for, so a recycled row ignores an older download.
		logo.setTag(place.getLogoUrl());
		logo.setImageBitmap(null);
		// Null and empty logo URLs both skip the download and leave the image cleared.
		if (place.getLogoUrl() != null && !place.getLogoUrl().equals("")) {
			new LogoLoader(logo, place.getLogoUrl()).execute();
		}
		return convertView;
	}

	/**
	 * Downloads one logo off the UI thread; on failure the row keeps no image.
	 */
	private static class LogoLoader extends AsyncTask<Void, Void, Bitmap> {

		ImageView imageView;
		String url;

		LogoLoader(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			try {
				// Any failure, from the network or a malformed URL, returns null, and
				// onPostExecute then clears the image if the row still waits for this URL.
				return BitmapFactory.decodeStream(new URL(url).openStream());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// equals is called on the URL, which is never null here, so a null tag just fails the
			// test.
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(result);
			}
		}
	}
}
