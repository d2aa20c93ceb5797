/*
 * Loads stored major project records through BottleLoader and fetches each project's icons into
 * the image cache before returning. Entries that are not Project are removed from the list, and
 * the load stays in local storage while the "major_projects" data counts as recently synced.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.BottleLoader;
import au.com.bravarel.cellar.types.Bottle;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Project;

import java.util.Iterator;
import java.util.List;

public class ProjectLoader extends BottleLoader {
    public ProjectLoader(Context context) {
        super(context, MoveCellar.getInstance(context), Project.class.getSimpleName());
    }

    @Override
    public List<Bottle> loadInBackground() {
        // The list from BottleLoader is edited in place through its iterator, so it must support
        // remove.
        List<Bottle> list = super.loadInBackground();
        Cellar cellar = MoveCellar.getInstance(getContext());
        // Force a pre-load of all images in each project before the maps scroll around
        for (Iterator<Bottle> it = list.iterator(); it.hasNext(); ) {
            Bottle bottle = it.next();
            if (bottle instanceof Project) {
                Project p = (Project) bottle;
                // The images will be cached, but we don't need the Bitmap as such
                cellar.getImage(p.getMapIcon(), true);
                cellar.getImage(p.getMenuIconAsString(), true);
            } else {
                it.remove();
            }
        }
        return list;
    }

    @Override
    protected boolean checkLocalOnly() {
        return MoveCellar.getInstance(getContext()).isRecentlySynced("major_projects");
    }

    public static final int ID = R.id.project_loader_id;
}
