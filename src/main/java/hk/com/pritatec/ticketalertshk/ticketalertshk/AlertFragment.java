/*
 * Shows the alerts of the activity-scoped AlertViewModel in a RecyclerView and narrows them with
 * the area radio buttons. onCreate subscribes alertListUpdateObserver to the view model's
 * LiveData, which passes each new list whole to the adapter. onCreateView attaches that same
 * adapter and sends each radio choice to its changeArea, so the loaded data and the area filter
 * meet only inside the adapter.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The alert list: every alert the activity's AlertViewModel holds, filtered by the chosen area.
 */
public class AlertFragment extends Fragment {

    private AlertViewModel mViewModel;
    /**
     * Built with the fragment rather than with its view, so rows already received stay in it when
     * the view is torn down and inflated again, because onCreateView reattaches this instance.
     */
    private MyAlertRecyclerViewAdapter mAdapter = new MyAlertRecyclerViewAdapter();

    Observer<List<TicketAlert>> alertListUpdateObserver = new Observer<List<TicketAlert>>() {
        @Override
        public void onChanged(final List<TicketAlert> newAlertInfo) {
            mAdapter.updateData(newAlertInfo);
        }
    };

    public static AlertFragment newInstance() {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With getActivity() as the owner, a replaced and newly created fragment gets the view
        // model that already holds the loaded list.
        mViewModel = ViewModelProviders.of(getActivity()).get(AlertViewModel.class);
        // Registered once per fragment instance, with the fragment as lifecycle owner: LiveData
        // hands over its current list when the fragment starts and stops delivering once the
        // fragment is destroyed.
        mViewModel.getAlertMutableLiveData().observe(this, alertListUpdateObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        RadioGroup radioGroupArea = view.findViewById(R.id.radio_area_group);
        radioGroupArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int item) {
                // An id not matched below, such as the all-areas button, keeps AREA_ALL.
                TicketAlert.AlertArea area = TicketAlert.AlertArea.AREA_ALL;
                switch (item) {
                    case R.id.radio_area_hk:
                        area = TicketAlert.AlertArea.AREA_HK;
                        break;
                    case R.id.radio_area_kl:
                        area = TicketAlert.AlertArea.AREA_KL;
                        break;
                    case R.id.radio_area_nt:
                        area = TicketAlert.AlertArea.AREA_NT;
                        break;
                }
                mAdapter.changeArea(area);
            }
        });
        return view;
    }

    /**
     * Named by MyAlertRecyclerViewAdapter, which calls it on a row click when it has a listener.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TicketAlert item);
    }
}
