/*
 * Runs a quick incident report screen over the map. Whenever it resumes or the map camera stops,
 * it reads the centre pin position into the location field, shows a searching label and starts a
 * reverse-geocode loader. The loader's result becomes the address label, or a not-found label and
 * a dialog when the point lies outside the activity's regions. The submit button sends that stored
 * location, plus MainActivity's currently selected photo, through ReportClient on an IO thread and
 * reports the JSON outcome in a dialog. The photo is shared with the photo screen through
 * MainActivity, which calls back through the image-changed listener registered only while this
 * screen is resumed.
 */
package au.gov.priravex.tmr.traffic.fragments.report;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.ReportClient;
import au.gov.priravex.tmr.traffic.loaders.ReverseGeocodeLoader;
import au.gov.priravex.tmr.traffic.util.MapMiddlePinUtil;
import au.gov.priravex.tmr.traffic.util.NetworkUtil;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Screen for a quick incident report at the map's centre pin. The pin position is reverse-geocoded
 * for the label, and the same position is sent when the report is submitted, with the photo added
 * on the photo screen, if any.
 */
public class ReportBasicIncidentFragment extends Fragment implements MainActivity.ReportImageChangedListener {

    /**
     * Root view inflated in onCreateView; the button setup and the photo callback look up their
     * child views through it, so they must run after inflation.
     */
    private View mFragmentView;

    private ProgressBar progressBar;
    /**
     * Pin position from the last geocodeCurrentPinLocation call, or null when no pin position was
     * available; both the geocode result handler and the submit button read it.
     */
    private LatLng location;
    private TextView locationTextView;
    /**
     * Null until the first submit; a later submit replaces it, so onDestroy only stops the latest
     * request.
     */
    private Subscription reportSubscription;

