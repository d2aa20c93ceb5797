/*
 * Lists traffic cameras grouped by suburb in an expandable list and opens a camera's image screen
 * when one is tapped. onCreateView subscribes to the camera feed, which arrives as a GeoJSON
 * FeatureCollection. parseCameras turns it into the shared mCameras map, after which the adapter
 * is told to refresh and the loading overlay is hidden. CameraListAdapter reads mCameras directly,
 * so group order follows the map's sorted suburb keys. The subscription is held until
 * onDestroyView cancels it.
 */
package au.gov.priravex.tmr.traffic.fragments.cameras;

import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.Feature;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.CameraClient;
import au.gov.priravex.tmr.traffic.model.Camera;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.android.schedulers.AndroidSchedulers;

import org.json.JSONException;

import rx.functions.Func1;

public class CamerasFragment extends Fragment
{
    private static final String TAG = "CamerasFragment";
    private static final int kArrowWidthDp = 16;
    private static final int kArrowMarginDp = 20;
    /**
     * Maps a suburb name to its cameras; the TreeMap keeps suburbs in ascending key order, which
     * is the group order shown. Written by parseCameras on the main thread and read by the
     * adapter.
     */
    private final Map<String, java.util.List<Camera>> mCameras = new TreeMap<>();
    private Subscription mSubscription;

    /**
     * Rebuilds mCameras from scratch: each feature becomes a Camera appended to its suburb's list
     * in feed order. A feature whose JSON cannot be read is logged and skipped, so the rest of the
     * list still loads.
     */
    private void parseCameras(FeatureCollection fc)
    {
        mCameras.clear();

        for(Feature feature : fc.getFeatures())
        {
            try
            {
                Camera camera = Camera.fromFeature(feature);

                java.util.List<Camera> cameraList = mCameras.get(camera.suburb);

                if(cameraList == null)
                {
                    cameraList = new ArrayList<>();
                    mCameras.put(camera.suburb, cameraList);
                }

                cameraList.add(camera);
            }
            catch(JSONException e)
            {
                Log.e(TAG, "Error getting camera info from JSON.", e);
            }
        }
    }

    public static CamerasFragment newInstance()
    {
        return new CamerasFragment();
    }

    public CamerasFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_cameras, container, false);
        ((MainActivity)getActivity()).setBackBtnVisibility(true);

        final ExpandableListView cameraList = (ExpandableListView) view.findViewById(R.id.checkbox_listview);
        final CameraListAdapter adapter = new CameraListAdapter();
        cameraList.setAdapter(adapter);
        // Builds a CameraImageFragment from the tapped camera and adds it over the content frame;
        // returning true marks the click as handled.
        cameraList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
        {
            Camera camera = (Camera) adapter.getChild(groupPosition, childPosition);
            Fragment fragment = CameraImageFragment.newInstance(camera.name, camera.imageUrl, camera.coordinates);
            // Show the selected camera's image in the content frame, on the back stack
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .add(R.id.content_frame, fragment, "camera_image")
                    .addToBackStack(null)
                    .commit();

            return true;
        });

        // Indicator bounds need the list's measured width, which is known only after layout, so
        // this runs on the first global layout and then unregisters itself. The arrow is 16 dp
        // wide and sits 20 dp from the right edge: with a 1080 px wide list at density 3, start is
        // 1080 - 108 = 972 and end is 1080 - 60 = 1020.
        cameraList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // applyDimension returns a float; the intValue calls below truncate it toward
                // zero.
                Func1<Integer, Float> dpToPixels = dp -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

                int arrowStart = cameraList.getWidth() - dpToPixels.call(kArrowWidthDp + kArrowMarginDp).intValue();
                int arrowEnd = cameraList.getWidth() - dpToPixels.call(kArrowMarginDp).intValue();

                cameraList.setIndicatorBoundsRelative(arrowStart, arrowEnd);
                cameraList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // The feed is fetched on the IO scheduler and handled on the main thread, so mCameras is
        // only touched there. On error the failure is only logged and the overlay stays visible.
        mSubscription = new CameraClient().getCameras()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fc ->
                        {
                            parseCameras(fc);
                            adapter.notifyDataSetChanged();
                            view.findViewById(R.id.overlay).setVisibility(View.GONE);
                        },
                        e -> Log.e(TAG, "Error getting camera list.", e));

        MainActivity activity = (MainActivity)getActivity();
        View contentFrame = view.findViewById(R.id.main_activity_content_frame);
        view.setOnTouchListener(activity.getGestureListener());
        contentFrame.setOnTouchListener(activity.getGestureListener());
        activity.setBackBtnVisibility(true);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling here stops a late result from updating the adapter and overlay of a view that
        // is gone; nulling the field lets a second call skip the unsubscribe.
        if(mSubscription != null)
        {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        super.onDestroyView();
    }

    /**
     * Exposes mCameras as groups (suburbs) and children (the cameras in each suburb) without
     * copying it, so notifyDataSetChanged is enough after parseCameras.
     */
    class CameraListAdapter extends BaseExpandableListAdapter
    {
        /**
         * Walks the entry set in key order to the suburb at groupPosition, so each lookup takes
         * time linear in the group index; returns null when the position is past the end.
         */
        private Map.Entry<String, java.util.List<Camera>> getCameras(int groupPosition)
        {
            int i = 0;
            for (Map.Entry<String, java.util.List<Camera>> cameras : mCameras.entrySet())
            {
                if (i++ == groupPosition)
                {
                    return cameras;
                }
            }
            return null;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            Map.Entry<String, java.util.List<Camera>> cameras = getCameras(groupPosition);
            return (cameras != null) ? cameras.getValue().get(childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Packs the group into the high bits and the child into the low 16 bits: group 2,
            // child 3 gives 2 << 16 | 3 = 131075. Ids stay distinct while childPosition is below
            // 65536.
            return groupPosition << 16 | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_camera, parent, false);
            }

            TextView camName = (TextView) convertView.findViewById(R.id.camera_name);
            Map.Entry<String, java.util.List<Camera>> cameras = getCameras(groupPosition);
            if (cameras != null)
            {
                Camera camera = cameras.getValue().get(childPosition);
                // Shows only the part of the name after the first " - ": "Suburb - North Rd" gives
                // "North Rd", and "A - B - C" gives "B - C" because the leading group is lazy. A
                // name with no " - " is shown whole.
                Matcher m = Pattern.compile(".*? - (.*)", Pattern.CASE_INSENSITIVE).matcher(camera.name);
                camName.setText(m.matches() ? m.group(1) : camera.name);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            Map.Entry<String, java.util.List<Camera>> cameras = getCameras(groupPosition);
            return (cameras != null) ? cameras.getValue().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return getCameras(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return mCameras.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_camera_suburb, parent, false);
            }

            TextView suburb = (TextView) convertView.findViewById(R.id.suburb);
            Map.Entry<String, java.util.List<Camera>> cameras = getCameras(groupPosition);
            if (cameras != null)
            {
                suburb.setText(cameras.getKey());
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids come from positions, which can shift when parseCameras rebuilds the map, so they
            // are not stable.
            return false;
        }
    }
}
