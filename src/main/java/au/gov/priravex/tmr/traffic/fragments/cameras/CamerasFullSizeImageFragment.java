/*
 * Shows one camera's image on its own screen with a back button, refetching the image every minute
 * while the fragment is resumed. newInstance stores the name and URL as arguments that onCreate
 * reads back. onCreateView builds the refresh task, which onResume starts and onPause stops.
 */
package au.gov.priravex.tmr.traffic.fragments.cameras;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.CameraClient;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;

public class CamerasFullSizeImageFragment extends Fragment
{
    public static final String TAG = "CamFullSizeImage";
    private static final String kKeyCameraName = "camera_name";
    private static final String kKeyImageUrl = "image_url";
    private String mCameraName;
    private String mImgUrl;
    private ImageView mImage;
    private Runnable mRefresh;

    public static CamerasFullSizeImageFragment newInstance(String cameraName, String imgUrl)
    {
        CamerasFullSizeImageFragment fragment = new CamerasFullSizeImageFragment();

        Bundle args = new Bundle();
        args.putString(kKeyCameraName, cameraName);
        args.putString(kKeyImageUrl, imgUrl);

        fragment.setArguments(args);

        return fragment;
    }

    public CamerasFullSizeImageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mCameraName = args.getString(kKeyCameraName);
        mImgUrl = args.getString(kKeyImageUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_full_size_camera_image, container, false);

        // Back button leaves the full size image
        view.findViewById(R.id.back)
                .setOnClickListener(v -> getFragmentManager().popBackStack());

        ((TextView)view.findViewById(R.id.camera_name)).setText(mCameraName);

        final ImageView image = (ImageView) view.findViewById(R.id.camera_image);
        mImage = image;

        // Each run fetches the image on the IO scheduler, sets it on the main thread, and reposts
        // itself to run again 60 seconds later; fetch errors are only logged. The fetch's
        // subscription is not kept, so only the pending callback is removed on pause.
        mRefresh = new Runnable()
        {
            @Override
            public void run()
            {
                new CameraClient().getCameraImage(mImgUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(image::setImageBitmap,
                                e -> Log.e(TAG, "Error getting camera image.", e));

                image.postDelayed(this, 60_000); // 1 minute
            }
        };

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mImage was set in onCreateView, which runs before onResume; post starts the first fetch
        // on the next main-loop pass.
        mImage.post(mRefresh);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes the pending run, ending the refresh chain until the next onResume posts it
        // again.
        mImage.removeCallbacks(mRefresh);
    }
}
