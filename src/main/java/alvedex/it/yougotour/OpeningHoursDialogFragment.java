/*
 * Builds an alert dialog that shows a place's weekly opening hours, with an email address and
 * website taken from the fragment arguments. The hours come from one blocking ApiClient call made
 * while the dialog is built, using the shop and user ids held in static fields of
 * YouGoTourApplication. Each returned entry is matched to a weekday by its Italian day name and
 * formatted into that day's TextView. The inflated layout is attached to the dialog only when the
 * call returned at least one entry.
 */
package alvedex.it.yougotour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import alvedex.it.yougotour.model.OpeningHours;
import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;

public class OpeningHoursDialogFragment extends DialogFragment

{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The negative button is the dialog's only button and it just dismisses, so nothing shown
        // here is sent back to the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(this.getString(R.string.orari))
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it
        // later.
        View v = inflater.inflate(R.layout.orari, null);
        // Mail and website are filled from the arguments and the seven day fields from the fetched
        // hours; a day missing from the response keeps whatever text the layout gives it.
        TextView mondayHour, tuesdayHour, wednesdayHour, thursdayHour, fridayHour, saturdayHour, sundayHour, mail, website;

        mondayHour = (TextView) v.findViewById(R.id.txtHourLun);
        tuesdayHour = (TextView) v.findViewById(R.id.txtHourMar);
        wednesdayHour = (TextView) v.findViewById(R.id.txtHourMer);
        thursdayHour = (TextView) v.findViewById(R.id.txtHourGiov);
        fridayHour = (TextView) v.findViewById(R.id.txtHourVen);
        saturdayHour = (TextView) v.findViewById(R.id.txtHourSab);
        sundayHour = (TextView) v.findViewById(R.id.txtHourDom);
        mail = (TextView) v.findViewById(R.id.textViewMail);
        website = (TextView) v.findViewById(R.id.textViewWebsite);


        // Without arguments the mail and website fields keep their layout text, but the hours are
        // still fetched and shown.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String urlMail = arguments.getString("EMAIL");
            mail.setText(urlMail);

            String urlWebsite = arguments.getString("WEBSITE");
            website.setText(urlWebsite);

        }


        ApiClient client = new ApiClient();


        // Fetched synchronously while the dialog is built, for the place held in the static
        // defaultShopId and the user in userId.
        ArrayList<OpeningHours> openingHoursModelList = client.getOpeningHours(YouGoTourApplication.defaultShopId, YouGoTourApplication.userId);


        // With an empty list no entry is formatted and setView is skipped, so the dialog shows
        // only its title and the OK button.
        if (openingHoursModelList.size() > 0) {
            for (int i = 0; i < openingHoursModelList.size(); i++) {

                // Days are matched by exact, case-sensitive comparison with the Italian names,
                // accented final letter included; a name in any other form matches none of the
                // seven branches and is ignored. If a day comes back twice, the later entry
                // overwrites the earlier text.
                if (openingHoursModelList.get(i).getDay().equals("Lunedì")) {

                    String hourMonday = "";

                    // An empty start time marks an unused interval; only the start is checked, so
                    // a start with an empty end still prints the start followed by a space.
                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        // Example: a first interval 09:00 to 12:30 and a second 15:00 to 19:00
                        // give "09:00 12:30 15:00 19:00"; with only the second interval set the
                        // text is "15:00 19:00".
                        hourMonday = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {

                        // The separating space is added only when the first interval was written,
                        // so the text never starts with a space.
                        if (!hourMonday.equals(""))
                            hourMonday += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            hourMonday += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    // Both intervals empty means the place is closed that day, shown with the
                    // localized Close string instead of a blank field.
                    if (hourMonday.equals("")) {
                        hourMonday = getString(R.string.Close);
                    }


                    mondayHour.setText(hourMonday);
                }

                // Same rule as Monday: the first interval, then the optional second one, or the
                // Close text when both start times are empty.
                if (openingHoursModelList.get(i).getDay().equals("Martedì")) {

                    String tuesdayHours = "";

                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        tuesdayHours = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {
                        if (!tuesdayHours.equals(""))
                            tuesdayHours += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            tuesdayHours += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    if (tuesdayHours.equals("")) {
                        tuesdayHours = getString(R.string.Close);
                    }

                    tuesdayHour.setText(tuesdayHours);
                }

                // Same formatting for Wednesday; only the day name and target field change.
                if (openingHoursModelList.get(i).getDay().equals("Mercoledì")) {

                    String wednesdayHours = "";

                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        wednesdayHours = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {
                        if (!wednesdayHours.equals(""))
                            wednesdayHours += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            wednesdayHours += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    if (wednesdayHours.equals("")) {
                        wednesdayHours = getString(R.string.Close);
                    }


                    wednesdayHour.setText(wednesdayHours);
                }

                // Same formatting for Thursday.
                if (openingHoursModelList.get(i).getDay().equals("Giovedì")) {

                    String thursdayHours = "";

                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        thursdayHours = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {
                        if (!thursdayHours.equals(""))
                            thursdayHours += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            thursdayHours += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    if (thursdayHours.equals("")) {
                        thursdayHours = getString(R.string.Close);
                    }

                    thursdayHour.setText(thursdayHours);
                }

                // Same formatting for Friday.
                if (openingHoursModelList.get(i).getDay().equals("Venerdì")) {

                    String fridayHours = "";

                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        fridayHours = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {
                        if (!fridayHours.equals(""))
                            fridayHours += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            fridayHours += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    if (fridayHours.equals("")) {
                        fridayHours = getString(R.string.Close);
                    }

                    fridayHour.setText(fridayHours);
                }

                // Same formatting for Saturday.
                if (openingHoursModelList.get(i).getDay().equals("Sabato")) {

                    String saturdayHours = "";

                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        saturdayHours = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {
                        if (!saturdayHours.equals(""))
                            saturdayHours += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            saturdayHours += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    if (saturdayHours.equals("")) {
                        saturdayHours = getString(R.string.Close);
                    }

                    saturdayHour.setText(saturdayHours);
                }

                // Same formatting for Sunday, the last of the seven branches; entries with any
                // other day value fall through all of them.
                if (openingHoursModelList.get(i).getDay().equals("Domenica")) {

                    String sundayHours = "";

                    if (!openingHoursModelList.get(i).getFirstStart().equals("")) {
                        sundayHours = openingHoursModelList.get(i).getFirstStart() + " " + openingHoursModelList.get(i).getFirstEnd();
                    }
                    if (!openingHoursModelList.get(i).getSecondStart().equals("")) {
                        if (!sundayHours.equals(""))
                            sundayHours += " " + openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                        else
                            sundayHours += openingHoursModelList.get(i).getSecondStart() + " " + openingHoursModelList.get(i).getSecondEnd();
                    }


                    if (sundayHours.equals("")) {
                        sundayHours = getString(R.string.Close);
                    }

                    sundayHour.setText(sundayHours);
                }

            }


            // setView sits inside the size check, so the hours layout, together with its mail and
            // website fields, appears only when at least one opening-hours entry came back.
            builder.setView(v);
        }

        // The builder is turned into the dialog here; DialogFragment then shows it, and the OK
        // listener's dismiss closes it.
        return builder.create();
    }

}
