/*
 * Shows a list of events from ApiClient in a ListView, loading either one event, all events, or
 * the events of one locale. onCreateView reads the user and locale ids, starts LocationTask to
 * fill latitude and longitude, then starts one of three loading tasks chosen by
 * YouGoTourApplication flags. Each task fetches on a background thread into the shared events or
 * event field, then builds a new EventListAdapter on the UI thread. All tasks are started with
 * execute(), so they run one after another on AsyncTask's serial executor, and the coordinates are
 * set before a load request reads them. The two floating menu buttons reload all events sorted by
 * name or by date.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import alvedex.it.yougotour.adapter.EventListAdapter;
import alvedex.it.yougotour.model.Event;
import alvedex.it.yougotour.util.ClientBuilder;
import alvedex.it.yougotour.util.ApiClient;

public class EventListFragment extends BaseNavigationFragment{

    FloatingActionMenu menu;
    FloatingActionButton firstMenuItem;
    FloatingActionButton secondMenuItem;

	private Activity activity;
	ArrayList<Event> events;
	EventListAdapter eventAdapter;
	ListView listView;
	String localeId;
	Event event;
	/**
	 * Decimal-degree strings with a dot separator, written by LocationTask and sent by every load
	 * request; both are "0.0" when no last location is known.
	 */
	String latitude, longitude;
	String userId, eventId;
    /**
     * Read by EventsTask.displayEvents. A button sets its flag and only onCreateView clears them,
     * so after both buttons are pressed both sorts apply, with date applied last.
     */
    boolean sortByName = false;
    boolean sortByDate = false;

    /**
     * Posts the alert to the UI thread so it can be called from any thread; it uses getActivity()
     * rather than the activity argument.
     */
    private void showMessage(final Activity activity, final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppUtils.showAlert(getActivity(), title, message);
            }

        });

    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_eventi, container, false);
        SharedPreferences settings = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        localeId = YouGoTourApplication.defaultShopId;
        // This preference value is only a first value; userId is replaced further down by the id
        // ClientBuilder stores in YouGoTourApplication.userId.
        userId = settings.getString("idUtente", "");
        YouGoTourApplication.userId = new ClientBuilder().with(getActivity().getApplicationContext()).getUserId();

        this.listView = (ListView) rootView.findViewById(R.id.listResult);
        sortByName = false;
        sortByDate = false;

        menu = (FloatingActionMenu) rootView.findViewById(R.id.menu);
        firstMenuItem = (FloatingActionButton) rootView.findViewById(R.id.menu_item);
        secondMenuItem = (FloatingActionButton) rootView.findViewById(R.id.menu_item1);
        firstMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByName = true;
                // Clearing loadAllEvents means a later re-creation of this fragment falls through
                // to the by-category load unless showSingleEvent is set.
                YouGoTourApplication.loadAllEvents = false;
                new EventsTask(getActivity(), getActivity().getApplicationContext()).execute(new String[]{""});
            }
        });

        secondMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByDate = true;
                YouGoTourApplication.loadAllEvents = false;
                // failures while starting the task are ignored
                try{
                    new EventsTask(getActivity(), getActivity().getApplicationContext()).execute(new String[]{""});
                }catch (Exception e){

                }
            }
        });

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");

		//get data from previous choice
		Bundle bundle = this.getArguments();
        // Arguments override the default locale. Bundle.getString returns null for a missing key,
        // so an argument bundle without idLocale sets localeId to null.
        if (bundle != null) {
        	this.userId = bundle.getString("idUtente");
        	this.localeId = bundle.getString("idLocale");
        	this.eventId = bundle.getString("idEvento");
        }

        // The userId from preferences or arguments is overwritten here, so requests send the
        // ClientBuilder id.
        userId = YouGoTourApplication.userId;
        if(AppUtils.isNetworkAvailable(this.getActivity().getApplicationContext())){
	        LocationTask task = new LocationTask(getActivity(), this.getActivity().getApplicationContext());
	        task.execute(new String[]{""});      
        }else{
   	     showMessage(this.getActivity(), this.getString(R.string.attenzione),
   	             this.getString(R.string.msgUploadKo));
        }
		
		//load data
        if(AppUtils.isNetworkAvailable(this.getActivity().getApplicationContext())){
    		// Each flag is reset before its task starts, so it applies to one creation only;
    		// showSingleEvent wins over loadAllEvents, and with neither set the locale's events
    		// are loaded.
    		if(YouGoTourApplication.showSingleEvent){
    			YouGoTourApplication.showSingleEvent = false;
    			EventDetailTask eventDetailtask = new EventDetailTask(this.getActivity(), this.getActivity().getApplicationContext());
    			eventDetailtask.execute(new String[]{""});
    		}else if(YouGoTourApplication.loadAllEvents){
    			YouGoTourApplication.loadAllEvents = false;
    			EventsTask eventTask = new EventsTask(this.getActivity(), this.getActivity().getApplicationContext());
    			eventTask.execute(new String[]{""});
    		}else{
    			// Hides this fragment's options menu items while a locale's events are shown.
    			setMenuVisibility(false);
        		EventsByCategoryTask task = new EventsByCategoryTask(this.getActivity(), this.getActivity().getApplicationContext());
        		task.execute(new String[]{""});
    		}
        }else{
       	     showMessage(this.getActivity(), this.getString(R.string.attenzione),
       	             this.getString(R.string.msgUploadKo));
        }
         
        return rootView;
	}
	
	//This task reads the last known network location
	private class LocationTask extends AsyncTask {
		private ProgressDialog dialog;
		
		public LocationTask(Activity activity, Context context) {
			// Stores the passed activity in the outer fragment's field; the dialog is built from
			// getActivity(), so the fragment must be attached when the task is created.
			EventListFragment.this.activity = activity;
			dialog = new ProgressDialog(getActivity());
		}
		
		protected String fetchLocation(final String...args){
		
			 try {
				 LocationManager locationManager = (LocationManager) EventListFragment.this.getActivity().getApplication().getSystemService(Context.LOCATION_SERVICE);
				    LocationListener locationListener = new LocationListener() {

				        public void onLocationChanged(Location location) {
				              location.getLatitude();
				              location.getLongitude();             
				        }

				        public void onProviderDisabled(String provider) {}

				        public void onProviderEnabled(String provider) {}

				        public void onStatusChanged(String provider, int status, Bundle extras) {}
				        }; 
				 // Reads the network provider's cached fix without waiting for a new one.
				 // Location.convert may use the device locale's decimal comma, e.g. "45,4642",
				 // which becomes "45.4642" for the API. An exception, such as a SecurityException
				 // without location permission, is logged and leaves the coordinates unchanged,
				 // null on first use.
				 Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
			     if(lastKnownLocation != null){
			     	 String longitude = Location.convert(lastKnownLocation.getLongitude(), Location.FORMAT_DEGREES);
			     	 String latitude = Location.convert(lastKnownLocation.getLatitude(), Location.FORMAT_DEGREES);
			     	 EventListFragment.this.longitude = longitude.replaceAll(",", ".");
			     	 EventListFragment.this.latitude = latitude.replaceAll(",", ".");
			     }else{
			     	EventListFragment.this.latitude = Double.toString(0d); 
			     	EventListFragment.this.longitude = Double.toString(0d);
			     }
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		   	
			return null;
			
		}
		
		 /**
		  * Runs on the UI thread from onPostExecute; the result is always null and is not read.
		  */
		 protected void dismissDialog(String result){
			if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }
		}

		@Override
		protected Object doInBackground(Object... args) {
			// The cast works because every caller passes a String[] to execute, and that array
			// becomes the varargs array itself; any other argument type would throw
			// ClassCastException here.
			return fetchLocation((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissDialog((String) result);

		}

		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
		    this.dialog.show();	
		}

	}
	
	//This task is to load the events of the selected place
	private class EventsByCategoryTask extends AsyncTask {
		private ProgressDialog dialog;
		private Activity activity;
		
		public EventsByCategoryTask(Activity activity, Context context) {
			this.activity = activity;
			dialog = new ProgressDialog(getActivity());
		}
		
		protected String loadEventsByCategory(String...args){
		
			 try {
				ApiClient client = new ApiClient();  
			    // On an exception the error is logged and events keeps its previous contents,
			    // which are then shown again.
			    events = client.getEvents(localeId, userId, 
			    							latitude, longitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		   	
			return null;
			
		}
		
		protected void displayEventsByCategory(String result){
			if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }
			
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.eventi));	

			// A new adapter is built over the shared list on each load instead of updating the old
			// one.
			eventAdapter = new EventListAdapter(getActivity(), events);
			EventListFragment.this.listView.setVerticalScrollBarEnabled(true);
			EventListFragment.this.listView.setAdapter(eventAdapter);
			
		}

		@Override
		protected Object doInBackground(Object... args) {
			return loadEventsByCategory((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			displayEventsByCategory((String) result);

		}

		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
		    this.dialog.show();	
		}

	}
	
	//This task is to load all events, sorted if requested
		private class EventsTask extends AsyncTask {
			private ProgressDialog dialog;
			private Activity activity;
			
			public EventsTask(Activity activity, Context context) {
				this.activity = activity;
				dialog = new ProgressDialog(getActivity());
			}
			
			protected String loadEvents(String...args){
			
				 try {
					ApiClient client = new ApiClient();  
				    // Requests all events for the user and position; localeId is not sent.
				    events = client.getAllEvents(userId, latitude, longitude);
				} catch (Exception e) {
					e.printStackTrace();
				}
			   	
				return null;
				
			}
			
			protected void displayEvents(String result){
				if (this.dialog.isShowing()) {
			        this.dialog.dismiss();
			    }

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.eventi));

                // Collections.sort is stable, so when both flags are set the date sort runs last
                // and equal dates keep their name order: "B" and "A" on the same date come out
                // "A", "B".
                if(sortByName) {
                    Collections.sort(events, new Comparator<Event>() {

                        @Override
                        public int compare(Event lhs, Event rhs) {
                            // Natural String order is case-sensitive, so "Zoo" sorts before "art".
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                }

                if(sortByDate) {
                    // the list stays unsorted if the dates cannot be compared
                    try {
                        Collections.sort(events, new Comparator<Event>() {
                            @Override
                            public int compare(Event lhs, Event rhs) {
                                return lhs.getDate().compareTo(rhs.getDate());
                            }
                        });
                    } catch (Exception e) { }
                }

				eventAdapter = new EventListAdapter(getActivity(), events);
				EventListFragment.this.listView.setVerticalScrollBarEnabled(true);
				EventListFragment.this.listView.setAdapter(eventAdapter);
				
			}

			@Override
			protected Object doInBackground(Object... args) {
				return loadEvents((String[]) args);
			}

			@Override
			protected void onPostExecute(Object result) {
				displayEvents((String) result);

			}

			protected void onPreExecute() {
				this.dialog.setMessage("Loading...");
			    this.dialog.show();	
			}

		}
		
		//This task is to load the specific event
		private class EventDetailTask extends AsyncTask {
			private ProgressDialog dialog;
			private Activity activity;
			
			public EventDetailTask(Activity activity, Context context) {
				this.activity = activity;
				dialog = new ProgressDialog(getActivity());
			}
			
			protected String loadEventDetail(String...args){
			
				 try {
					ApiClient client = new ApiClient();  
				    // eventId comes only from the fragment arguments; on an exception, event keeps
				    // its earlier value.
				    event = client.getEvent(eventId, userId, latitude, longitude);
				} catch (Exception e) {
					e.printStackTrace();
				}
			   	
				return null;
				
			}
			
			protected void displayEvent(String result){
				if (this.dialog.isShowing()) {
			        this.dialog.dismiss();
			    }
				
				// Wraps the single event in a new list so the same list adapter can display it.
				events = new ArrayList<Event>();
				events.add(event);
				// Without a title the action bar keeps the empty title set in onCreateView.
				if(!YouGoTourApplication.eventTitle.equals("")){
					((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(YouGoTourApplication.eventTitle);	
				}
				eventAdapter = new EventListAdapter(getActivity(), events);
				EventListFragment.this.listView.setVerticalScrollBarEnabled(true);
				EventListFragment.this.listView.setAdapter(eventAdapter);

				
			}

			@Override
			protected Object doInBackground(Object... args) {
				return loadEventDetail((String[]) args);
			}

			@Override
			protected void onPostExecute(Object result) {
				displayEvent((String) result);

			}

			protected void onPreExecute() {
				this.dialog.setMessage("Loading...");
			    this.dialog.show();	
			}

		}
	
}
