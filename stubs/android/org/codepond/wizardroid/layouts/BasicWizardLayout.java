// Stand-in for WizarDroid's layout fragment (org.codepond.wizardroid.layouts.BasicWizardLayout; the library is not served): shows the steps of onSetup() in a swipeable pager with Back and Next buttons.
package org.codepond.wizardroid.layouts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import alvedex.it.yougotour.R;
import org.codepond.wizardroid.WizardFlow;

public abstract class BasicWizardLayout extends Fragment implements View.OnClickListener {
    private String nextLabel = "", backLabel = "", finishLabel = "";
    private WizardFlow flow;
    private ViewPager pager;
    private Button nextButton, previousButton;

    /** The flow to show; subclasses may set the labels here too. Called once, when the view is made. */
    public abstract WizardFlow onSetup();

    /** Next button label. */
    public void setNextButtonText(String label) {
        nextLabel = label;
    }

    /** Finish label: shown on the Next button at the last step. */
    public void setFinishButtonText(String label) {
        finishLabel = label;
    }

    /** Back button label. */
    public void setBackButtonText(String label) {
        backLabel = label;
    }

    /** The Next button's label before the last step. */
    public String getNextButtonLabel() {
        return nextLabel;
    }

    /** Called when Next is pressed on the last step. */
    public void onWizardComplete() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flow = onSetup();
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
        nextButton.setText(isLastStep() ? finishLabel : getNextButtonLabel());
    }

    /** Next moves one step on, or completes the wizard at the last step; Back moves one step back. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_next_button) {
            if (isLastStep()) {
                onWizardComplete();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        } else if (v.getId() == R.id.wizard_previous_button && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
}
