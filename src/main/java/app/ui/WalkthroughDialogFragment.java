/*
 * Shows a list of tutorial page names as a full-screen, swipeable dialog. newInstance puts the
 * list into the arguments bundle. onCreateView reads it back and builds a ViewPager whose adapter
 * makes one WalkthroughItemFragment per name. onStart then stretches the dialog window to fill the
 * screen.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * The help walkthrough: the tutorial's pages, one WalkthroughItemFragment each, swiped through in
 * a dialog.
 */
public class WalkthroughDialogFragment extends DialogFragment {

    /**
     * The pages are file names in the cache's tutorial folder, in the order shown.
     */
    public static WalkthroughDialogFragment newInstance(ArrayList<String> pages) {
        WalkthroughDialogFragment fragment = new WalkthroughDialogFragment();
        Bundle args = new Bundle();
        // Keeping the pages in the arguments rather than in a field lets the list survive when the
        // framework recreates the fragment.
        args.putStringArrayList("pages", pages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<String> pages = getArguments().getStringArrayList("pages");

        ViewPager pager = new ViewPager(getActivity());
        // A fragment pager adapter can only place page fragments into a pager that has an id, and
        // a generated id cannot clash with other views.
        pager.setId(View.generateViewId());
        // The child fragment manager ties page fragments to this dialog's lifecycle, and only the
        // page on screen is resumed.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return WalkthroughItemFragment.newInstance(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        return pager;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so this size replaces the window's
        // default wrap-content size.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
