/*
 * Shows the notification settings: three labels filled from the notification types ApiClient
 * returns, and three checkboxes that act as a single choice. The stored "idTypeNotify" preference
 * picks which box starts checked, with type id "3" on the first box, "2" on the second and "1" on
 * the third. Checking a box unchecks the other two, sends the matching id through
 * ApiClient.setDeviceInfo, and, only when that returns true, writes the id to the
 * "YouGoTourPreference" store and shows a success toast; otherwise it shows a failure toast. The
 * user id fetched at the start is shared through the static YouGoTourApplication.userId that every
 * ApiClient call here reads.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import alvedex.it.yougotour.util.ClientBuilder;
import alvedex.it.yougotour.model.NotificationType;
import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {
    ArrayList<NotificationType> categories;
    String senderId = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    String userToken;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        // The id is written to the application-wide static field first, because the ApiClient
        // calls below and in the click handlers read it from there.
        YouGoTourApplication.userId = new ClientBuilder().with(getActivity().getApplicationContext()).getUserId();

        userToken = YouGoTourApplication.userId;

        // Obtained once per fragment instance and kept across later onCreateView calls.
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(getActivity());
        }

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settingTitleActionBar));

        final CheckBox checkBox1 = (CheckBox) view.findViewById(R.id.checkBox1);
        final CheckBox checkBox2 = (CheckBox) view.findViewById(R.id.checkBox2);
        final CheckBox checkBox3 = (CheckBox) view.findViewById(R.id.checkBox3);

        TextView txt1 = (TextView) view.findViewById(R.id.textView1);
        TextView txt2 = (TextView) view.findViewById(R.id.textView2);
        TextView txt3 = (TextView) view.findViewById(R.id.textView3);

        // Every box starts unchecked; only the stored preference can check one.
        checkBox1.setChecked(false);
        checkBox2.setChecked(false);
        checkBox3.setChecked(false);

        SharedPreferences settings = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        // Stays empty when nothing is stored, so a box is checked only if the stored id equals one
        // of the returned type ids.
        String level = "";

        if (settings != null) {
            level = settings.getString("idTypeNotify", "");
        }

        // A null or empty result leaves the labels as the layout has them and all three boxes
        // unchecked.
        categories = new ApiClient().getNotificationTypes(YouGoTourApplication.userId);

        if (categories != null && categories.size() > 0) {
            // The labels take the descriptions at positions 0, 1 and 2 in list order, whatever
            // their ids.
            txt1.setText(categories.get(0).getDescription());
            txt2.setText(categories.get(1).getDescription());
            txt3.setText(categories.get(2).getDescription());

            // For example, a stored "2" that matches a returned type id checks checkBox2; a stored
            // id absent from the list checks nothing.
            for (NotificationType type : categories) {
                if (level.equals(type.getId())) {
                    if (type.getId().equals("3")) {
                        checkBox1.setChecked(true);
                    }
                    if (type.getId().equals("2")) {
                        checkBox2.setChecked(true);
                    }
                    if (type.getId().equals("1")) {
                        checkBox3.setChecked(true);
                    }
                }
            }
        }

        checkBox1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click that unchecks the box does nothing else: no server call, and the stored
                // preference keeps its old value.
                if (checkBox1.isChecked()) {
                    // Forces the single-choice rule by hand, since the three boxes are independent
                    // widgets.
                    checkBox1.setChecked(true);
                    checkBox2.setChecked(false);
                    checkBox3.setChecked(false);

                    ApiClient apiClient = new ApiClient();
                    // The preference is written only when this returns true, so the stored value
                    // follows what the server accepted.
                    boolean res = apiClient.setDeviceInfo(YouGoTourApplication.userId, "3");

                    if (res) {
                        SharedPreferences sPref;
                        sPref = getActivity().getSharedPreferences(
                                "YouGoTourPreference", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        ed.putString("idTypeNotify", "3");
                        // commit writes synchronously, so the value is on disk before the toast.
                        ed.commit();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(R.string.setttingsOk),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // On failure the boxes keep the new choice on screen while the preference
                        // keeps the old one, so reopening the screen shows the old choice again.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(R.string.msgUploadKo),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            }
        });

        // Same flow as checkBox1, sending and storing type id "2".
        checkBox2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBox2.isChecked()) {
                    checkBox2.setChecked(true);
                    checkBox1.setChecked(false);
                    checkBox3.setChecked(false);

                    ApiClient apiClient = new ApiClient();
                    boolean res = apiClient.setDeviceInfo(YouGoTourApplication.userId, "2");

                    if (res) {
                        SharedPreferences sPref;
                        sPref = getActivity()
                                .getSharedPreferences("YouGoTourPreference",
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        ed.putString("idTypeNotify", "2");
                        ed.commit();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(R.string.setttingsOk),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(R.string.msgUploadKo),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });

        // Same flow again, sending and storing type id "1".
        checkBox3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBox3.isChecked()) {
                    checkBox3.setChecked(true);
                    checkBox2.setChecked(false);
                    checkBox1.setChecked(false);

                    ApiClient apiClient = new ApiClient();
                    boolean res = apiClient.setDeviceInfo(YouGoTourApplication.userId, "1");

                    if (res) {
                        SharedPreferences sPref;
                        sPref = getActivity()
                                .getSharedPreferences("YouGoTourPreference",
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed;
                        ed = sPref.edit();
                        ed.putString("idTypeNotify", "1");
                        ed.commit();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(R.string.setttingsOk),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(R.string.msgUploadKo),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });


        return view;
    }


}
