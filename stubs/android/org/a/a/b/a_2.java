// Stand-in for the wizard library's layout fragment (org.a.a.b.a_2, library not served): shows the steps of a() in a swipeable pager with Back and Next buttons.
package org.a.a.b;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import alvedex.it.yougotour.R;

public abstract class a_2 extends Fragment implements View.OnClickListener {
    private String nextLabel = "", backLabel = "", finishLabel = "";
    private org.a.a.c_2 flow;
    private ViewPager pager;
    private Button nextButton, previousButton;

    /** The flow to show; subclasses may set the labels here too. Called once, when the view is made. */
    public abstract org.a.a.c_2 a();

    /** Next button label. */
    public void a(String label) {
        nextLabel = label;
    }

    /** Finish label: shown on the Next button at the last step. */
    public void b(String label) {
        finishLabel = label;
    }

    /** Back button label. */
    public void c(String label) {
        backLabel = label;
    }

    /** The Next button's label before the last step. */
    public String b() {
        return nextLabel;
    }

    /** Called when Next is pressed on the last step. */
    public void O() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flow = a();
        View view = inflater.inflate(R.layout.wizard_layout, container, false);
        pager = (ViewPager) view.findViewById(R.id.wizard_pager);
        nextButton = (Button) view.findViewById(R.id.wizard_next_button);
        previousButton = (Button) view.findViewById(R.id.wizard_previous_button);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return Fragment.instantiate(getContext(), flow.steps.get(position).getName());
            }

            @Override
            public int getCount() {
                return flow.steps.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showLabels();
            }
        });
        showLabels();
        return view;
    }

    private boolean isLastStep() {
        return pager.getCurrentItem() == flow.steps.size() - 1;
    }

    private void showLabels() {
        previousButton.setText(backLabel);
        previousButton.setEnabled(pager.getCurrentItem() > 0);
        nextButton.setText(isLastStep() ? finishLabel : b());
    }

    /** Next moves one step on, or completes the wizard at the last step; Back moves one step back. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_next_button) {
            if (isLastStep()) {
                O();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        } else if (v.getId() == R.id.wizard_previous_button && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
}
