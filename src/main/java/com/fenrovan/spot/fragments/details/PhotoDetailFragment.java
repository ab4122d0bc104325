/*
 * A detail field whose value is one photo file, taken with the camera or picked from the gallery.
 * Tapping the photo button opens a two-item dialog. Taking a photo asks for permissions, then
 * starts a capture intent that writes to a fixed temp file. Picking asks for a read permission,
 * then starts a gallery pick. Both intents start through the activity's startActivityForResult,
 * and their results enter through photoTaken and photoSelected. Every path ends in processPhoto,
 * which shrinks and rotates the image, writes a JPEG into the cache directory, stores it as value,
 * redraws the button and calls valueChanged.
 */
package com.fenrovan.spot.fragments.details;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.util.ExifUtil;
import com.fenrovan.util.IOUtils;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * UI for a photo detail.
 */
public class PhotoDetailFragment extends DetailFragment {
    public final static String TAG = "PhotoDetailFragment";

    /**
     * JPEG quality passed to Bitmap.compress in processPhoto, on its 0–100 scale.
     */
    public final static int IMAGE_QUALITY = 50;
    /**
     * Request codes passed to startActivityForResult; they must differ so a capture result can be
     * told apart from a gallery result.
     */
    public final static int TAKE_PHOTO = 2001;
    public final static int SELECT_PHOTO = 2002;

    static String mCurrentPhotoPath;

    /**
     * Null until onCreateView runs, which is why updatePhotoButton checks it before drawing.
     */
    private ImageButton photoButton;

    /**
     * The processed photo in the cache directory; null until processPhoto succeeds or getValueArgs
     * restores a saved path.
     */
    File value = null;

    /**
     * Only the definition goes into the arguments, so a new instance starts with no value.
     */
    public static PhotoDetailFragment newInstance(DetailDefinition definition) {
        PhotoDetailFragment f = new PhotoDetailFragment();

        f.putDefinitionArgs(definition);

        return f;
    }

    @Override
    public File getValue() {
        return value;
    }

    /**
     * Stores just the path under key "value". A null value writes nothing, so getValueArgs later
     * leaves value as it was.
     */
    protected void putValueArgs(Bundle args, File value) {
        if (value != null) {
            args.putString("value", value.getPath());
        }
    }

    /**
     * Rebuilds value from the saved path. If the view exists, the button is redrawn now; otherwise
     * onCreateView draws the photo when it builds the view.
     */
    @Override
    protected void getValueArgs(Bundle args) {
        if (args.containsKey("value")) {
            value = new File(args.getString("value"));
            updatePhotoButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The parent's state is written first and the path is added to the same bundle.
        super.onSaveInstanceState(outState);
        putValueArgs(outState, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(
                R.layout.fragment_detail_photo, container, false);

        photoButton = rootView.findViewById(R.id.photo_button);

        // Covers a value restored before the view existed.
        if (value != null) {
            photoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap bitmap = BitmapFactory.decodeFile(value.getAbsolutePath());
            photoButton.setImageBitmap(bitmap);
        }

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runPhotoSourcePicker();
            }

        });

        return rootView;
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the dialog is shown under the
     * tag "photoSourcePicker".
     */
    public void runPhotoSourcePicker() {
        this.getActivity().runOnUiThread(() -> {
            PhotoSourcePickerFragment f = new PhotoSourcePickerFragment();
            f.show(this.getActivity().getSupportFragmentManager(), "photoSourcePicker");
        });
    }

