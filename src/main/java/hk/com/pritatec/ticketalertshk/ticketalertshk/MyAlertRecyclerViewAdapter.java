/*
 * Keeps the full alert list plus one sublist per area (HK, KL, NT), and shows one of those lists
 * in a RecyclerView based on the selected area. updateData rebuilds the sublists and then
 * reapplies the current area through changeArea. changeArea points the displayed list at the
 * matching list and calls notifyDataSetChanged. onBindViewHolder fills each row with the title,
 * the formatted time and author, the area and category icons and the featured image, and passes
 * row clicks to mListener when it is set.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TicketAlert} and makes a call to the
 * specified {@link AlertFragment.OnListFragmentInteractionListener}.
 */
public class MyAlertRecyclerViewAdapter extends RecyclerView.Adapter<MyAlertRecyclerViewAdapter.ViewHolder> {

    /**
     * The list passed to updateData itself, assigned by reference; the AREA_ALL selection displays
     * it directly.
     */
    private List<TicketAlert> mAlerts = new ArrayList<>();
    /**
     * These three sublists are cleared and refilled rather than replaced, because mDisplayAlerts
     * may point at one of them.
     */
    private List<TicketAlert> mHKAlerts = new ArrayList<>();
    private List<TicketAlert> mKLAlerts = new ArrayList<>();
    private List<TicketAlert> mNTAlerts = new ArrayList<>();
    /**
     * Starts at AREA_ALL, so the full list shows until changeArea picks an area.
     */
    private TicketAlert.AlertArea mSelectedArea = TicketAlert.AlertArea.AREA_ALL;
    /**
     * Always refers to one of the four lists above. getItemCount and onBindViewHolder both read
     * it, so it must stay consistent with the last notifyDataSetChanged.
     */
    private List<TicketAlert> mDisplayAlerts = new ArrayList<>();
    private AlertFragment.OnListFragmentInteractionListener mListener;
    private SimpleDateFormat dateFormatPrint = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Splits alerts into the area sublists, then refreshes the display for the current area.
     */
    public void updateData(List<TicketAlert> alerts) {
        mAlerts = alerts;
        mHKAlerts.clear();
        mKLAlerts.clear();
        mNTAlerts.clear();
        // An alert whose Area is AREA_ALL goes into no sublist, so it appears only when AREA_ALL
        // is selected.
        for(TicketAlert alert : alerts) {
            switch (alert.Area){
                case AREA_HK:
                    mHKAlerts.add(alert);
                    break;
                case AREA_KL:
                    mKLAlerts.add(alert);
                    break;
                case AREA_NT:
                    mNTAlerts.add(alert);
                    break;
            }
        }
        // Reapplying the selection makes the display point at the refreshed data and notifies the
        // RecyclerView.
        changeArea(mSelectedArea);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_alert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TicketAlert alert = mDisplayAlerts.get(position);
        holder.mItem = alert;
        holder.mTitleView.setText(alert.Title);
        // Builds "<time> 提供: <author>." with the time in 24-hour year-month-day hour:minute:second
        // form.
        String content = String.format("%s 提供: %s.", dateFormatPrint.format(alert.Time), alert.Author);
        holder.mContentView.setText(content);

        // AREA_ALL has no drawable (its getDrawableInt returns 0), so the icon is hidden.
        // INVISIBLE keeps its space in the row layout.
        if (alert.Area == TicketAlert.AlertArea.AREA_ALL) {
            holder.mAreaImageView.setVisibility(View.INVISIBLE);
        } else {
            holder.mAreaImageView.setVisibility(View.VISIBLE);
            holder.mAreaImageView.setImageResource(alert.Area.getDrawableInt());
        }

        // CAT_NONE likewise maps to drawable 0, so its icon is hidden the same way.
        if (alert.Category == TicketAlert.AlertCategory.CAT_NONE) {
            holder.mCategoryImageView.setVisibility(View.INVISIBLE);
        } else {
            holder.mCategoryImageView.setVisibility(View.VISIBLE);
            holder.mCategoryImageView.setImageResource(alert.Category.getDrawableInt());
        }

        holder.mFeaturedImageView.setImageURI(alert.ImageUri);

        // The click handler reads holder.mItem when the click happens, so a recycled holder
        // reports the alert it currently shows.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDisplayAlerts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mTitleView;
        public final TextView mContentView;
        public final ImageView mAreaImageView;
        public final ImageView mCategoryImageView;
        public final SimpleDraweeView mFeaturedImageView;
        public TicketAlert mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.alert_title);
            mContentView = view.findViewById(R.id.alert_details);
            mAreaImageView = view.findViewById(R.id.area_image_view);
            mCategoryImageView = view.findViewById(R.id.category_image_view);
            mFeaturedImageView = view.findViewById(R.id.featured_image_view);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Switches the displayed list without copying it. Any AlertArea value has a case, so
     * mDisplayAlerts is always reassigned.
     */
    public void changeArea(TicketAlert.AlertArea area) {
        mSelectedArea = area;

        switch (mSelectedArea) {
            case AREA_HK:
                mDisplayAlerts = mHKAlerts;
                break;
            case AREA_KL:
                mDisplayAlerts = mKLAlerts;
                break;
            case AREA_NT:
                mDisplayAlerts = mNTAlerts;
                break;
            case AREA_ALL:
                mDisplayAlerts = mAlerts;
                break;
        }
        // A full data-set notification is used because the whole backing list may have been
        // swapped.
        notifyDataSetChanged();
    }
}
