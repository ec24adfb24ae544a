/*
 * Checks the alert list screen against posts served by the test feed. It covers how each post
 * becomes a row (title, date and author line, area and category icons, featured image), which
 * posts are left out, and how the area radio buttons narrow the rows and then restore them. Both
 * tests go through openList, which waits for the feed's answer before any row is read.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AlertListTest extends AppTestBase {

    /**
     * Rows arrive only after the feed request comes back, so this polls until the adapter holds at
     * least one.
     */
    private RecyclerView openList() throws Exception {
        start();
        click(R.id.list_button);
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Gives null for a position not currently laid out; titles and the assertions below read every
     * row and so need all of them on screen.
     */
    private MyAlertRecyclerViewAdapter.ViewHolder row(RecyclerView list, int position) {
        return (MyAlertRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(row(list, i).mTitleView.getText().toString());
        }
        return titles;
    }

    @Test
    public void rowsShowEachPostAndSkipOneMissingAField() throws Exception {
        JSONObject parking = post(1, "%E6%B3%8A%E8%BB%8A+Caine+Rd", "Ann%21", 10, 13, 16, 22.28, 114.15);
        feed.add(parking);
        feed.add(post(2, "Nathan+Rd", "Bob", 30, 14, 1, 22.31, 114.17));
        JSONObject unknownArea = post(3, "Tai+Po", "Cy", 50, 12, 17, 22.45, 114.16);
        // Replaces the area code with 99 and appends 12, giving tags [99, 12]; the row's area icon
        // is still expected to be hidden, so only the first tag sets the area.
        unknownArea.getJSONArray("tags").put(0, 99).put(12);
        feed.add(unknownArea);
        JSONObject noAuthor = post(4, "Sha+Tin", "Di", 20, 12, 18, 22.38, 114.19);
        // Without guest-author this post is expected to give no row: the titles below hold three
        // of the four posts.
        noAuthor.getJSONObject("meta").remove("guest-author");
        feed.add(noAuthor);
        RecyclerView list = openList();

        assertEquals(List.of("泊車 Caine Rd", "Nathan Rd", "Tai Po"), titles(list));
        MyAlertRecyclerViewAdapter.ViewHolder first = row(list, 0);
        // The content line is the post date with its T replaced by a space, then the author with
        // its percent-escape decoded.
        assertEquals(parking.getString("date").replace('T', ' ') + " 提供: Ann!.", first.mContentView.getText().toString());
        assertEquals(View.VISIBLE, first.mAreaImageView.getVisibility());
        assertEquals(R.drawable.ic_hk, shadowOf(first.mAreaImageView.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_parking, shadowOf(first.mCategoryImageView.getDrawable()).getCreatedFromResId());
        assertTrue(first.mFeaturedImageView.getController().isSameImageRequest(
                Fresco.newDraweeControllerBuilder().setUri(Uri.parse("http://127.0.0.1/img/1.jpg")).build()));
        // CAT_NONE hides the category icon; an area code the app does not know is AREA_ALL, whose icon is hidden.
        assertEquals(View.INVISIBLE, row(list, 1).mCategoryImageView.getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).mAreaImageView.getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).mCategoryImageView.getVisibility());
    }

    @Test
    public void areaChoiceShowsThatAreaAloneThenAllAgain() throws Exception {
        // Area code 13 is expected under HK, 12 under NT, and 14 under neither.
        feed.add(post(1, "Caine+Rd", "Ann", 10, 13, 16, 22.28, 114.15));
        feed.add(post(2, "Nathan+Rd", "Bob", 20, 14, 17, 22.31, 114.17));
        feed.add(post(3, "Tai+Po", "Cy", 30, 12, 18, 22.45, 114.16));
        RecyclerView list = openList();
        click(R.id.radio_area_hk);
        assertEquals(List.of("Caine Rd"), titles(list));
        click(R.id.radio_area_nt);
        assertEquals(List.of("Tai Po"), titles(list));
        click(R.id.radio_area_all);
        assertEquals(List.of("Caine Rd", "Nathan Rd", "Tai Po"), titles(list));
    }
}
