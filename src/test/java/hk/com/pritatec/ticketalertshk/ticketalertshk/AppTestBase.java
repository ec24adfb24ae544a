package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import feed.FeedServer;

/** Starts MainActivity against the feed's stand-in, with the OneSignal stand-in's tags emptied. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected FeedServer feed;
    protected MainActivity activity;

    @Before
    public void setUpFeedAndTags() throws Exception {
        ShadowLog.reset();
        // Each test has a new Application, but AndroidViewModelFactory keeps the first one in a static.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        OneSignal.getTags(tags -> {
            if (tags != null) {
                List<String> keys = new ArrayList<>();
                tags.keys().forEachRemaining(keys::add);
                OneSignal.deleteTags(keys, null);
            }
        });
        feed = new FeedServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.saved_feed_key), feed.url()).commit();
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    /** A post as the feed serves it, dated minutesAgo before now in the site's (this JVM's) zone. */
    public static JSONObject post(int id, String slug, String author, int minutesAgo, int area, int category, double lat, double lng) throws Exception {
        return new JSONObject()
                .put("id", id).put("slug", slug)
                .put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)))
                .put("tags", new JSONArray().put(area)).put("categories", new JSONArray().put(category))
                .put("featured_image_url", "http://127.0.0.1/img/" + id + ".jpg")
                .put("meta", new JSONObject().put("guest-author", author).put("lat", lat).put("lng", lng));
    }

    protected void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    protected AlertViewModel viewModel() {
        return ViewModelProviders.of(activity).get(AlertViewModel.class);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses a button of the dialog the app showed last. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, as Volley's answers arrive there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
        idle();
    }

    /** The stand-in's stored tags, as OneSignal.getTags hands them over (empty when none). */
    protected static JSONObject storedTags() {
        JSONObject[] stored = {new JSONObject()};
        OneSignal.getTags(tags -> { if (tags != null) stored[0] = tags; });
        return stored[0];
    }
}