    /**
     * Listen for the finished geocode request. The result of this should
     * be a string which is the nearest named address or street
     */
    private LoaderManager.LoaderCallbacks<String> geocodeCallacks = new LoaderManager.LoaderCallbacks<String>() {
        // Builds the reverse-geocode loader from the arguments that ReverseGeocodeLoader.getArgs
        // produced for the pin position.
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new ReverseGeocodeLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // This reads the location field as it is now, which is the pin position most recently
            // stored by geocodeCurrentPinLocation. With no pin position the label already reads not found.
            if (location == null) {
                return;
            }
            LatLng position = new LatLng(location.latitude, location.longitude);
            // The region check decides first: a point outside the activity's regions gets the
            // dialog and the not-found label even when the geocoder returned an address.
            boolean serviced = ((MainActivity) getActivity()).getRegionManager().isLatLngInRegions(position);
            if (!serviced) {
                showUnservicedAreaDialog();
                locationTextView.setText(R.string.label_location_not_found);
            } else if (data != null && data.length() > 0) {
                locationTextView.setText(data);
            } else {
                locationTextView.setText(R.string.label_location_not_found);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

    /**
     * Get approximate location of the selected location on the map
     */
    private void geocodeCurrentPinLocation() {
        // Re-reading the pin on each call, rather than once, is what lets the camera-idle listener
        // set in onResume move the report location as the user pans the map.
        location = MapMiddlePinUtil.getSelectedLatLng((MainActivity) getActivity());
        if (location != null) {
            locationTextView.setText(R.string.report_hazard_location_searching);
            BasicLoader.startLoader(
                    getLoaderManager(),
                    R.id.geocode_loader,
                    ReverseGeocodeLoader.getArgs(location),
                    geocodeCallacks,
                    false
            );
        } else {
            locationTextView.setText(R.string.label_location_not_found);
        }
    }

    public static ReportBasicIncidentFragment newInstance() {
        return new ReportBasicIncidentFragment();
    }

    /**
     * Checks run in order: a missing pin position stops before the network check, and only a
     * pinned, connected request reaches submitReport; each failure shows a short toast and sends
     * nothing.
     */
    private void setUpSubmitButton(){
        mFragmentView.findViewById(R.id.submit_form).setOnClickListener(v -> {
            if ( location == null ) {
                Toast.makeText(getContext(), R.string.error_no_location_pinned, Toast.LENGTH_SHORT) .show();
                return;
            }

            if (!NetworkUtil.isNetworkConnected(getContext())) {
                Toast.makeText(getContext(), R.string.message_error_no_network_unsubmitted_reports_basic, Toast.LENGTH_SHORT) .show();
                return;
            }

            submitReport();
        });
    }

    private void setUpPhotoButton(){
        mFragmentView.findViewById(R.id.basic_incident_photo_button).setOnClickListener(v ->
                ((MainActivity) getActivity()).pushFragment(this, ReportPhotoFragment.newInstance(), ReportPhotoFragment.TAG));
    }

    /**
     * Called by MainActivity while this screen is resumed and once from onResume; a null bitmap
     * clears the preview.
     */
    @Override
    public void onReportImageChanged(Bitmap imageReport) {
        ((ImageView) mFragmentView.findViewById(R.id.basic_incident_photo)).setImageBitmap(imageReport);
    }

    private void setupInfoButton(){
        ImageButton infoButton = mFragmentView.findViewById(R.id.basic_incident_info_button);
        infoButton.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(getResources().getString(R.string.url_quick_report_info)));
            startActivity(browserIntent);
        });
    }

    private void showErrorMessage(){
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_basic_incident_wasnt_successful)
                .setMessage(R.string.message_basic_incident_wasnt_successful)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Continue leaves the screen through the activity's back handling once the report went
     * through.
     */
    private void showSuccessMessage(){
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_basic_incident_was_successful)
                .setMessage(R.string.message_basic_incident_was_successful)
                .setPositiveButton("Continue", (dialogInterface, i) -> getActivity().onBackPressed())
                .show();
    }

    /**
     * Shown from the geocode handler when the pin lies outside the regions known to the activity's
     * region manager.
     */
    private void showUnservicedAreaDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_basic_incident_wasnt_successful)
                .setMessage(R.string.error_location_not_recognised)
                .setPositiveButton("OK", null)
                .show();
    }

    private void submitReport() {
        // The bar is hidden again on every outcome: after the response is parsed, after a parse
        // failure and in the error callback.
        progressBar.setVisibility(View.VISIBLE);

        ReportClient client ;
        client = new ReportClient();
        // The request runs on the IO scheduler and its results are delivered on the main thread,
        // so the callbacks can change the dialogs and progress bar directly.
        reportSubscription = client .reportLocation(location, ((MainActivity) getActivity()).getImageSelectedForReport())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        JSONObject postingReportResponse = new JSONObject(response.string());
                        // A response that is not JSON or has no isCompleted flag throws and lands
                        // in the catch below, so it counts as a failure just like a false flag.
                        if (postingReportResponse.getBoolean("isCompleted")) {
                            // The photo went with this report; the next one starts without it.
                            ((MainActivity) getActivity()).setImageSelectedForReport(null);
                            showSuccessMessage();
                        } else {
                            showErrorMessage();
                        }
                    } catch (Exception ex) {
                        showErrorMessage();
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }, throwable -> {
                    progressBar.setVisibility(View.INVISIBLE);
                    showErrorMessage();
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.report_basic_incident_fragment, container, false);

        progressBar = mFragmentView.findViewById(R.id.progress_bar_basic_report);

        View backButton = mFragmentView.findViewById(R.id.basic_incident_back_button);
        backButton.setOnClickListener(v -> getActivity().onBackPressed());

        ImageView middlePin = getActivity().findViewById(R.id.default_op_pin);

        MapMiddlePinUtil.positionMiddlePin((MainActivity) getActivity(), middlePin);

        setUpSubmitButton();
        setupInfoButton();
        setUpPhotoButton();

        // Assigned before geocodeCurrentPinLocation, which writes the searching or not-found label
        // into it straight away.
        locationTextView = mFragmentView.findViewById(R.id.basic_incident_location_text);

        geocodeCurrentPinLocation();

        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing keeps a late response from showing dialogs or touching the progress bar
        // after the screen is gone.
        if (reportSubscription != null) {
            reportSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Detaching the pin, the camera-idle listener and the image listener while paused means
        // panning the map behind another screen starts no geocode and photo changes are not pushed
        // here; onResume restores all three.
        super.onPause();
        ((MainActivity) getActivity()).setMapMiddlePinVisibility(false);
        ((MainActivity) getActivity()).setMapOnCameraIdleListener(null);
        ((MainActivity) getActivity()).setReportImageChangedListener(null);
    }

    @Override
    public void onResume() {
        // Registering the camera-idle listener makes every stop of the map re-run
        // geocodeCurrentPinLocation, so both the label and the location to submit follow the pin.
        super.onResume();
        ((MainActivity) getActivity()).setMapMiddlePinVisibility(true);
        ((MainActivity) getActivity()).setMapOnCameraIdleListener(() -> geocodeCurrentPinLocation());
        ((MainActivity) getActivity()).setReportImageChangedListener(this);
        // The photo screen hands its photo over while this screen is paused, so it is read here.
        onReportImageChanged(((MainActivity) getActivity()).getImageSelectedForReport());
    }
}
