package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Opens the settings screen (the home fragment) and switches between the four screens with the
 * buttons of activity_main. All of them share this activity's AlertViewModel.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before any SimpleDraweeView is inflated.
        Fresco.initialize(this);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            show(SettingsFragment.newInstance());
        }
    }

    public void openSettings(View view) {
        show(SettingsFragment.newInstance());
    }

    public void openList(View view) {
        show(AlertFragment.newInstance());
    }

    public void openMap(View view) {
        show(AlertMapFragment.newInstance());
    }

    public void openSubmit(View view) {
        show(SubmitFragment.newInstance());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
