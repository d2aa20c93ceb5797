/*
 * Loads project records once the fragment is laid out, turns each one into a two-line list entry
 * with an icon, and hands the same projects to the map. wasLaidOut starts the projects loader,
 * onCreateLoader builds a ProjectLoader, and onLoadFinished keeps only the results that are
 * Project instances for both the menu and the map. Selecting an entry pushes a detail fragment for
 * that project. Any other menu item goes to the parent list fragment.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.loaders.ProjectLoader;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Project;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;

import java.util.ArrayList;
import java.util.List;

public class ProjectsFragment extends IncidentListFragment implements LoaderManager.LoaderCallbacks<List<Bottle>> {

    /**
     * Parcelable menu entry that keeps its Project, so a selection can open that project's detail
     * view.
     */
    public static class ProjectMenuItem extends TwoLineMenuItem {

        public static final Parcelable.Creator<ProjectMenuItem> CREATOR = new SimpleCreator<>(ProjectMenuItem.class);

        private final Project project;

        public ProjectMenuItem(Project project) {
            // The two zero arguments go unchanged to TwoLineMenuItem; the project's title and
            // tagline fill the two text lines.
            super(0, 0, project.getTitle(), project.getTagline());
            this.project = project;
        }

        public ProjectMenuItem(Parcel parcel) {
            super(parcel);
            // Must read in the same order writeToParcel writes: the parent's fields first, then
            // the project.
            this.project = parcel.readParcelable(ProjectMenuItem.class.getClassLoader());
        }

        @Override
        public View createView(View inflatedView, ViewGroup parent) {
            View view = super.createView(inflatedView, parent);
            // The bitmap is fetched before the icon lookup. If the inflated row has no ImageView
            // under android.R.id.icon, the bitmap is dropped and the row shows text only.
            Bitmap bitmap = project.getMenuIcon(view.getContext());
            View icon = view.findViewById(android.R.id.icon);
            if (icon instanceof ImageView) {
                icon.setVisibility(View.VISIBLE);
                ((ImageView) icon).setImageBitmap(bitmap);
            }
            return view;
        }

        public Project getProject() {
            return project;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            // Written after the parent's fields so the Parcel constructor can read it back last.
            parcel.writeParcelable(project, flags);
        }

    }

    @Override
    public Loader<List<Bottle>> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = getActivity();
        // A host that is not MainActivity, or any id other than the projects loader, gets null and
        // no loader.
        if (activity instanceof MainActivity) {
            switch (id) {
                case R.id.loader_projects:
                    return new ProjectLoader(activity);
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<Bottle>> loader, List<Bottle> data) {
        switch (loader.getId()) {
            case R.id.loader_projects:
                // The casts assume the menu is a ListMenu. For example, five results of which
                // three are Projects give three list entries and three map items; the other two
                // are dropped.
                if (data != null) {
                    List<MenuItem> projectMenuItems = new ArrayList<>(data.size());
                    List<Project> projects = new ArrayList<>(data.size());
                    for (Bottle bottle : data) {
                        if (bottle instanceof Project) {
                            projectMenuItems.add(new ProjectMenuItem((Project) bottle));
                            projects.add((Project) bottle);
                        }
                    }
                    ((ListMenu) getMenu()).replace(projectMenuItems);
                    setMapContent(new DisplayableCollection<>(projects));

                } else {
                    // A null result clears the map to an empty collection but leaves the list
                    // entries from any earlier load in place.
                    setMapContent(new DisplayableCollection(0));
                }
                break;
        }

    }

    /**
     * Nothing is released on reset, so the list and map keep the last loaded projects.
     */
    @Override
    public void onLoaderReset(Loader<List<Bottle>> loader) {
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
        if (item instanceof ProjectMenuItem) {
            Project project = ((ProjectMenuItem) item).getProject();
            // Adding the project id to the tag gives each project's detail view its own back-stack
            // entry.
            getCallbacks().pushFragment(this, ViewIncidentFragment.createInstance(project),
                    ViewIncidentFragment.class.getName() + project.getId());
        } else {
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        // Runs after the parent's layout handling, so the menu already exists when results arrive.
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_projects, null, this, false);
    }

}
