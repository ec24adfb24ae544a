/*
 * Checks the settings screen against the tags stored through OneSignal and the view model's copy
 * of them. It covers old region tags renamed at start, each switch adding or removing its tag, the
 * dialog shown before a region replaces a local box, and the time period saved to preferences and
 * applied to the loaded alerts. The string comparisons cover the whole stored JSON, so key order
 * counts as well.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.Switch;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends AppTestBase {

    private boolean isOn(int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    @Test
    public void v1TagsBecomeV2AtStart() throws Exception {
        // hk and nt are expected to become hk2 and nt2, while parking, which is not a region,
        // keeps its name.
        OneSignal.sendTags(new JSONObject().put("hk", "1").put("nt", "1").put("parking", "1"));
        start();
        assertEquals("{\"hk2\":\"1\",\"nt2\":\"1\",\"parking\":\"1\"}", storedTags().toString());
        assertFalse(viewModel().oneSignalTags.has("hk"));
        assertTrue(isOn(R.id.hkSwitch) && isOn(R.id.ntSwitch) && isOn(R.id.parkingSwitch));
        assertFalse(isOn(R.id.klSwitch) || isOn(R.id.speedingSwitch));
    }

    @Test
    public void switchesSendTheirTagOnAndOff() {
        start();
        click(R.id.hkSwitch);
        click(R.id.speedingSwitch);
        assertEquals("{\"hk2\":\"1\",\"speeding\":\"1\"}", storedTags().toString());
        assertTrue(isOn(R.id.hkSwitch) && isOn(R.id.speedingSwitch));
        click(R.id.hkSwitch);
        click(R.id.speedingSwitch);
        assertEquals("{}", storedTags().toString());
        assertFalse(isOn(R.id.hkSwitch) || isOn(R.id.speedingSwitch));
        // The view model's copy must empty together with the stored tags.
        assertEquals(0, viewModel().oneSignalTags.length());
    }

    @Test
    public void aRegionOverALocalBoxAsksFirst() throws Exception {
        String box = "{\"maxlat\":\"22.31\",\"maxlon\":\"114.19\",\"minlat\":\"22.29\",\"minlon\":\"114.17\"}";
        OneSignal.sendTags(new JSONObject(box));
        start();
        click(R.id.klSwitch);
        // Refused: the box stays exactly as stored and the KL switch goes back off.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(box, storedTags().toString());
        assertFalse(isOn(R.id.klSwitch));
        click(R.id.klSwitch);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"kl2\":\"1\"}", storedTags().toString());
        assertTrue(isOn(R.id.klSwitch));
    }

    @Test
    public void thePeriodIsStoredAskedOfTheFeedAndShownAgain() throws Exception {
        feed.add(post(1, "Recent", "A", 30, 13, 16, 22.28, 114.15));
        feed.add(post(2, "TwoHoursAgo", "B", 120, 13, 16, 22.28, 114.15));
        start();
        // Checks for null first, since the LiveData holds no list before the first load.
        waitFor(() -> viewModel().getAlertMutableLiveData().getValue() != null
                && viewModel().getAlertMutableLiveData().getValue().size() == 2);
        click(R.id.radio_time_onehour);
        // 5 is only getInt's fallback for a missing key; the one-hour button is expected to store
        // 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(activity.getString(R.string.saved_timeperiod_key), 5));
        waitFor(() -> viewModel().getAlertMutableLiveData().getValue().size() == 1);
        assertEquals("Recent", viewModel().getAlertMutableLiveData().getValue().get(0).Title);
        click(R.id.list_button);
        // Leaving and coming back builds a new SettingsFragment, so the checked button has to come
        // from the stored period.
        click(R.id.settings_button);
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_time_onehour)).isChecked());
    }
}
