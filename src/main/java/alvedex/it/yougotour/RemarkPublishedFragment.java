/*
 * Confirms that a review was published and offers a button back to the home screen. onCreateView
 * inflates the end-of-review layout, enables the home button and sets the title. The button
 * replaces the content with a new HomeFragment under the tag "fragmentSearch".
 */
package alvedex.it.yougotour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class RemarkPublishedFragment extends BaseNavigationFragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_remark, container, false);
        setHomeEnabled(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.RecensionePubblicata));

        Button btnHome = (Button) rootView.findViewById(R.id.btnHome);

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press builds a new HomeFragment, so the home screen starts fresh.
                Fragment nextFragment = new HomeFragment();

                replaceFragment(R.id.fragment_container, nextFragment, true, "fragmentSearch");

            }
        });

        return rootView;
    }


}
