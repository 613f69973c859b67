/*
 * Lists the user's favourite merchants and opens a PlaceFragment for the one tapped. onCreateView
 * reads userId from preferences, then queues LocationTask and MerchantsTask with execute(), so the
 * serial AsyncTask executor reads the coordinates before the favourites request uses them.
 * MerchantsTask fills results and binds a ResultsAdapter, or shows a toast when the list is empty.
 * A row tap reads the merchant id from the row's txtidLocale view, runs MerchantDetailTask to
 * store the detail in YouGoTourApplication.selectedMerchant, and waits up to two seconds for it.
 * It then replaces the fragment container with PlaceFragment and adds the change to the back
 * stack.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import alvedex.it.yougotour.adapter.ResultsAdapter;
import alvedex.it.yougotour.model.Merchant;
import alvedex.it.yougotour.model.MerchantDetail;
import alvedex.it.yougotour.util.ApiClient;

public class SearchResultFragment extends Fragment{

	private Activity activity;
	ArrayList<Merchant> results;
	ResultsAdapter resultAdapter;
	ListView resultList;
	String userId;
	String latitude, longitude;
	String selectedLocaleId;
	MerchantDetail detail;
	
	public SearchResultFragment()
	{
		// Starting from an empty list lets displayResults test its size even when the favourites
		// request throws before assigning results.
		this.results = new ArrayList<Merchant>();
	}
	
	/**
	 * The name argument is the fragment tag passed to replace; the back stack entry is added
	 * unnamed, so Back restores this list.
	 */
	private void replaceFragment(int container, Fragment fragment, boolean addToBackStack, String name) {
	    FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

	    transaction.replace(container, fragment, name);

	    if (addToBackStack) {
	        transaction.addToBackStack(null);
	    }

	    transaction.commit();
	}
	
    private void showMessage(final Activity activity, final String title, final String message) {
        // Posts the alert to the UI thread; the activity argument is not used.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppUtils.showAlert(getActivity(), title, message);
            }

        });

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.result_list, container, false);
		this.resultList = (ListView) rootView.findViewById(R.id.listResult);
		final FragmentActivity activity = getActivity();
	    SharedPreferences settings = activity.getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
	    userId = settings.getString("idUtente", "");
	    
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.profiloPref));
		// Any exception while starting either task shows the same alert as the no-network case.
		try{
			if(AppUtils.isNetworkAvailable(this.getActivity().getApplicationContext())){
				LocationTask locTask = new LocationTask(getActivity(), this.getActivity().getApplicationContext());
				locTask.execute(new String[]{""});   
			}else{
		   	     showMessage(this.getActivity(), this.getString(R.string.attenzione),
		   	             this.getString(R.string.msgUploadKo));
		    }
			
	        if(AppUtils.isNetworkAvailable(this.getActivity().getApplicationContext())){
				MerchantsTask task = new MerchantsTask(getActivity(), this.getActivity().getApplicationContext());
				task.execute(new String[]{""});   
			}else{
		   	     showMessage(this.getActivity(), this.getString(R.string.attenzione),
		   	             this.getString(R.string.msgUploadKo));
		    }
		}catch(Exception e){
   	     showMessage(this.getActivity(), this.getString(R.string.attenzione),
   	             this.getString(R.string.msgUploadKo));
		}
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                v.setSelected(true);
                // The row layout must contain txtidLocale holding the merchant id; it is stored in
                // the field MerchantDetailTask reads.
                selectedLocaleId =((TextView)v.findViewById(R.id.txtidLocale)).getText()
                        .toString();

                MerchantDetailTask detailTask = new MerchantDetailTask(getActivity(), getActivity().getApplicationContext());
                detailTask.execute(new String[]{""});
    	        try {
    				// Blocks this click handler for at most 2000 ms waiting for the detail.
    				// Because the executor is serial, the wait also covers any task still queued
    				// ahead. On timeout or failure the exception is only logged and PlaceFragment
    				// opens anyway, possibly before selectedMerchant is set.
    				detailTask.get(2000, TimeUnit.MILLISECONDS);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			} catch (ExecutionException e) {
    				e.printStackTrace();
    			} catch (TimeoutException e) {
    				e.printStackTrace();
    			}


                String placeName = ((TextView)v.findViewById(R.id.txtName)).getText().toString();
                final Fragment startPage = new PlaceFragment();
                Bundle bundle = new Bundle();
                // The merchant id and the name shown in the row are passed to PlaceFragment as
                // arguments.
                bundle.putString("IDESERCENTE", selectedLocaleId);
                bundle.putString("NAME", placeName);
                startPage.setArguments(bundle);
                replaceFragment(R.id.fragment_container, startPage, true, "fragmentSchedaEsercente");
            }
        });
		
		return rootView;
	}
	
	//This task is to load the details of the selected merchant
		private class MerchantDetailTask extends AsyncTask {
	        private ProgressDialog dialog;
	        private Activity activity;

	        public MerchantDetailTask(final Activity activity, final Context context) {
	            this.activity = activity;
	            this.dialog = new ProgressDialog(getActivity());
	        }

	        protected String loadDetail(final String... args) {

	            try {
	                ApiClient client = new ApiClient();
	                // Publishes the detail app-wide as well as in the field; on an exception both
	                // keep their previous values.
	                detail = client.getLocale(selectedLocaleId, userId);
	                YouGoTourApplication.selectedMerchant = detail;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            return null;

	        }

	        /**
	         * Runs from onPostExecute on the UI thread; the result is always null and is ignored.
	         */
	        protected void dismissDialog(final String result) {
	            if (this.dialog.isShowing()) {
	                this.dialog.dismiss();
	            }

	        }

	        @Override
	        protected Object doInBackground(final Object... args) {
	            // The cast holds because the caller passes a String[] to execute.
	            return loadDetail((String[]) args);
	        }

	        @Override
	        protected void onPostExecute(final Object result) {
	            dismissDialog((String) result);

	        }

	        @Override
	        protected void onPreExecute() {
	            this.dialog.setMessage("Loading...");
	            this.dialog.show();
	        }

	    }
	
	//This task reads the last known network location
	private class LocationTask extends AsyncTask {
		private ProgressDialog dialog;
		
		public LocationTask(Activity activity, Context context) {
			SearchResultFragment.this.activity = activity;
			dialog = new ProgressDialog(getActivity());
		}
		
		protected String fetchLocation(final String...args){
		
			 try {
				 LocationManager locationManager = (LocationManager) SearchResultFragment.this.getActivity().getApplication().getSystemService(Context.LOCATION_SERVICE);
				    LocationListener locationListener = new LocationListener() {

				        public void onLocationChanged(Location location) {
				              location.getLatitude();
				              location.getLongitude();             
				        }

				        public void onProviderDisabled(String provider) {}

				        public void onProviderEnabled(String provider) {}

				        public void onStatusChanged(String provider, int status, Bundle extras) {}
				        }; 
				 // Uses only the cached network fix: commas from a locale's decimal format become
				 // dots, and "0.0" is used for both values when no fix exists.
				 Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
			     if(lastKnownLocation != null){
			     	 String longitude = Location.convert(lastKnownLocation.getLongitude(), Location.FORMAT_DEGREES);
			     	 String latitude = Location.convert(lastKnownLocation.getLatitude(), Location.FORMAT_DEGREES);
			     	 SearchResultFragment.this.longitude = longitude.replaceAll(",", ".");
			     	 SearchResultFragment.this.latitude = latitude.replaceAll(",", ".");
			     }else{
			     	SearchResultFragment.this.latitude = Double.toString(0d); 
			     	SearchResultFragment.this.longitude = Double.toString(0d);
			     }
			
			} catch (Exception e) {
				// A failure, such as missing location permission, is logged and leaves latitude
				// and longitude unchanged.
				e.printStackTrace();
			}
		   	
			return null;
			
		}
		
		 protected void dismissDialog(String result){
			if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }
		}

		@Override
		protected Object doInBackground(Object... args) {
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
	
	//This task is to load favorites
	private class MerchantsTask extends AsyncTask {
		private ProgressDialog dialog;
		private Activity activity;
		
		public MerchantsTask(Activity activity, Context context) {
			this.activity = activity;
			dialog = new ProgressDialog(getActivity());
		}
		
		protected String loadResults(String...args){
		
			 try {
				ApiClient client = new ApiClient();  
			    // Sends the literal strings "0" and "100" unchanged, along with the coordinates
			    // LocationTask set earlier.
			    results = client.getFavorites(userId, "0", "100", latitude, longitude);

			} catch (Exception e) {
				e.printStackTrace();
			}
		   	
			return null;
			
		}
		
		protected void displayResults(String result){
			if (this.dialog.isShowing()) {
		        this.dialog.dismiss();
		    }
			
			// An empty list only shows a toast and leaves any earlier adapter in place.
			if(results.size() > 0){

                resultAdapter = new ResultsAdapter(getActivity(), results);
				SearchResultFragment.this.resultList.setVerticalScrollBarEnabled(true);
				SearchResultFragment.this.resultList.setAdapter(resultAdapter);
			}else{
	        	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.resultMsg), Toast.LENGTH_SHORT).show();
			}
				
		}

		@Override
		protected Object doInBackground(Object... args) {
			// The cast holds because the caller passes a String[] to execute; the returned null is
			// passed to displayResults and not read.
			return loadResults((String[]) args);
		}

		@Override
		protected void onPostExecute(Object result) {
			displayResults((String) result);

		}

		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
		    this.dialog.show();	
		}

	}

}
