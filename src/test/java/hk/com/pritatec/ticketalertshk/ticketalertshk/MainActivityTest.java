/*
 * Starts the activity, checks that settings is the first screen and visible, then that each button
 * puts its own fragment in the container, ending back on settings.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnSettingsAndOpensEachScreenFromItsButton() {
        start();
        assertTrue(screen() instanceof SettingsFragment);
        assertEquals(View.VISIBLE, screen().getView().getVisibility());
        click(R.id.list_button);
        assertTrue(screen() instanceof AlertFragment);
        click(R.id.map_button);
        assertTrue(screen() instanceof AlertMapFragment);
        click(R.id.submit_button);
        assertTrue(screen() instanceof SubmitFragment);
        click(R.id.settings_button);
        assertTrue(screen() instanceof SettingsFragment);
    }
}
