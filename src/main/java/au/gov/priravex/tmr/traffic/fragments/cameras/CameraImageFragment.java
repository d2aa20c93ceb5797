/*
 * Shows one traffic camera's name and live image, refreshing the image every minute while the
 * screen is visible and centering the main map on the camera. newInstance packs the name, image
 * URL and location into arguments that onCreate reads back. onCreateView builds a refresh task
 * that reposts itself, which onResume starts and onPause stops. The map zoom in effect at resume
 * is saved so onBackPressed can restore it, and tapping the image opens
 * CamerasFullSizeImageFragment for the same camera.
 */
package au.gov.priravex.tmr.traffic.fragments.cameras;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.CameraClient;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import rx.Subscription;
import rx.schedulers.Schedulers;

import com.google.android.gms.maps.model.LatLng;

import rx.android.schedulers.AndroidSchedulers;

public class CameraImageFragment extends Fragment
{
    private static final String TAG = "CameraImageFragment";
    private static final String kKeyCameraName = "camera_name";
    private static final String kKeyImageUrl = "image_url";
    private static final String kKeyCamLocation = "cam_location";
    private String mCameraName;
    private String mImgUrl;

    /**
     * Zoom restored by zoomToPrevious; it stays at 15 when saveInitialZoom finds no activity or no
     * map.
     */
    private float mPreviousZoom = 15f;

    private LatLng mCamLocation;

    private ImageView mImage;
    private Runnable mRefresh;
    private Subscription mSubscription;

    /**
     * Values go through the arguments Bundle so a fragment recreated by the system gets the same
     * camera back; LatLng is stored as a Parcelable.
     */
    public static CameraImageFragment newInstance(String cameraName, String imgUrl, LatLng location)
    {
        CameraImageFragment fragment = new CameraImageFragment();

        Bundle args = new Bundle();
        args.putString(kKeyCameraName, cameraName);
        args.putString(kKeyImageUrl, imgUrl);
        args.putParcelable(kKeyCamLocation, location);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Runs in onResume before the map is centered on the camera, so the zoom from before this
     * screen is what gets restored.
     */
    private void saveInitialZoom() {
        if(getActivity() == null) return;
        GoogleMap map = ((MainActivity)getActivity()).getMap();
        if(map != null) {
            mPreviousZoom = map.getCameraPosition().zoom;
        }
    }

    /**
     * Jumps back to the saved zoom without animation; does nothing once detached or while the
     * activity has no map.
     */
    private void zoomToPrevious() {
        MainActivity a = (MainActivity) getActivity();
        if (a == null || a.getMap() == null) return;
        a.getMap().moveCamera(CameraUpdateFactory.zoomTo(mPreviousZoom));
    }

    public void onBackPressed() {
        zoomToPrevious();
    }

    public CameraImageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mCameraName = args.getString(kKeyCameraName);
        mImgUrl = args.getString(kKeyImageUrl, "");
        mCamLocation = args.getParcelable(kKeyCamLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_camera_image, container, false);

        ((TextView)view.findViewById(R.id.camera_name)).setText(mCameraName);

        final ImageView image = (ImageView) view.findViewById(R.id.camera_image);
        mImage = image;

        // Each run starts one fetch and schedules the next run 60 seconds later on the image
        // view's handler, so refreshes continue until onPause removes the pending callback. The
        // fetch runs on the IO scheduler and the bitmap is set on the main thread; errors are only
        // logged, and the last image stays shown.
        mRefresh = new Runnable()
        {

            @Override
            public void run()
            {
                // Overwrites the previous subscription, so onPause can cancel only the most recent
                // fetch.
                mSubscription = new CameraClient().getCameraImage(mImgUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(image::setImageBitmap,
                                   e -> Log.e(TAG, "Error getting camera image.", e));

                image.postDelayed(this, 60_000); // 1 minute
            }
        };

        image.setOnClickListener(v ->
        {
            Fragment fragment = CamerasFullSizeImageFragment.newInstance(mCameraName, mImgUrl);
            ((MainActivity) getActivity()).pushWholeScreenFragment(fragment, CamerasFullSizeImageFragment.TAG);
        });

        MainActivity activity = (MainActivity)getActivity();
        View contentFrame = view.findViewById(R.id.main_activity_content_frame);
        // Both the root view and the content frame forward touches to the activity's gesture
        // listener.
        view.setOnTouchListener(activity.getGestureListener());
        contentFrame.setOnTouchListener(activity.getGestureListener());

        activity.setBackBtnVisibility(true);
        activity.setForceDisableTraffic(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        saveInitialZoom();
        MapCameraUtil.centerLocationOnMap(mCamLocation, (MainActivity)getActivity(), 15);
        // mImage was set in onCreateView, which runs before onResume; post starts the first fetch
        // on the next main-loop pass and begins the postDelayed chain.
        mImage.post(mRefresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback ends the refresh chain; unsubscribing drops a fetch still in
        // flight so it cannot set a bitmap after pause.
        mImage.removeCallbacks(mRefresh);
        if (mSubscription != null) mSubscription.unsubscribe();
    }
}
