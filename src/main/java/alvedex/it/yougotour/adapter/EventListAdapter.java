/*
 * Binds a list of Event objects to rows inflated from cell_eventi, filling in title, description,
 * distance and dates and wiring the row's tap handlers. getView reads each row's Event through
 * getEvent, which casts the entry from the shared items list; getCount and getItemId read the same
 * list, so the list the caller passes in is the only data source. Each handler keeps the bound
 * position and looks the Event up again when tapped. It then starts MainActivity with the event's
 * local id, sends a share intent with a URL from ApiClient.shareEvent, or starts GalleryActivity
 * with the event's image.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import alvedex.it.yougotour.AppUtils;
import alvedex.it.yougotour.GalleryActivity;
import alvedex.it.yougotour.MainActivity;
import alvedex.it.yougotour.R;
import alvedex.it.yougotour.YouGoTourApplication;
import alvedex.it.yougotour.model.Event;
import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Only the reference is kept, not a copy, and the adapter reads it on every getCount, getItem
	 * and tap, so changes the caller makes appear after the list view refreshes.
	 */
	ArrayList<Event> items;
	Integer defaultIndex = -1;
	
	public EventListAdapter(Context context, ArrayList<Event> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Casts getItem's result; a position outside 0..getCount()-1 throws IndexOutOfBoundsException,
	 * as ArrayList.get does.
	 */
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
		// The row id is simply the position, so an id names the same event only while the list
		// order stays unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is passed in; attachToRoot is false because the list
		// view adds the row itself.
		if(convertView == null){
			convertView = this.inflater.inflate(R.layout.cell_eventi, parent, false);
		}
		final int index = position; 
		
		
		Event i = this.getEvent(position);
		
		RelativeLayout rl1 = (RelativeLayout)convertView.findViewById(R.id.rl1);
		
		RelativeLayout rlChat = (RelativeLayout)convertView.findViewById(R.id.rlChat);
		if (rl1!=null){
            rl1.setOnClickListener(new View.OnClickListener() {

                // Each bind creates a new listener holding its position, and the Event is fetched
                // again at tap time through getEvent rather than captured at bind time.
                int position = index;

                @Override
                public void onClick(View view) {
                    Event event = getEvent(position);

                    Intent intent;
                    intent = new Intent(view.getContext().getApplicationContext(), MainActivity.class);
                    Bundle b = new Bundle();
                    b.putString("IDESERCENTE", event.getLocalId());

                    intent.putExtras(b); //Put your id to your next Intent
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than an Activity, and CLEAR_TASK together with it clears the
                    // existing task before MainActivity starts.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    view.getContext().getApplicationContext().startActivity(intent);

                }
            });
        }

		// The chat button is shown only when hasChat is true; its intent adds the event title and
		// an ISCHAT flag to the local id that the row tap also sends.
		if (i.hasChat()){
			if (rlChat!=null){
                rlChat.setVisibility(View.VISIBLE);
                rlChat.setOnClickListener(new View.OnClickListener() {
                    int position = index;

                    @Override
                    public void onClick(View view) {
                        Event event = getEvent(position);

                        Intent intent;
                        intent = new Intent(view.getContext().getApplicationContext(), MainActivity.class);
                        Bundle b = new Bundle();
                        b.putString("IDESERCENTE", event.getLocalId());
                        b.putString("NAME", event.getTitle());
                        b.putBoolean("ISCHAT", true);

                        intent.putExtras(b); //Put your id to your next Intent
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        view.getContext().getApplicationContext().startActivity(intent);

                    }
                });
            }
		}
		else{rlChat.setVisibility(View.INVISIBLE);}

		RelativeLayout rlCondividi = (RelativeLayout)convertView.findViewById(R.id.rlConsiglia);
		rlCondividi.setOnClickListener(new View.OnClickListener() {
			int position = index;

			@Override
			public void onClick(View view) {
				Event event = getEvent(position);
				ApiClient client = new ApiClient();

				/*webservice*/
				String idEvent =event.getEventId();
				// The share text is whatever URL string ApiClient.shareEvent returns for the
				// current YouGoTourApplication.userId and this event's id.
				String urlEvent = client.shareEvent(YouGoTourApplication.userId, idEvent );

				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_TEXT, urlEvent);
				share.setType("text/plain");
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

				share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().getApplicationContext().startActivity(share);



			}
		});
		// The visit button sends the same IDESERCENTE extra as the row tap, but without
		// FLAG_ACTIVITY_PREVIOUS_IS_TOP.
		RelativeLayout rlVisita = (RelativeLayout)convertView.findViewById(R.id.rlVisitLocal);
		rlVisita.setOnClickListener(new View.OnClickListener() {
			int position = index;

			@Override
			public void onClick(View view) {
				Event event = getEvent(position);

				Intent intent;
				intent = new Intent(view.getContext().getApplicationContext(), MainActivity.class);
				Bundle b = new Bundle();
				b.putString("IDESERCENTE", event.getLocalId());

				intent.putExtras(b); //Put your id to your next Intent
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().getApplicationContext().startActivity(intent);


			}
		});
		
		TableLayout tbl = (TableLayout) convertView.findViewById(R.id.tbl);

		
		if(i.getLocalId() != null) {
			// The id text goes into a view hidden both by INVISIBLE and by alpha 0, so the value
			// is held in the row without being shown.
			TextView txtIDLocale = (TextView) convertView.findViewById(R.id.txtidLoc);
			txtIDLocale.setText(i.getLocalId());
			
			txtIDLocale.setVisibility(View.INVISIBLE);
			txtIDLocale.setAlpha(0);
		}
		
		if(i.getEventId() != null) {
			TextView txtIDevento = (TextView) convertView.findViewById(R.id.txtidEvento);
			txtIDevento.setText(i.getEventId());
			
			txtIDevento.setVisibility(View.INVISIBLE);
			txtIDevento.setAlpha(0);
		}
		
		if (i.getImage() != null) {
			i.getImage();
		}
		
		String title = "";
		
		if (i.getTitle() != null) {
			title = i.getTitle();
		}
		
			// The image table is shown and clickable only when the image value is non-null and
			// non-empty; otherwise it is GONE and takes no space.
			if (i.getImage() != null && !i.getImage().equals("")) {
				tbl.setVisibility(View.VISIBLE);
				
				// Copied into a final local so the anonymous listener can read it; it holds the
				// title as it was at bind time, or an empty string when the event has none.
				final String setTitle = title;
				tbl.setOnClickListener(new View.OnClickListener() {
					int position = index;
					@Override
					public void onClick(View v) {
						Event event = getEvent(position);
						
						Intent intent = new Intent(v.getContext().getApplicationContext(), GalleryActivity.class);
						Bundle b = new Bundle();
						b.putString("imageEvento", event.getImage());
						b.putString("setTitolo", setTitle);
						intent.putExtras(b); //Put your id to your next Intent
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						v.getContext().getApplicationContext().startActivity(intent); 
					}
				});
			} else {
				tbl.setVisibility(View.GONE);
			}
		
		
		if (i.getTitle() != null) {
			String titolo = i.getTitle();
			
			// the part before ':' is shown in a darker colour
			String[] titleParts = titolo.split(":");
			
			String html = null;
			
			// Only the first two split parts are used. For example, 'Concert: Jazz night' splits
			// into 'Concert' and ' Jazz night', which gives a dark 'Concert:' followed by ' Jazz
			// night' in the lighter blue.
			if (titleParts.length > 1) {
				html = "<font color=#0B5BAC>" + titleParts[0] + ":" + "</font>";
				html += " <font color=#6B95CE>" + titleParts[1] + "</font>";
			} else {
				html = "<font color=#6B95CE>" + titleParts[0] + "</font>";
			}
			
			TextView txtTitolo = (TextView) convertView.findViewById(R.id.txtTitolo);
			txtTitolo.setText(Html.fromHtml(html));
		}
		
		if (i.getDescription() != null) {
			String descText = i.getDescription();
			((TextView) convertView.findViewById(R.id.txtTesto)).setText(Html.fromHtml(AppUtils.formatString(descText)));
			((TextView) convertView.findViewById(R.id.txtTesto)).setMovementMethod(LinkMovementMethod.getInstance());
			// The same formatted text is also passed with the context to
			// AppUtils.makeLinksClickable; the LinkMovementMethod set just before is what lets a
			// TextView pass taps on to link spans.
			AppUtils.makeLinksClickable((TextView) convertView.findViewById(R.id.txtTesto), AppUtils.formatString(descText), convertView.getContext());
		}
		
		if (i.getDistance() != null) {
			((TextView) convertView.findViewById(R.id.txtDistanza)).setText(i.getDistance());
		}
		
		// The start and end dates are shown as given, with the Italian labels 'Inizio: ' and
		// 'Fine: ' in front.
		if (i.getStartDate() != null) {
			((TextView) convertView.findViewById(R.id.txtData)).setText("Inizio: "+i.getStartDate());
		}
		
		if (i.getEndDate() != null) {
			((TextView) convertView.findViewById(R.id.txtDataFine)).setText("Fine: "+i.getEndDate());
		}
		
		return convertView;
	}
}
