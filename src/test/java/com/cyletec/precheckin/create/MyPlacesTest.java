/*
 * Drives the venue picker's MY PLACES tab end to end on a signed-in phone, then checks ImageUtil
 * on its own. The long test moves the map camera, types a name, feeds back a camera result and
 * presses Done. It reads the outcome back three ways: the map's markers, the latest dialog, and
 * the server's custom places fetched through place. The helpers keep no state between calls; each
 * looks up the current views again. map searches the activity's fragment tree on every call, so it
 * finds the map only once the picker's map fragment is attached.
 */
package com.cyletec.precheckin.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyletec.precheckin.Accounts;
import com.cyletec.precheckin.R;
import com.cyletec.precheckin.api.venue.VenueAPI;
import com.cyletec.precheckin.host.Phone;
import com.cyletec.precheckin.model.BitmapObject;
import com.cyletec.precheckin.model.Venue;
import com.cyletec.precheckin.util.ImageUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.cyletec.precheckin.create.CreatePreCheckInTest.openPicker;
import static com.cyletec.precheckin.create.CreatePreCheckInTest.tap;
import static com.cyletec.precheckin.create.CreatePreCheckInTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venue picker's MY PLACES tab, a map on which a person saves a place of their own at
 * the map centre, with a photo, renames it and pre-checks in there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class MyPlacesTest {

    @Test
    public void savesAPlaceWithAPhotoRenamesItAndPreChecksInThere() throws Exception {
        // Starts from an empty server so the lookups by name in place see only what this test
        // saves.
        Accounts.resetServer();
        Phone phone = openPicker("alice");
        Activity picker = phone.current();
        tap(picker, "MY PLACES");
        Menu menu = ((Toolbar) picker.findViewById(R.id.toolbar_search_venue)).getMenu();
        // While MY PLACES is the selected tab, the search and filter actions of the shared toolbar
        // stay hidden.
        assertFalse(menu.findItem(R.id.action_search_venue).isVisible());
        assertFalse(menu.findItem(R.id.action_filter_venue).isVisible());
        // The place is saved at the map centre, so the camera is moved at zoom 17 to the point
        // that the marker checks expect later.
        map(picker).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.3745, 4.8951), 17));
        // Lets the camera animation end, so the centre read at Done is the target point and not a
        // spot partway there.
        phone.settle(500, 5000);
        EditText name = picker.findViewById(R.id.enter_my_place_name_content);
        name.setText("Rooftop garden");
        takePhoto(picker);
        picker.findViewById(R.id.txt_done).performClick();
        // Waits for the save round trip and for the dialog that follows it.
        phone.settle(3000, 30000);

        assertMarkerAt(map(picker), 52.3745, 4.8951);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView photo = dialog.findViewById(R.id.imageView);
        // 160 is the width of the bitmap that takePhoto hands back as the camera result, so the
        // dialog shows the captured photo at its own size.
        assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // A non-null photo URL on the server record shows the photo was uploaded with the place.
        assertNotNull(place("Rooftop garden").photoUrl);

        // Tapping the name puts it back in the name box; an empty name is refused.
        tap(dialog.getWindow().getDecorView(), "Rooftop garden");
        assertEquals("Rooftop garden", name.getText().toString());
        // A name made only of a space is treated as empty.
        name.setText(" ");
        TextView done = picker.findViewById(R.id.txt_done);
        assertFalse(done.isEnabled());
        // Done is greyed out; a click that reaches it anyway gets the message.
        done.performClick();
        phone.settle(1000, 10000);
        assertEquals("Please enter the place name", ShadowToast.getTextOfLatestToast());
        // The refused save left the place under its first name.
        assertNotNull(place("Rooftop garden"));
        name.setText("Rooftop bar");
        // Done with a new name on the saved place renames it, and the lookup by the new name
        // confirms the server has it.
        done.performClick();
        phone.settle(3000, 30000);
        assertNotNull(place("Rooftop bar"));

        // The dialog's pre-check-in button leads to a screen that lists the place by its new name.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPreCheckinplaces).performClick();
        phone.settle(3000, 30000);
        assertTrue(phone.texts().contains("Rooftop bar"));
        // Confirming adds the pre-check-in, and the next screen's map then holds a single marker
        // at the place's coordinates.
        phone.current().findViewById(R.id.btnAddPreCheckInOnList).performClick();
        phone.settle(3000, 30000);
        assertMarkerAt(map(phone.current()), 52.3745, 4.8951);

        // A photo taken, then removed, is not uploaded with the next place.
        picker = phone.current();
        // The picker opened again starts on another tab, so MY PLACES must be selected again.
        tap(picker, "MY PLACES");
        ((EditText) picker.findViewById(R.id.enter_my_place_name_content)).setText("Canal bench");
        takePhoto(picker);
        // Reopening the photo menu, removing the photo and cancelling must leave the next save
        // without a photo.
        picker.findViewById(R.id.btn_camera).performClick();
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.btn_remove_photo));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        picker.findViewById(R.id.txt_done).performClick();
        phone.settle(3000, 30000);
        assertNull(place("Canal bench").photoUrl);

        // A photo goes with the place it was saved with; the next place has none.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) picker.findViewById(R.id.enter_my_place_name_content)).setText("Bridge view");
        takePhoto(picker);
        picker.findViewById(R.id.txt_done).performClick();
        phone.settle(3000, 30000);
        // Each save leaves its dialog open, so it is dismissed before the next name is typed.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) picker.findViewById(R.id.enter_my_place_name_content)).setText("Side street");
        picker.findViewById(R.id.txt_done).performClick();
        phone.settle(3000, 30000);
        assertNotNull(place("Bridge view").photoUrl);
        assertNull(place("Side street").photoUrl);

        // A photo app that gives no file path gives no photo.
        picker.findViewById(R.id.btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_image).performClick();
        // The gallery result carries only a content Uri with no file behind it, so no photo is
        // attached and the remove button stays disabled.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/1")));
        picker.findViewById(R.id.btn_camera).performClick();
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btn_remove_photo).isEnabled());
    }

    /** A chosen photo: a tall narrow one is cut to fit, and its resized copy stays in its folder. */
    @Test
    public void tallNarrowPhotoIsCutToFitAndItsCopyStaysInItsFolder() throws Exception {
        // Writes a 300 by 5000 PNG into a subfolder of the cache directory, so the folder of the
        // resized copy can be checked against it.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "com.example.photos");
        folder.mkdirs();
        File photo = new File(folder, "tall.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 5000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapObject chosen = ImageUtil.getBitmapAndLoadImage(photo.getPath(), RuntimeEnvironment.getApplication());
        // The loaded bitmap comes back 1024 pixels wide, not the 300 of the source.
        assertEquals(1024, chosen.bitmap.getWidth());
        // The copy's path must sit in the same folder as the chosen file.
        assertEquals(folder, new File(chosen.path).getParentFile());
    }

    /**
     * Opens the camera option from the photo menu and checks that an image-capture intent was
     * started. It answers with a 160 by 120 bitmap in the data extra, the form a capture intent
     * with no output Uri returns. Callers rely on that 160 width.
     */
    static void takePhoto(Activity picker) {
        picker.findViewById(R.id.btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo).performClick();
        Intent camera = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
    }

    /** The person's own place of that name, as the server has it, or null. */
    static Venue place(String name) {
        // Asks the server for custom places near the Dam Square coordinates and returns the first
        // one whose name matches exactly, case included.
        for (Venue venue : new VenueAPI().getCustomplaces(52.3731, 4.8926).venueObjectList) {
            if (venue.name.equals(name)) {
                return venue;
            }
        }
        return null;
    }

    /**
     * Requires exactly one marker on the map, within a millionth of a degree of the given point,
     * so a stray extra marker also fails.
     */
    static void assertMarkerAt(GoogleMap map, double lat, double lng) {
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(lat, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(lng, markers.get(0).getPosition().longitude, 1e-6);
    }

    /** The map of the venue picker's MY PLACES tab, which holds it as a child fragment. */
    static GoogleMap map(Activity activity) {
        // A one-slot array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                // Only child fragments one level down are searched; if several map fragments
                // match, a later callback overwrites an earlier result.
                if (child instanceof SupportMapFragment) {
                    ((SupportMapFragment) child).getMapAsync(ready -> map[0] = ready);
                }
            }
        }
        // Running the main looper's queued work delivers the getMapAsync callbacks before the slot
        // is read; with no map fragment the result is null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
