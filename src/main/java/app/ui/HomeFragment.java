/*
 * Shows the home screen: a hero image above a grid of module tiles, with a loading spinner that
 * stands in for the grid until modules are ready. onCreateView inflates the views and shows the
 * hero image without animation. When the user is logged in, it also starts loadModules, which
 * builds the NavigationItem list on a background thread and hands it to the grid on the main
 * thread. The fragment subscribes to EventBus from onCreateView until onDestroy, so hero-image and
 * module-change events can cross-fade the image and re-tint the screen. Taps on tiles go to the
 * NavigationItemCallback supplied through newInstance.
 */
package app.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.HomeModuleGridAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import app.download.HomeTileColors;
import app.download.FileUtility;
import session.AppSession;
import events.HeroImageEvent;
import events.ModuleChangeEvent;
import callbacks.NavigationItemCallback;
import de.greenrobot.event.EventBus;

import org.hope.mobileup.R;

import java.io.File;
import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Null until the first successful load creates it in setupAdapter; later loads reuse it
     * through updateModules, and the tile click listener reads items from it.
     */
    HomeModuleGridAdapter adapter;
    private GridView moduleGrid;
    private ProgressBar loadingBar;
    private View rootView;
    private ImageView heroImage;
    /**
     * Set by newInstance; tile clicks call it without a null check, so it must be set before the
     * grid can be tapped.
     */
    private NavigationItemCallback itemClickListener;

    /**
     * Runs only for the first loaded list, when the grid has no adapter yet; it then hides the
     * spinner and shows the grid unless a partner home module owns the page.
     */
    private void setupAdapter(ArrayList<NavigationItem> items) {
        adapter = new HomeModuleGridAdapter(getActivity(), R.layout.home_module_grid_item, items);
        moduleGrid.setAdapter(adapter);

        updateLoadingState(false, getEssenzaApplication().getCurrentUser());
    }

    public static HomeFragment newInstance(NavigationItemCallback callback) {
        HomeFragment fragment = new HomeFragment();
        fragment.setItemClickListener(callback);

        return fragment;
    }

    /**
     * rootView is null before onCreateView, so a call before then does nothing; the primary colour
     * replaces the secondary spinner tint that onCreateView sets for the logged-out state.
     */
    private void applyThemeColors() {
        if (rootView == null) { return; }
        rootView.setBackgroundColor(HomeTileColors.getBackgroundColor());
        loadingBar.getIndeterminateDrawable().setColorFilter(HomeTileColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Uses the cached hero file when it exists and the bundled default otherwise; the animated
     * path cross-fades from whatever the ImageView shows now.
     */
    private void loadHeroImage(boolean animated) {
        Drawable backgroundDrawable = null;
        if (!hasHeroImageFile()) {
            backgroundDrawable = getResources().getDrawable(R.drawable.default_hero);
        }
        else {
            backgroundDrawable = Drawable.createFromPath(getHeroImagePath());
        }

        if (!animated) {
            heroImage.setImageDrawable(backgroundDrawable);
        }
        else {
            // Layer 0 is the currently shown drawable and layer 1 the new one, so the transition
            // fades old into new.
            TransitionDrawable crossFade = new TransitionDrawable(new Drawable[]{heroImage.getDrawable(), backgroundDrawable});
            crossFade.setCrossFadeEnabled(true);
            heroImage.setImageDrawable(crossFade);

            // The fade runs for 1500 ms.
            crossFade.startTransition(1500);
        }
    }

    /**
     * Replaces the list in the existing adapter rather than creating a new one, so the grid keeps
     * its adapter across reloads.
     */
    private void updateModules(ArrayList<NavigationItem> items) {
        adapter.updateList(items);
        updateLoadingState(false, getEssenzaApplication().getCurrentUser());
    }

    /**
     * Does nothing unless the fragment is attached, the user is logged in, all assets are ready
     * and no partner home module replaces the grid; each guard returns before any task starts.
     */
    public void loadModules() {
        if (getActivity() == null) {
            return;
        }

        if (!AppSession.isLoggedIn() || !getEssenzaApplication().areAllAssetsReady()) {
            return;
        }

        // if application has custom partner client
        if (AppSession.getCurrentPayload().getPartnerClient().hasHomePagePartnerClientModule(getEssenzaApplication().getCurrentUser())) {
            return;
        }

        // The item list is built off the main thread in doInBackground; onPostExecute then applies
        // it on the main thread.
        AsyncTask<Void, Void, ArrayList<NavigationItem>> task = new AsyncTask<Void, Void, ArrayList<NavigationItem>>() {
            @Override
            protected void onPostExecute(ArrayList<NavigationItem> items) {
                // A fragment the user has left in the meantime has no activity to update.
                if (getActivity() == null) {
                    return;
                }
                // The first result creates the adapter; any later result updates the same adapter
                // in place.
                if (moduleGrid.getAdapter() != null) {
                    updateModules(items);
                }
                else {
                    setupAdapter(items);
                }
            }
            @Override
            protected ArrayList<NavigationItem> doInBackground(Void... voids) {
                // loadNavigationItems reaches the application through getActivity, so the task
                // yields null when the fragment is no longer attached.
                return getActivity() == null ? null : loadNavigationItems();
            }
        };
        task.execute();
    }

    /**
     * The grid is shown only when not loading and no partner home module takes over the page.
     */
    public void updateLoadingState(boolean loading, User user) {
        // The views exist only after onCreateView, so calls made before that change nothing.
        if (loadingBar != null && moduleGrid != null) {
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);

            // The session payload is read only when logged in; a logged-out session never counts
            // as having a partner home module.
            boolean hasHomePageModule =
                    AppSession.isLoggedIn() &&
                            AppSession.getCurrentPayload().getPartnerClient().
                                    hasHomePagePartnerClientModule(user);
            moduleGrid.setVisibility((!loading && !hasHomePageModule) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        moduleGrid = (GridView) rootView.findViewById(R.id.home_module_grid);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.home_loading);
        heroImage = (ImageView) rootView.findViewById(R.id.home_hero_image);

        // The secondary colour is the pre-login tint; applyThemeColors switches it to the primary
        // colour once logged in.
        loadingBar.getIndeterminateDrawable().setColorFilter(HomeTileColors.getSecondaryColor(), PorterDuff.Mode.SRC_IN);

        moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped position indexes the adapter's item list, and both the item and its
                // position go to the callback.
                itemClickListener.onItemClick(adapter.getItem(position), position);
            }
        });

        loadHeroImage(false);

        // A logged-out user sees the spinner and no grid until loadModules runs later with a
        // session.
        if (AppSession.isLoggedIn()) {
            // when there are already items, we just update them
            loadModules();
            applyThemeColors();
        }
        else {
            // show loading indicator when user is not logged in
            updateLoadingState(true, getEssenzaApplication().getCurrentUser());
        }

        // register for the eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering mirrors the guarded registration in onCreateView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers this on the main thread, so the hero image can be swapped directly, here
     * with a cross-fade.
     */
    public void onEventMainThread(HeroImageEvent e) {
        loadHeroImage(true);
    }

    /**
     * A module change re-applies background and spinner colours from HomeTileColors.
     */
    public void onEventMainThread(ModuleChangeEvent e) {
        applyThemeColors();
    }

    /**
     * Only existence is checked; whether the file can be decoded is left to loadHeroImage.
     */
    private boolean hasHeroImageFile() {
        File file = new File(getHeroImagePath());
        return file.exists();
    }

    /**
     * getActivity() must be non-null here. Callers that can run without an activity check it first.
     */
    private EssenzaApplication getEssenzaApplication() {
        return (EssenzaApplication) getActivity().getApplication();
    }

    /**
     * The hero image lives at images/hero.png under the cache directory.
     */
    private String getHeroImagePath() {
        return FileUtility.getCacheDirectory(getActivity()).getPath() + "/images/hero.png";
    }

    private ArrayList<NavigationItem> loadNavigationItems() {
        // Builds the tile list from the partner client's modules for the current user; this runs
        // on the background thread.
        return NavigationItem.getModuleNavigationFromModuleList(AppSession.getCurrentPayload().getPartnerClient().getModules(), getEssenzaApplication().getCurrentUser(), true, false);
    }

    /**
     * newInstance calls this before the fragment is shown.
     */
    public void setItemClickListener(NavigationItemCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
