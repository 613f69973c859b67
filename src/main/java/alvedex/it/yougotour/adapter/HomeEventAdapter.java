/*
 * Binds Event objects to home-page rows inflated from cell_eventi_homepage, showing name,
 * description, address, distance, type, start date, rating, a favourite icon and a profile picture
 * downloaded in the background. It reads one shared items list through getEvent, and each row's
 * tap handlers look the Event up again by their stored position. The row opens MainActivity with
 * the event and venue ids, the share button sends a URL from ApiClient.shareEvent, and the payment
 * button opens WebViewActivity. The favourite icon calls ApiClient.toggleFavorite and updates its
 * own image. ImageLoadTask fetches each profile image URL off the UI thread.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import alvedex.it.yougotour.MainActivity;
import alvedex.it.yougotour.R;
import alvedex.it.yougotour.WebViewActivity;
import alvedex.it.yougotour.YouGoTourApplication;
import alvedex.it.yougotour.model.Event;
import alvedex.it.yougotour.util.ApiClient;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class HomeEventAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Event> items;
	Integer defaultIndex = -1;
	
	public HomeEventAdapter(Context context, ArrayList<Event> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public Event getEvent(int position) {
		return (Event) this.getItem(position);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.cell_eventi_homepage, parent, false);
		}
		
		// Final so the anonymous listeners below can copy it into their own position field.
		final int index = position; 
		
		Event i = this.getEvent(position);

		
		TableLayout tbl = (TableLayout) convertView.findViewById(R.id.tbl);
		
		if(i.getLocalId() != null) {
			TextView txtIDLocale = (TextView) convertView.findViewById(R.id.idLocale);
			txtIDLocale.setText(i.getLocalId());
			
			txtIDLocale.setVisibility(View.INVISIBLE);
			txtIDLocale.setAlpha(0);
		}
		
		if(i.getEventId() != null) {
			TextView txtIDevento = (TextView) convertView.findViewById(R.id.idEvento);
			txtIDevento.setText(i.getEventId());
			
			txtIDevento.setVisibility(View.INVISIBLE);
			txtIDevento.setAlpha(0);
		}
		
		RelativeLayout rl1 = (RelativeLayout) convertView.findViewById(R.id.rl1);
		// Row taps send idEvento, idLocale and the marker EventoHome, a different set of extras
		// from the IDESERCENTE key that event list rows use.
		rl1.setOnClickListener(new View.OnClickListener() {
			int position = index;
			
			@Override
			public void onClick(View v) {
				Event event = getEvent(position);
			
				Intent intent;
                intent = new Intent(v.getContext().getApplicationContext(), MainActivity.class);
                Bundle b = new Bundle();
                b.putString("idEvento", event.getEventId());
                b.putString("idLocale", event.getLocalId());
                b.putString("EventoHome", "EventoHome");
                
                intent.putExtras(b); //Put your id to your next Intent
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            					
	           v.getContext().getApplicationContext().startActivity(intent);
			}
		});

		RelativeLayout rlCondividi = (RelativeLayout)convertView.findViewById(R.id.rlConsiglia);
		rlCondividi.setOnClickListener(new View.OnClickListener() {
			int position = index;
			
			@Override
			public void onClick(View v) {
				Event event = getEvent(position);
				ApiClient client = new ApiClient();


				/*webservice*/
				String idEvent = event.getEventId();

				String urlEvent = client.shareEvent(YouGoTourApplication.userId, idEvent);

				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_TEXT, urlEvent);
				share.setType("text/plain");
				// The share intent is started from the application context, which requires
				// NEW_TASK; combined with CLEAR_TASK, it also clears the task the intent lands in.
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

				share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().getApplicationContext().startActivity(share);
			}
		});

		RelativeLayout rlPayment = (RelativeLayout)convertView.findViewById(R.id.rlPayment);
		// This listener uses no event data, so every row opens the same checkout address in
		// WebViewActivity.
		rlPayment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//apro il giro pagamenti
				Intent intent = new Intent(v.getContext(), WebViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

				intent.setData(Uri.parse("http://www.checkout.example"));
				v.getContext().getApplicationContext().startActivity(intent);
			}
		});

		String title = "";

		if (i.getImage() != null) {
			i.getImage();
		}
		
		if (i.getTitle() != null) {
			title = i.getTitle();
			
			((TextView) convertView.findViewById(R.id.txtEventName)).setText(title);
		}
		
		if (i.getDescription() != null) {
			((TextView) convertView.findViewById(R.id.txtTesto)).setText(Html.fromHtml(i.getDescription()));
		}

        final ImageView iconPreferiti = (ImageView) convertView.findViewById(R.id.iconPref);
        // Any value other than null or the exact string 'N' counts as a favourite; for example 'S'
        // shows the filled icon. Visibility is set only in the favourite branch.
        if (i.getFavourite() != null && !i.getFavourite().equals("N")) {
            iconPreferiti.setVisibility(View.VISIBLE);
            iconPreferiti.setImageResource(R.mipmap.newfvourites);
        } else{
            iconPreferiti.setImageResource(R.mipmap.newaddfavourites);
        }

        iconPreferiti.setOnClickListener(new View.OnClickListener() {
            int position = index;
			// The listener keeps the icon so a tap changes that exact view. toggleFavorite's
			// boolean return decides the new look: true shows the filled icon and msgOkPref, false
			// shows the add icon and msgRemovePref.
			ImageView favIcon = iconPreferiti;

            @Override
            public void onClick(View v) {
                Event event = getEvent(position);
                ApiClient client = new ApiClient();
                String idLocale = event.getLocalId();
                // When no "idUtente" has been saved, an empty string is
                // sent. This is a different source from the YouGoTourApplication.userId used for
                // sharing.
                SharedPreferences pref = v.getContext().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
                String idUtente = pref.getString("idUtente", "");
                boolean setFavourite = client.toggleFavorite(idLocale, idUtente);
                if (setFavourite) {
                    favIcon.setImageResource(R.mipmap.newfvourites);
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.msgOkPref), Toast.LENGTH_SHORT).show();
                } else {
                    favIcon.setImageResource(R.mipmap.newaddfavourites);
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.msgRemovePref), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set on every bind, 0 too, so a recycled row does not keep the previous event's rating.
		RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.ratingBar);
		ratingBar.setRating(i.getRating());

		//Indirizzo
		if (i.getAddress() != null) {
			// An address longer than 38 characters is broken at character 38 without regard to
			// word boundaries; for example, a 50-character address shows 38 characters, a newline,
			// then the last 12.
			if (i.getAddress().length() > 38) {
				String firstLine = i.getAddress().substring(0, 38);
				String secondLine = i.getAddress().substring(38, i.getAddress().length());
				((TextView) convertView.findViewById(R.id.txtIndirizzo)).setText(firstLine + "\n" + secondLine);
			} else {
				((TextView) convertView.findViewById(R.id.txtIndirizzo)).setText(i.getAddress());
			}
		}

		if (i.getDistance() != null) {
			((TextView) convertView.findViewById(R.id.txtDistanza)).setText(i.getDistance());
		}

		if (i.getEventType() != null) {
			((TextView) convertView.findViewById(R.id.txtTypeEvent)).setText(i.getEventType());
		}

		if (i.getStartDate() != null) {
			((TextView) convertView.findViewById(R.id.txtDate)).setText(i.getStartDate());
		}

		ImageView imgViewPro = (ImageView) convertView.findViewById(R.id.imgProfile);

		// A download starts on every bind that has a non-null URL. Without a URL the view is
		// hidden with INVISIBLE rather than GONE, so it keeps its space.
		if (i.getProfileImageUrl() != null) {
			imgViewPro.setVisibility(View.VISIBLE);
			new ImageLoadTask(imgViewPro).execute(i.getProfileImageUrl());
		} else {
			imgViewPro.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * A non-static inner class, so each task also holds a reference to the adapter. Unlike the
	 * gallery loader, it logs a failure without printing the stack trace.
	 */
	class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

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
	            // Any exception leaves bm null, and setImageBitmap(null) then clears the image.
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
	    	imageView.setImageBitmap(bm);
	    }
	}
}
