package alvedex.it.yougotour;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;

public class BaseNavigationFragment extends Fragment {

    /**
     *
     * Loads a specific fragment and sets it into the given container
     * (MasterDetail), optionally adding the transaction to the back stack
     *
     * @param containerViewId Resource ID of the container to be inserted into.
     * @param fragment only android.support.v4.app.Fragment are supported.
     * @param isAddToBackstack whether the transaction is added to the back stack
     * @param tag String tag name of fragment
     *
     **/
    public void replaceFragment(int containerViewId, Fragment fragment, boolean isAddToBackstack, String tag) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerViewId, fragment, tag);

        // The back-stack entry is added only on request, and the transaction is committed either
        // way.
        if (isAddToBackstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

    }

    /**
     *
     * Updates the action bar and the drawer toggle state for the
     * MasterDetail flow
     *
     * @param value true for the detail state
     **/
    public void setHomeEnabled(boolean value) {

        if (value) {
            // The action-bar change applies only when the host passes this instanceof check.
            // drawerToggleEnabled is cleared whether or not a drawer toggle is registered.
            if (getActivity() instanceof AppCompatActivity) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ActionBarDrawerToggle toggle = YouGoTourApplication.drawerToggle;
                if (toggle != null) {
                    toggle.syncState();
                    YouGoTourApplication.drawerToggleEnabled = false;
                } else {
                    YouGoTourApplication.drawerToggleEnabled = false;
                }
            }
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clearing detail state sets drawerToggleEnabled back to true.
            YouGoTourApplication.drawerToggleEnabled = true;
        }

    }

    /**
     *
     * Pops every entry of the back stack
     *
     **/
    public void popAllBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The count is read once, before the loop, and each entry is popped inclusively by
        // position.
        int backCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();

        for (int i = 0; i < backCount; i++) {
            fm.popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

}
