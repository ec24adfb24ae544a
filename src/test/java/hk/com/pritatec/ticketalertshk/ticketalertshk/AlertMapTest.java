/*
 * Drives the map screen and reads what the map would draw from the lines GoogleMap logs under its
 * tag, together with the OneSignal tags the screen stores. The tests cover markers built from feed
 * posts with their age badges, a reload through the view model, where the camera goes with and
 * without a location fix, the answer to the location permission request, and the local-area toggle
 * with its dialog, box tags and circle, including how a region switched on in settings removes the
 * box.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ToggleButton;

import com.android.volley.NetworkDispatcher;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class AlertMapTest extends AppTestBase {

    /**
     * Grants fine location; with withFix it also sets a last known GPS fix at 22.3,114.18, which
     * the camera and the local box are expected to use.
     */
    private void grantLocation(boolean withFix) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (withFix) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(22.3);
            fix.setLongitude(114.18);
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    private ToggleButton openMap() {
        click(R.id.map_button);
        return activity.findViewById(R.id.localToggleButton);
    }

    /** What the stand-in map logged. */
    private static List<String> log() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            log.add(item.msg);
        }
        return log;
    }

    /** What the stand-in map logged from its last clear on. */
    private static List<String> drawn() {
        List<String> log = log();
        // Keeps only the latest drawing pass. It needs a clear already in the log: otherwise
        // lastIndexOf gives -1 and subList throws.
        return log.subList(log.lastIndexOf("clear"), log.size());
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads, the threads request queues run their
        // network work on.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static void tap(ToggleButton toggle) {
        // Keeps the button pressed while the click runs, as a finger on it would, then drains the
        // main looper so a dialog the click opens is showing.
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        idle();
    }

    @Test
    public void markersCarryTheCategoryIconWithTheAgeBadgeAndAReloadReplacesThem() throws Exception {
        feed.add(post(1, "Fresh", "A", 10, 13, 16, 22.28, 114.15));
        feed.add(post(2, "Hour", "B", 45, 14, 17, 22.31, 114.17));
        feed.add(post(3, "TwoHours", "C", 90, 12, 18, 22.45, 114.16));
        feed.add(post(4, "Old", "D", 150, 12, 19, 22.38, 114.19));
        feed.add(post(5, "NoCategory", "E", 5, 13, 1, 22.27, 114.16));
        start();
        openMap();
        // Five posts but four markers are expected, because the five-minute post in category 1
        // gets none. The height 46 is the 32 px icon plus the 2 px gap plus the 12 px badge. Posts
        // 10, 45 and 90 minutes old get badges 40, 44 and 48 wide; the 150-minute post gets none.
        waitFor(() -> drawn().size() == 5);
        // Category icons are 32x32; the 30-min, 1-hour and 2-hour badges 40, 44 and 48 wide, 12 high, 2 px below.
        assertEquals(List.of("clear", "marker Fresh at 22.28,114.15 icon 40x46", "marker Hour at 22.31,114.17 icon 44x46",
                "marker TwoHours at 22.45,114.16 icon 48x46", "marker Old at 22.38,114.19 icon 32x32"), drawn());

        feed.add(post(6, "New", "F", 1, 13, 16, 22.29, 114.14));
        long volleyThreads = volleyThreads();
        viewModel().reloadData();
        waitFor(() -> drawn().size() == 6);
        // Index 1 is the first marker after the new clear; the one-minute post gets the same
        // 40-wide badge as the ten-minute one.
        assertEquals("marker New at 22.29,114.14 icon 40x46", drawn().get(1));
        // The reload went through the view model's one request queue, starting no more threads.
        assertTrue(volleyThreads() <= volleyThreads);
    }

    @Test
    public void cameraGoesToTheFixAndTheToggleShows() {
        grantLocation(true);
        start();
        ToggleButton toggle = openMap();
        List<String> log = log();
        assertTrue(log.contains("my-location on"));
        assertTrue(log.contains("camera 22.3,114.18 zoom 14.0"));
        assertEquals(View.VISIBLE, toggle.getVisibility());
    }

    @Test
    public void withoutAFixCameraGoesToTheDefaultSpotAndTheToggleStaysHidden() {
        grantLocation(false);
        start();
        ToggleButton toggle = openMap();
        // With no fix the camera falls back to 22.3523,114.187, and the toggle is GONE rather than
        // merely invisible.
        assertTrue(log().contains("camera 22.3523,114.187 zoom 14.0"));
        assertEquals(View.GONE, toggle.getVisibility());
    }

    @Test
    public void thePermissionAnswerReachesTheMap() {
        start();
        openMap();
        assertTrue(log().contains("my-location off"));
        // Nothing has been granted yet, so opening the map logged my-location off and requested
        // fine location; the request code is read back to answer that request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        grantLocation(false);
        // Delivered to the activity, which is expected to pass it on so the map turns my location
        // on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(log().contains("my-location on"));
    }

    @Test
    public void localAreaToggleSetsTheBoxAndCircleThenDeletesThem() throws Exception {
        // Starts with all three region tags and one category tag, to see which of them the box
        // replaces.
        OneSignal.sendTags(new JSONObject().put("hk2", "1").put("kl2", "1").put("nt2", "1").put("parking", "1"));
        grantLocation(true);
        start();
        ToggleButton toggle = openMap();
        tap(toggle);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(toggle.isChecked());
        assertFalse(storedTags().has("minlat"));
        tap(toggle);
        answer(AlertDialog.BUTTON_POSITIVE);
        JSONObject tags = storedTags();
        assertEquals(22.3 - 0.008983, tags.getDouble("minlat"), 1e-9);
        assertEquals(22.3 + 0.008983, tags.getDouble("maxlat"), 1e-9);
        assertEquals(114.18 - 0.009711, tags.getDouble("minlon"), 1e-9);
        assertEquals(114.18 + 0.009711, tags.getDouble("maxlon"), 1e-9);
        // Setting the box removes every region tag but keeps category tags such as parking.
        assertFalse(tags.has("hk2") || tags.has("kl2") || tags.has("nt2"));
        assertTrue(tags.has("parking"));
        assertTrue(toggle.isChecked());
        assertTrue(log().contains("circle at 22.3,114.18 radius 1000.0 colour #FFFFFF00"));

        tap(toggle);
        // Switching off deletes the four box keys and leaves only parking.
        assertEquals("{\"parking\":\"1\"}", storedTags().toString());
        assertTrue(log().contains("circle removed"));
        // Opened again, the map shows the box gone.
        ShadowLog.reset();
        toggle = openMap();
        assertFalse(toggle.isChecked());
        assertFalse(log().toString().contains("circle at"));
    }

    @Test
    public void aRegionSwitchedOnInSettingsClearsTheBoxOnTheMap() throws Exception {
        // With the box tags stored before start, the map opens with the toggle on and the circle
        // at the box centre: (22.25+22.75)/2 = 22.5 and (114.0+114.5)/2 = 114.25.
        OneSignal.sendTags(new JSONObject().put("minlat", 22.25).put("maxlat", 22.75).put("minlon", 114.0).put("maxlon", 114.5));
        grantLocation(true);
        start();
        ToggleButton toggle = openMap();
        assertTrue(toggle.isChecked());
        assertTrue(log().toString().contains("circle at 22.5,114.25 radius 1000.0"));
        // A reload of the alerts clears the map, and the circle is drawn again.
        feed.add(post(1, "New", "A", 1, 13, 16, 22.29, 114.14));
        viewModel().reloadData();
        waitFor(() -> drawn().contains("marker New at 22.29,114.14 icon 40x46"));
        assertTrue(drawn().contains("circle at 22.5,114.25 radius 1000.0 colour #FFFFFF00"));

        click(R.id.settings_button);
        click(R.id.hkSwitch);
        // Confirms the dialog that settings shows when a region is switched on over a box; the box
        // keys go and hk2 alone is stored.
        answer(AlertDialog.BUTTON_POSITIVE);
        // Drops earlier circle lines so the reopened map is judged only on what it logs now.
        ShadowLog.reset();
        toggle = openMap();
        assertFalse(toggle.isChecked());
        assertFalse(log().toString().contains("circle at"));
        assertEquals("{\"hk2\":\"1\"}", storedTags().toString());
    }
}
