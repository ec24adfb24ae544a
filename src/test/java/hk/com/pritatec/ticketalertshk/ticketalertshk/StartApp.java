/*
 * Prints one line per row: title, content line, area and category drawable names (or "-" when
 * hidden), and the image URI. print walks the settings view tree depth first and shows each button
 * with its checked state. The posts span ages from 8 to 170 minutes, the three known area codes
 * plus one unknown code, and five different categories.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a user does, under Robolectric, against the feed's stand-in holding a few posts,
 * and prints what the screens show: the settings screen, the alert list, then its rows under HK.
 * Not part of the test run: mvn -q test -Dtest=StartApp
 */
@Config(qualifiers = "w360dp-h800dp")
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        feed.add(post(101, "%E8%A5%BF%E7%92%B0%E5%BE%B7%E8%BC%94%E9%81%93%E8%A5%BF+%E9%81%95%E6%B3%8A", "Ann", 8, 13, 16, 22.286, 114.141));
        feed.add(post(102, "%E5%BD%8C%E6%95%A6%E9%81%93+%E6%B8%AC%E9%80%9F", "Bob", 40, 14, 17, 22.311, 114.171));
        feed.add(post(103, "%E5%A4%A7%E5%9F%94%E5%85%AC%E8%B7%AF+%E8%B7%AF%E9%9A%9C", "Cy", 95, 12, 19, 22.449, 114.168));
        feed.add(post(104, "%E7%81%A3%E4%BB%94+%E6%84%8F%E5%A4%96", "Di", 170, 13, 18, 22.278, 114.173));
        JSONObject unknownArea = post(105, "%E5%85%B6%E4%BB%96", "Ed", 25, 12, 1, 22.35, 114.2);
        // Tags become [99, 12], so the unknown code comes first.
        unknownArea.getJSONArray("tags").put(0, 99).put(12);
        feed.add(unknownArea);

        start();
        System.out.println("== " + getString(R.string.tab_settings));
        print(screen().getView(), "");
        click(R.id.list_button);
        RecyclerView list = activity.findViewById(R.id.list);
        // Rows come from an asynchronous feed request, so printing waits for the first one.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        System.out.println("== " + getString(R.string.tab_list) + ": " + getString(R.string.area_all));
        printRows(list);
        click(R.id.radio_area_hk);
        System.out.println("== " + getString(R.string.tab_list) + ": " + getString(R.string.area_hk));
        printRows(list);
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private static void print(View view, String indent) {
        // CompoundButton is tested before TextView because it is a TextView too; in the other
        // order, switches and radio buttons would print without their state.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println(indent + (button.isChecked() ? "[x] " : "[ ] ") + button.getText());
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void printRows(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a row not laid out, so every row has
            // to fit the 360x800 dp screen set by Config.
            MyAlertRecyclerViewAdapter.ViewHolder row = (MyAlertRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            System.out.println(row.mTitleView.getText() + " | " + row.mContentView.getText() + " | " + icon(row.mAreaImageView)
                    + " | " + icon(row.mCategoryImageView) + " | " + row.mItem.ImageUri);
        }
    }

    private String icon(ImageView view) {
        if (view.getVisibility() != View.VISIBLE) return "-";
        // Reads the resource id the drawable was created from and prints its entry name.
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
