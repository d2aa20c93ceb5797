/*
 * Lets the user choose one photo for a report, either by capturing it with a camera app into a
 * temporary file or by picking an image through the system content chooser, and previews it. Both
 * routes end in onActivityResult, which decodes the bitmap, corrects camera shots for EXIF
 * rotation, shows the image and deletes the temporary file. The chosen bitmap lives only in
 * memory: the add button hands it to MainActivity's selected report image and goes back, and on
 * creation the screen preloads whatever MainActivity already holds. The temporary file path is
 * saved in instance state so it survives a recreation while the camera app is open.
 */
package au.gov.priravex.tmr.traffic.fragments.report;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportPhotoFragment extends Fragment {

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int REQUEST_PHOTO_FOR_REPORT = 1;
    private static final int REQUEST_PICTURE_FROM_GALLERY = 2;

    public static final String TAG = "ReportPhotoFragment";

    private View mFragmentView;
    private ImageView mReportImageView;
    private View mNoImageMsg;

    private static final String STATE_CURRENT_IMAGE_PATH = "currentImagePath";

    /**
     * Absolute path of the latest capture file, set by createFileForImageCapture and read when the
     * camera result arrives, both for decoding and for the EXIF rotation.
     */
    private String mCurrentImagePath;
    /**
     * Bitmap shown in the preview; the add button does nothing while it is null.
     */
    private Bitmap mCurrentImage;

    /**
     * createTempFile inserts generated characters between the timestamped prefix and the .jpg
     * suffix, so two captures in the same second still get different files; the path is recorded
     * as a side effect for onActivityResult.
     */
    private File createFileForImageCapture() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "QLDTraffic_" + timeStamp;
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentImagePath = image.getAbsolutePath();
        return image;
    }

    public static ReportPhotoFragment newInstance() {
        return new ReportPhotoFragment();
    }

    /**
     * Rotates an image by the specified number of degrees.
     * @param image Bitmap of original image
     * @param degrees Degrees to rotate
     * @return Bitmap of rotated image
     */
    private Bitmap rotateImage(final Bitmap image, final float degrees) {
        // createBitmap with this matrix produces a new bitmap sized for the rotated frame, so a 90
        // or 270 degree turn swaps the sides, for example 4000 by 3000 becomes 3000 by 4000;
        // filtering smooths the resampled pixels.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * Rotate the image according to the EXIF orientation of the captured file
     */
    private Bitmap rotateImageForDisplay(Bitmap image) {
        // The EXIF data comes from mCurrentImagePath, so this correction only applies to the
        // camera capture file; gallery images are shown as decoded.
        int orientation = 0;
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(mCurrentImagePath);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Log.e(TAG, "error when trying to get exif interface: " + e.getMessage());
            return image;
        }
        // Only the three plain rotation values are handled; undefined, normal and mirrored
        // orientations fall to the default and return the bitmap unchanged, as does a failure to
        // read the EXIF data.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                image = rotateImage(image, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                image = rotateImage(image, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                image = rotateImage(image, 270);
                break;
            default:
                break;
        }
        return image;
    }

    /**
     * Hides the no-image message and tints the add button red when there is an image and black
     * when there is none, so the button's colour matches whether adding will do anything.
     */
    private void setCurrentImage(Bitmap image) {
        mCurrentImage = image;
        mReportImageView.setImageBitmap(mCurrentImage);
        mNoImageMsg.setVisibility(View.GONE);

        TextView addButton = (TextView) mFragmentView.findViewById(R.id.add_btn);
        if (mCurrentImage != null) {
            addButton.setTextColor(getResources().getColor(R.color.traffic_red));
        } else {
            addButton.setTextColor(getResources().getColor(R.color.text_black));
        }
    }

    private void setUpAddButton() {
        mFragmentView.findViewById(R.id.add_btn).setOnClickListener(v -> {
            // With no image the click is ignored; otherwise the bitmap is handed to MainActivity,
            // where the incident screen reads it in onResume, and this screen closes through back
            // handling.
            if (mCurrentImage != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.report_photo_added), Toast.LENGTH_SHORT).show();
                // Set the image we selected in the MainActivity state
                ((MainActivity) getActivity()).setImageSelectedForReport(mCurrentImage);
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Preloads the photo already held by MainActivity so reopening this screen shows the earlier
     * choice; with none, the no-image message stays.
     */
    private void setUpImage() {
        mCurrentImage = ((MainActivity) getActivity()).getImageSelectedForReport();
        if (mCurrentImage != null) {
            setCurrentImage(mCurrentImage);
        }
    }

    private void setUpSelectFromGalleryOption() {
        mFragmentView.findViewById(R.id.select_from_gallery_button).setOnClickListener(v -> {
            Intent selectFromGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            selectFromGalleryIntent.setType("image/*");
            // Checking for a handling activity first avoids the exception startActivityForResult
            // throws when nothing can answer the intent; the user gets a toast instead.
            if (selectFromGalleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(selectFromGalleryIntent, REQUEST_PICTURE_FROM_GALLERY);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.fail_take_photo), Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void setUpTakePhotoButton() {
        mFragmentView.findViewById(R.id.take_photo_button).setOnClickListener(v -> {
            // Ensure that there's a camera activity to handle the Intent.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    File photoFile = createFileForImageCapture();
                    if (photoFile != null) {
                        // We wrap the photo file in a FileProvider URI before passing it to the camera app.
                        Uri photoURI = FileProvider.getUriForFile(
                                getActivity(),
                                "au.gov.priravex.tmr.traffic.fileprovider",
                                photoFile
                        );
                        // With EXTRA_OUTPUT the camera app writes the full image into the file
                        // behind this content URI, so onActivityResult decodes that file rather
                        // than reading the returned intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_PHOTO_FOR_REPORT);
                    } else {
                        Log.e(TAG, "could not create file for image capture");
                        Toast.makeText(getActivity(), getResources().getString(R.string.fail_take_photo), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException ex) {
                    // A file creation failure is logged and shown as a toast.
                    Log.e(TAG, "Error occurred when attempting to create file for photo capture: " + ex.getMessage());
                    Toast.makeText(getActivity(), getResources().getString(R.string.fail_take_photo), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "Could not resolve activity for camera intent");
                Toast.makeText(getActivity(), getResources().getString(R.string.fail_take_photo), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result ends here; for a camera request the file created for it
        // is deleted so no empty capture file is left behind, and the same toast is shown for both
        // request types.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_PHOTO_FOR_REPORT && mCurrentImagePath != null) {
                new File(mCurrentImagePath).delete();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.fail_take_photo_wrong_result_code), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO_FOR_REPORT:
                // The file is deleted right after decoding and display, so the bitmap in memory is
                // the only copy of the capture.
                Bitmap image = BitmapFactory.decodeFile(mCurrentImagePath);
                setCurrentImage(rotateImageForDisplay(image));
                new File(mCurrentImagePath).delete();
                break;
            case REQUEST_PICTURE_FROM_GALLERY:
                // A gallery result with no URI is ignored silently; a URI whose image cannot be
                // loaded shows the wrong-result toast and keeps the previous image.
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    Bitmap galleryImage;
                    try {
                        galleryImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        setCurrentImage(galleryImage);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.fail_take_photo_wrong_result_code), Toast.LENGTH_SHORT).show();
                    }
                }
            default:

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path saved in onSaveInstanceState so that a camera result arriving
        // after recreation still finds its file.
        if (savedInstanceState != null) {
            mCurrentImagePath = savedInstanceState.getString(STATE_CURRENT_IMAGE_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_IMAGE_PATH, mCurrentImagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.report_photo_fragment, container, false);
        // The preview and no-image views are looked up before setUpImage, which calls
        // setCurrentImage and needs both.
        mReportImageView = mFragmentView.findViewById(R.id.report_photo_layout);
        mNoImageMsg = mFragmentView.findViewById(R.id.no_image_txt);
        mFragmentView.findViewById(R.id.report_photo_back_button).setOnClickListener(v -> {
            getActivity().onBackPressed();
        });

        setUpTakePhotoButton();
        setUpSelectFromGalleryOption();
        setUpAddButton();
        setUpImage();

        return mFragmentView;
    }
}