    /**
     * Static and tied only to the activity, so results come back to the activity with request code
     * TAKE_PHOTO, not to this fragment.
     */
    private static void takePhoto(final FragmentActivity activity) {
        // We need permission for both camera and writing to storage,
        // which may need to be stored in cache (if configured)

        ArrayList<String> photoPermissions = new ArrayList<>();
        photoPermissions.add(Manifest.permission.CAMERA);
        // The storage write permission is only requested up to API 29; above that only the camera
        // permission is asked for.
        if (Build.VERSION.SDK_INT <= 29) {
            photoPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        RuntimePermission.askPermission(activity, photoPermissions.toArray(new String[photoPermissions.size()]))
                .ask(new PermissionListener() {
                    @Override
                    public void onAccepted(RuntimePermission request, List<String> accepted) {
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // Below API 24 the file goes in as a file:// Uri. From 24 on it
                            // goes through FileProvider with authority "<package>.provider". That
                            // provider must be declared, or getUriForFile throws into the catch
                            // below.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                // getTempPhotoFile may throw IOException, which the catch below
                                // turns into a toast. If it returns null, the intent is still sent
                                // without EXTRA_OUTPUT, and photoTaken later finds no temp file to
                                // process.
                                File temp = getTempPhotoFile(activity.getApplicationContext());
                                if (temp != null) {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
                                } else {
                                    Log.e(TAG, "Could not acquire temp file to capture image");
                                }
                            } else {
                                File temp = getTempPhotoFile(activity.getApplicationContext());
                                if (temp != null) {
                                    Uri tempUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", temp);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                                } else {
                                    Log.e(TAG, "Could not acquire temp file for file provider");
                                }
                            }

                            // Lets the camera app use the FileProvider uri added above.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // On a device with no camera the intent is never started, and the user
                            // sees nothing.
                            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                                activity.startActivityForResult(intent, TAKE_PHOTO);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, String.format("Error attempting to take photo: %s", e.getMessage()));

                            Toast toast = Toast.makeText(activity, "Unable to take photo. Make sure your device has available storage.", Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }

                    @Override
                    public void onDenied(RuntimePermission request, List<String> photoDenied, List<String> photoForeverDenied) {
                        // One toast is shown per denied permission, so denying both camera and
                        // storage shows two toasts.
                        for (String permission : photoDenied) {
                            Log.i(TAG, "Take photo permission denied: " + permission);

                            Toast toast = Toast.makeText(activity, "Camera and storage permissions are required to take a photo.", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Only the camera and storage permissions get a dialog offering the app's
                        // settings; the positive button calls request.goToSettings.
                        for (String permission : photoForeverDenied) {
                            Log.w(TAG, "Take photo permission FOREVER denied: " + permission);

                            if (permission.equals(Manifest.permission.CAMERA)) {
                                // go to settings
                                new AlertDialog.Builder(activity)
                                        .setTitle("Camera Permission Denied")
                                        .setMessage("You must enable the camera permission in Settings. Do you wish to go to Settings?")
                                        .setPositiveButton("yes", (dialog, which) -> {
                                            request.goToSettings();
                                        })
                                        .setNegativeButton("no", (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // go to settings
                                new AlertDialog.Builder(activity)
                                        .setTitle("Storage Permission Denied")
                                        .setMessage("You must enable the storage permission in Settings. Do you wish to go to Settings?")
                                        .setPositiveButton("yes", (dialog, which) -> {
                                            request.goToSettings();
                                        })
                                        .setNegativeButton("no", (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            }
                        }
                    }
                });
    }

    /**
     * Like takePhoto, the result goes back to the activity, this time with request code
     * SELECT_PHOTO.
     */
    private static void selectPhoto(final FragmentActivity activity) {
        // We need permission to read from storage

        String permission = null;
        String desiredPermission = null;
        // Up to API 32 the general storage read permission is requested; from API 33 on, the
        // image-only media permission is requested instead.
        if (Build.VERSION.SDK_INT <= 32) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            desiredPermission = "read external storage permission";
        } else {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
            desiredPermission = "read media images permission";
        }

        // Effectively final copies for use inside the listener

        String finalPermission = permission;
        String finalDesiredPermission = desiredPermission;
        RuntimePermission.askPermission(activity, permission)
                .ask(new PermissionListener() {
                    @Override
                    public void onAccepted(RuntimePermission request, List<String> accepted) {
                        try {
                            Log.d(TAG, "Starting get content intent...");

                            // Picks from the external images collection; the chosen item's uri
                            // comes back in the activity result.
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            i.setType("image/*");

                            activity.startActivityForResult(i, SELECT_PHOTO);
                        } catch (Exception e) {
                            // Unlike takePhoto, a failure here is only logged and the user sees no
                            // toast.
                            Log.e(TAG, String.format("Error attempting to select photo: %s", e.getMessage()));
                        }
                    }

                    @Override
                    public void onDenied(RuntimePermission request, List<String> denied, List<String> forever) {
                        for (String permission : denied) {
                            Log.i(TAG, "Select photo permission denied: " + permission);

                            Toast toast = Toast.makeText(activity, "The " + finalDesiredPermission + " is required to take a photo.", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        for (String permission : forever) {
                            Log.w(TAG, "Select photo permission FOREVER denied: " + permission);

                            // Only the permission that was actually requested gets the settings
                            // dialog.
                            if (permission.equals(finalPermission)) {
                                // go to settings
                                new AlertDialog.Builder(activity)
                                        .setTitle("Gallery Permission Denied")
                                        .setMessage("You must enable the " + finalDesiredPermission + " in Settings. Do you wish to go to Settings?")
                                        .setPositiveButton("yes", (dialog, which) -> {
                                            request.goToSettings();
                                        })
                                        .setNegativeButton("no", (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            }
                        }
                    }
                });
    }

    /**
     * Returns the app cache directory, creating it if missing, or null if it cannot be created.
     * processPhoto writes the final photo here, so a null makes processPhoto fail inside its try
     * and log the error.
     */
    private static File getCameraDir() {
        File file = Spot.instance.getCacheDir();

        boolean success = true;
        if (!file.exists()) {
            success = file.mkdirs();
        }

        if (success) {
            return file;
        } else {
            Log.d(TAG, "Failed to create cache directory.");
            return null;
        }
    }

    /**
     * Computes the same path on every call: Pictures/Camera/temp_photo in the app's external files
     * directory. Because of this, photoTaken can find the capture by calling it again, and each
     * capture or download overwrites the previous one. Returns null when external storage is
     * unavailable or the folder cannot be made.
     */
    private static File getTempPhotoFile(Context context) throws IOException {
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Make sure pictures directory is not null
        if (picturesDir == null) {
            Log.e(TAG, "Pictures directory is null");
            return null;
        }

        // Create any not yet created parent directories to the temp photo file
        File cameraFolder = new File(picturesDir, "Camera");
        if (!cameraFolder.exists()) {
            boolean result = cameraFolder.mkdirs();
            if (!result) {
                Log.e(TAG, "Failed to create directory");
                return null;
            }
        }

        return new File(cameraFolder.getPath() + File.separator + "temp_photo");
    }

    /**
     * Does nothing until both a value and the view exist.
     */
    private void updatePhotoButton() {
        if (value != null && photoButton != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(value.getPath());

            photoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoButton.setImageBitmap(bitmap);
        }
    }

    /**
     * The uri is only logged. The photo itself is read back from the temp file the capture intent
     * was told to write.
     */
    public void photoTaken(Uri uri) {
        Log.d(TAG, "Photo taken " + uri);

        try {
            File tempPhotoFile = getTempPhotoFile(getContext());
            if (tempPhotoFile != null) {
                processPhoto(tempPhotoFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void photoSelected(Uri uri) {

        Log.d(TAG, "Photo selected " + uri);
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};

        // The cursor is queried with the original uri, before the rewrite below.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
            // use the com.google provider, not the com.android provider.
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }

        if (cursor != null) {

            cursor.moveToFirst();

            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            // For the Google gallery provider, the photo is only fetched in the background if the
            // cursor has a DISPLAY_NAME column; otherwise nothing happens.
            if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                column = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                if (column != -1) {
                    downloadSelectedPhoto(uri);
                }
                cursor.close();
            } else {
                // Any other content uri is copied into the temp file and processed into the cache
                // directory. The temp copy is deleted only after processPhoto has returned, so the
                // stored value does not depend on it.
                try {
                    File tempFile = getTempPhotoFile(getContext());
                    if (tempFile != null) {
                        FileOutputStream output = new FileOutputStream(tempFile);
                        InputStream inputStream = getContext().getContentResolver().openInputStream(uri);

                        IOUtils.copyStream(inputStream, output);

                        loadSelectedPhoto(tempFile.getPath());

                        tempFile.delete();
                    } else {
                        Log.e(TAG, "Could not generate temp file for selected image");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error processing selected image: " + e.getLocalizedMessage());
                }

                cursor.close();
            }
        } else {
            // Skip null or empty uris
            if (uri != null && uri.toString().length() > 0) {
                downloadSelectedPhoto(uri);
            }
        }
    }

    /**
     * Returns at once; the task calls processPhoto on the main thread once its copy has finished.
     */
    protected void downloadSelectedPhoto(Uri uri) {
        try {
            DownloadPhotoTask task = new DownloadPhotoTask(getContext());
            task.execute(uri);
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Failed to load selected picasa image file (URI=%s): %s", uri.toString(), e.getMessage()));
            e.printStackTrace();
        }
    }

    protected void loadSelectedPhoto(String filePath) {
        try {
            processPhoto(new File(filePath));
        } catch (Exception e) {
            SpotLogger.e(TAG, String.format("Failed to load selected local image file (filePath=%s): %s", filePath, e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes so the full-size image is never held in memory. The result fits a
     * 1536×1536 box, keeps its aspect ratio, is rotated, and is saved as a timestamped JPEG.
     */
    protected void processPhoto(File tempFile) {

        if (tempFile != null && tempFile.exists()) {

            Log.d(TAG, "Processing temp photo...");

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass fills in only outWidth and outHeight and decodes no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempFile.getPath(), options);

                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                int max = imageWidth > imageHeight ? imageWidth : imageHeight;

                // The longer side divided by 1536. For example, 4032×3024 gives 2.625, which is
                // truncated to inSampleSize 2, so the decoder returns 2016×1512. A scale below 2
                // leaves the image at full size, and the decoder may round other values down to a
                // power of two.
                float scale = (float) max / 1536;

                options.inSampleSize = (int) scale;
                options.inJustDecodeBounds = false;

                Bitmap decoded = BitmapFactory.decodeFile(tempFile.getPath(), options);

                // After the real decode, these hold the sampled size, not the size of the file.
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;

                Matrix m = new Matrix();

                // Scales into the 1536 box and anchors the image at the top-left. For example,
                // 2016×1512 maps to 1536×1152. Images smaller than the box are scaled up to fit as
                // well.
                m.setRectToRect(new RectF(0, 0, imageWidth, imageHeight), new RectF(0, 0, 1536, 1536), Matrix.ScaleToFit.START);

                Bitmap source = Bitmap.createBitmap(decoded, 0, 0, imageWidth, imageHeight, m, true);

                // Gets the temp file's path, so the temp file must still exist at this point.
                Bitmap rotated = ExifUtil.rotateBitmap(tempFile.getPath(), source);

                // Timestamps to the second, so two photos processed within the same second get the
                // same name, and the later one overwrites the earlier.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

                File photoFile = new File(getCameraDir().getPath() + File.separator + "photo_" + df.format(new Date()) + ".jpg");

                // Save photo file
                FileOutputStream photoOutput;

                try {
                    photoOutput = new FileOutputStream(photoFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, String.format("Error attempting to create file for photo: %s", e.getMessage()));
                    return;
                }

                rotated.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, photoOutput);

                try {
                    // If closing fails, the method returns before value is set.
                    photoOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                Log.v(TAG, "Processed file " + photoFile.getAbsolutePath());

                // value changes only once the file has been written and closed; valueChanged then
                // reports the new file through the parent class.
                value = photoFile;
                updatePhotoButton();

                valueChanged(value);
            } catch (Exception e) {
                // Any failure, such as an undecodable file or a null cache directory, leaves value
                // unchanged.
                SpotLogger.e(TAG, "Failed to process photo.", e);
            }
        } else {
            Log.w(TAG, "Temp photo file doesn't exist");
        }
    }

    /**
     * The item position chooses the action: 0 takes a photo and 1 opens the gallery.
     */
    public static class PhotoSourcePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Photo");
            builder.setItems(new String[]{"Take photo", "Select photo from Gallery"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    FragmentActivity activity = getActivity();
                    if (which == 0) {
                        takePhoto(activity);
                    } else if (which == 1) {
                        selectPhoto(activity);
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Inner, not static, because it calls processPhoto on the enclosing fragment.
     */
    class DownloadPhotoTask extends AsyncTask<Uri, Void, Boolean> {

        Context context;

        /**
         * Set in doInBackground and read in onPostExecute.
         */
        File tempFile;

        DownloadPhotoTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            // Only the first uri passed to execute is used.
            Uri uri = uris[0];

            Log.d(TAG, "Downloading selected photo " + uri.toString());

            InputStream stream;
            try {

                tempFile = getTempPhotoFile(context);

                // Google gallery uris are read through the content resolver.
                if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                    stream = context.getContentResolver().openInputStream(uri);
                } else {
                    URL url = new URL(uri.toString());
                    stream = url.openStream();
                }

                OutputStream output = new FileOutputStream(tempFile);

                IOUtils.copyStream(stream, output);

                output.close();

                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to download selected photo: " + e.getMessage());
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, so processPhoto can update the button directly; a failure
            // only shows a toast.
            if (success) {
                processPhoto(tempFile);
            } else {
                Toast toast = Toast.makeText(context, "An error occured downloading photo.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
