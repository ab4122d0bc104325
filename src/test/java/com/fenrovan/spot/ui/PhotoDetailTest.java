/*
 * Robolectric tests for PhotoDetailFragment inside MainActivity. They cover the picker dialog,
 * camera and gallery results, the download path for URIs the resolver can't query, permission
 * refusals, and save and restore. Each test starts a fresh launcher through an ActivityController,
 * clicks the photo button and picks a row, then answers the started intent with receiveResult,
 * which MainActivity forwards to the fragment. assertProcessed checks the outcome, and its
 * expected sizes show that a processed photo gets its EXIF turn and then has its longest side
 * scaled to 1536 pixels, up or down.
 */
package com.fenrovan.spot.ui;

import static com.fenrovan.spot.TestSupport.jpeg;
import static com.fenrovan.spot.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.fenrovan.spot.R;
import com.fenrovan.spot.fragments.details.PhotoDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {
    private Application app;
    /**
     * Kept so that recreate can replace the activity; anything that must see the new activity goes
     * through controller.get().
     */
    private ActivityController<MainActivity> controller;
    /**
     * The first activity; after controller.recreate it is stale, which is why fragment() goes
     * through the controller.
     */
    private MainActivity activity;
    /**
     * External pictures directory where the fragment keeps temp_photo; photoTaken reads the
     * camera's output from there.
     */
    private File cameraDir;

    @Before
    public void startLauncher() throws ReflectiveOperationException {
        // FileProvider keeps each authority's roots in a static cache, and each test here has
        // other files dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        cameraDir = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
    }

    private PhotoDetailFragment fragment() {
        // Found by container id through the current activity, so after recreation it returns the
        // restored fragment.
        return (PhotoDetailFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.photo_detail);
    }

    private AlertDialog openPicker() {
        activity.findViewById(R.id.photo_button).performClick();
        // Idling the main looper runs the click's posted work, so the dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ShadowActivity.IntentForResult choose(int item) {
        ListView items = openPicker().getListView();
        // performItemClick takes the row view, its position and its id, and the two-row list is
        // laid out by now, so getChildAt finds either row.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        // This is either the photo intent or, when a permission is missing, the permission request
        // intent.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Asserts that the value is a JPEG of that size in the cache dir, shown on the button, and that
     * the launcher has it.
     */
    private void assertProcessed(int width, int height) throws IOException {
        File value = fragment().getValue();
        assertEquals(app.getCacheDir(), value.getParentFile());
        // The name is photo_, eight digits, an underscore, six digits and .jpg.
        assertTrue(value.getName().matches("photo_\\d{8}_\\d{6}\\.jpg"));
        // inJustDecodeBounds fills only outWidth and outHeight and decodes no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(value.getPath(), bounds);
        byte[] start = Arrays.copyOf(Files.readAllBytes(value.toPath()), 2);
        // The file must begin with the JPEG start bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);
        assertEquals(width, bounds.outWidth);
        assertEquals(height, bounds.outHeight);
        ImageButton button = activity.findViewById(R.id.photo_button);
        // The button must show the processed image at its processed height.
        assertEquals(height, ((BitmapDrawable) button.getDrawable()).getBitmap().getHeight());
        // The very object the fragment holds, which MainActivity received through
        // detailValueChanged.
        assertSame(value, activity.photo);
    }

    @Test
    public void photoButtonShowsThePicker() {
        AlertDialog picker = openPicker();

        assertEquals("Photo", shadowOf(picker).getTitle().toString());
        ListView items = picker.getListView();
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Take photo", items.getAdapter().getItem(0));
        assertEquals("Select photo from Gallery", items.getAdapter().getItem(1));
    }

    @Test
    public void takenPhotoIsScaledTurnedAndKept() throws Exception {
        // The permission grant and the camera feature are both set, so choose(0) reaches the
        // camera intent rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        ShadowActivity.IntentForResult camera = choose(0);
        assertEquals(PhotoDetailFragment.TAKE_PHOTO, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT is a content URI under the app's FileProvider authority, so the camera's
        // bytes are written through the content resolver.
        assertEquals("ca.sellarix.edmonton311.provider", output.getAuthority());

        // The camera writes a landscape shot whose EXIF says to turn it by 90 degrees.
        File shot = jpeg(new File(app.getCacheDir(), "shot.jpg"), 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Files.copy(shot.toPath(), out);
        }
        // Null data, as a camera that writes to EXTRA_OUTPUT may return.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Worked: 2000x1000 turned by 90 degrees is 1000x2000; scaling the long side to 1536 is a
        // factor of 0.768, giving 768x1536.
        assertProcessed(768, 1536);
    }

    @Test
    public void photoFromGalleryIsCopiedAndProcessed() throws Exception {
        // Gallery access needs READ_MEDIA_IMAGES.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        ShadowActivity.IntentForResult pick = choose(1);
        assertEquals(PhotoDetailFragment.SELECT_PHOTO, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Orientation 0 writes no EXIF tag, so no turn applies.
        File picked = jpeg(new File(cameraDir, "picked.jpg"), 1000, 3000, 0);
        // A content URI that the resolver can query, so the fragment copies it rather than
        // downloading it.
        Uri uri = FileProvider.getUriForFile(app, "ca.sellarix.edmonton311.provider", picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // Worked: 1000x3000 scaled by 1536/3000, which is 0.512, gives 512x1536.
        assertProcessed(512, 1536);
        // The intermediate copy in cameraDir must be gone once processing ends.
        assertFalse(new File(cameraDir, "temp_photo").exists());
    }

    @Test
    public void photoTheResolverCannotQueryIsDownloaded() throws Exception {
        File remote = jpeg(new File(app.getCacheDir(), "remote.jpg"), 800, 600, 0);
        // A file URI goes down the download path, whose result arrives later through the main
        // looper.
        fragment().photoSelected(Uri.fromFile(remote));
        waitFor(() -> fragment().getValue() != null);
        // Worked: 800x600 has its long side raised to 1536, a factor of 1.92, giving 1536x1152;
        // smaller photos are scaled up too.
        assertProcessed(1536, 1152);

        File kept = fragment().getValue();
        // A missing file fails the download; a toast appears and the earlier value stays.
        fragment().photoSelected(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg")));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occured downloading photo.", ShadowToast.getTextOfLatestToast());
        assertSame(kept, fragment().getValue());

        // The screen turns while a download runs: its failure is still shown.
        ShadowToast.reset();
        fragment().photoSelected(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg")));
        // Replaces the activity and the fragment while the download task is still running.
        controller.recreate();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occured downloading photo.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Answers a permission request as Android does when the user refuses; rationale false is
     * Android's "don't ask again".
     */
    private void refuse(ShadowActivity.IntentForResult ask, boolean rationale) {
        // The permission request intent names the permissions asked for, and the same names go
        // back in the result.
        String[] permissions = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        for (String permission : permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        // A single PERMISSION_DENIED entry is sent, matching the one permission these tests
        // request.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // Drains the main looper so the fragment's toast or dialog appears before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedCameraShowsWhyAndForeverDeniedOffersSettings() {
        ShadowActivity.IntentForResult ask = choose(0);
        // Without the grant, choosing Take photo first requests CAMERA alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        refuse(ask, true);
        assertEquals("Camera and storage permissions are required to take a photo.", ShadowToast.getTextOfLatestToast());
        // After a refusal with rationale, nothing further is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Refused again with no rationale, the fragment offers the app settings instead of asking
        // again.
        refuse(choose(0), false);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera Permission Denied", shadowOf(settings).getTitle().toString());
        assertEquals("You must enable the camera permission in Settings. Do you wish to go to Settings?",
                shadowOf(settings).getMessage().toString());
    }

    @Test
    public void valueSurvivesSaveAndRestore() throws Exception {
        // A 400x300 shot is written to temp_photo in cameraDir, where photoTaken reads the
        // camera's output.
        jpeg(new File(cameraDir, "temp_photo"), 400, 300, 0);
        fragment().photoTaken(null);
        PhotoDetailFragment before = fragment();
        File value = before.getValue();

        // Destroys and rebuilds the activity and fragment, passing saved state through
        // onSaveInstanceState.
        controller.recreate();

        // A new fragment instance, whose value comes back equal from the saved state.
        assertNotSame(before, fragment());
        assertEquals(value, fragment().getValue());
        ImageButton button = controller.get().findViewById(R.id.photo_button);
        // Worked: 400x300 with its long side scaled to 1536 is 1536x1152, so the restored button
        // shows a height of 1152.
        assertEquals(1152, ((BitmapDrawable) button.getDrawable()).getBitmap().getHeight());
    }
}
