/*
 * Lets the user turn push tags on or off through OneSignal for three regions and four categories,
 * and choose a time period saved in SharedPreferences. Each switch change sends a tag update with
 * OneSignal.sendTags and shows a spinner. mTagsUpdateHandler then hides the spinner, and either
 * passes the response to the shared AlertViewModel and refreshes the switches, or shows a failure
 * dialog. Switch states come from mViewModel.oneSignalTags. The observer on the view model's tag
 * LiveData refreshes them and makes the view visible. Changing the time period stores the hours
 * and asks the view model to reload data.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Obtained with the activity as scope, so this is the same view model instance that other
     * fragments of that activity receive.
     */
    private AlertViewModel mViewModel;

    private Switch mHkSwitch;
    private Switch mKlSwitch;
    private Switch mNtSwitch;

    private Switch mCatParking;
    private Switch mCatSpeeding;
    private Switch mCatBlockade;
    private Switch mCatAccident;

    private RadioButton mRadioButtonOneHour;
    private RadioButton mRadioButtonThreeHours;
    private RadioButton mRadioButtonFiveHours;

    private ProgressBar mSpinner;

    /**
     * Stays null until onCreateView runs. The tag observer checks it, so tag updates that arrive
     * before the view exists change nothing on screen.
     */
    private View mRootView = null;

    /**
     * Shared by every sendTags call in this fragment. Both callbacks move their UI work onto the
     * main thread.
     */
    private OneSignal.ChangeTagsUpdateHandler mTagsUpdateHandler = new OneSignal.ChangeTagsUpdateHandler() {
        @Override
        public void onSuccess(JSONObject inResponse) {
            hideSpinnerOnMainThread();
            // The response goes to the view model before refreshSwitches, which reads
            // mViewModel.oneSignalTags, so the switches reflect whatever state the view model now
            // holds.
            mViewModel.updateOneSignalTags(inResponse);

            refreshSwitches();
        }

        @Override
        public void onFailure(OneSignal.SendTagsError error) {
            hideSpinnerOnMainThread();
            // The failure dialog is only informational. The switch stays in the state the user
            // set.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getContext())
                            .setTitle("更新失敗")
                            .setMessage("請等一下再嘗試")
                            .show();
                }
            });
        }
    };

    /**
     * Runs when the view model publishes new tags. The work is posted to the main looper because
     * it touches views.
     */
    Observer<JSONObject> tagsUpdateObserver = new Observer<JSONObject>() {
        @Override
        public void onChanged(final JSONObject tags) {
            if (mRootView != null) {
                Handler mainHandler = new Handler(getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshSwitches();
                        // Makes the root view visible once tag data has arrived.
                        mRootView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    /**
     * The arguments bundle is empty; nothing reads from it.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewModel = ViewModelProviders.of(getActivity()).get(AlertViewModel.class);
        // Observed with the fragment as lifecycle owner, so updates stop when the fragment is
        // destroyed.
        mViewModel.getTagsMutableLiveData().observe(this, tagsUpdateObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        mRootView = view;
        mKlSwitch = view.findViewById(R.id.klSwitch);
        mHkSwitch = view.findViewById(R.id.hkSwitch);
        mNtSwitch = view.findViewById(R.id.ntSwitch);

        mCatParking = view.findViewById(R.id.parkingSwitch);
        mCatSpeeding = view.findViewById(R.id.speedingSwitch);
        mCatBlockade = view.findViewById(R.id.blockadeSwitch);
        mCatAccident = view.findViewById(R.id.accidentSwitch);

        mRadioButtonOneHour = view.findViewById(R.id.radio_time_onehour);
        mRadioButtonThreeHours = view.findViewById(R.id.radio_time_threehours);
        mRadioButtonFiveHours = view.findViewById(R.id.radio_time_fivehours);

        RadioGroup radioGroupTime = view.findViewById(R.id.radio_time_group);

        // Maps the checked radio id to a number of hours, stores it, and reloads data. For
        // example, choosing three hours stores 3. An unrecognised id keeps the default of 5.
        radioGroupTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int item) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                        radioGroup.getContext().getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();

                int selectedHour = 5;
                switch (item) {
                    case R.id.radio_time_onehour:
                        selectedHour = 1;
                        break;
                    case R.id.radio_time_threehours:
                        selectedHour = 3;
                        break;
                    case R.id.radio_time_fivehours:
                        selectedHour = 5;
                        break;
                }

                editor.putInt(getString(R.string.saved_timeperiod_key), selectedHour);
                // commit writes synchronously, so the value is already stored when reloadData
                // runs.
                editor.commit();
                mViewModel.reloadData();
            }
        });


        // refreshSwitches calls has() on oneSignalTags, so it only runs here once tags are loaded.
        // Otherwise the tag observer refreshes the switches later.
        if(mViewModel.oneSignalTags != null) {
            refreshSwitches();
        }

        // Listeners are attached after the first refresh.
        setupListeners();
        mSpinner = view.findViewById(R.id.progressBar);
        mSpinner.setVisibility(View.GONE);
        return view;
    }

    /**
     * Checks for a null activity because handler callbacks can arrive after the fragment has been
     * detached.
     */
    private void hideSpinnerOnMainThread(){
        FragmentActivity mainActivity = getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSpinner.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * A switch is checked whenever its key exists in the tags object, whatever the value. The
     * radio choice comes from the saved hours: 1 selects one hour, 3 selects three hours, and any
     * other value, including the default 5 when nothing is saved, selects five hours.
     */
    private void refreshSwitches(){
        FragmentActivity mainActivity = getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject tags = mViewModel.oneSignalTags;
                    mHkSwitch.setChecked(tags.has("hk2"));
                    mKlSwitch.setChecked(tags.has("kl2"));
                    mNtSwitch.setChecked(tags.has("nt2"));

                    mCatParking.setChecked(tags.has("parking"));
                    mCatSpeeding.setChecked(tags.has("speeding"));
                    mCatBlockade.setChecked(tags.has("blockade"));
                    mCatAccident.setChecked(tags.has("accident"));

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                            getContext().getApplicationContext());
                    switch(sharedPref.getInt(getString(R.string.saved_timeperiod_key), 5)) {
                        case 1:
                            mRadioButtonOneHour.toggle();
                            break;
                        case 3:
                            mRadioButtonThreeHours.toggle();
                            break;
                        default:
                            mRadioButtonFiveHours.toggle();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Region switches use the confirming listener because enabling a region may clear the
     * bounding-box tags. Category switches send their change directly.
     */
    private void setupListeners(){
        setupRegionListener(mHkSwitch, "hk2");
        setupRegionListener(mKlSwitch, "kl2");
        setupRegionListener(mNtSwitch, "nt2");

        setupListener(mCatParking, "parking");
        setupListener(mCatSpeeding, "speeding");
        setupListener(mCatBlockade, "blockade");
        setupListener(mCatAccident, "accident");
    }

    /**
     * Checking the switch sends the tag with "1", and unchecking sends it with an empty string.
     * For example, turning parking off sends {"parking":""}.
     */
    private void setupListener(Switch switchObj, final String tag) {
        switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                JSONObject jsonTags = new JSONObject();
                try {
                    if(b)
                        jsonTags.put(tag, "1");
                    else
                        jsonTags.put(tag, "");
                } catch (JSONException e) {
                    // The exception is only logged, and the send below still goes ahead with
                    // whatever was put into jsonTags.
                    e.printStackTrace();
                }
                // The spinner stays visible until mTagsUpdateHandler reports success or failure.
                mSpinner.setVisibility(View.VISIBLE);
                OneSignal.sendTags(jsonTags, mTagsUpdateHandler);

            }
        });
    }

    /**
     * When bounding-box tags exist and a region is being turned on, the user confirms first,
     * because submitRegionUpdate clears those bounds. Choosing no sends nothing and turns the switch
     * back off. Turning a region off, or having no "minlat" tag, sends the change directly.
     */
    private void setupRegionListener(Switch switchObj, final String tag) {
        switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                // Keeps a reference to this listener so the "no" branch can detach it and then
                // reattach the same instance.
                final CompoundButton.OnCheckedChangeListener regionListener = this;
                // Assumes tags are already loaded; a null oneSignalTags here would fail at has().
                JSONObject tags = mViewModel.oneSignalTags;
                // The dialog only appears when turning a region on while a "minlat" tag exists.
                // Turning a region off never asks.
                if(tags.has("minlat") && b) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("接收地區提示")
                            .setMessage("注意︰此功能會關掉附近地區提示")
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    submitRegionUpdate(tag);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Without its listener, turning the switch back sends nothing.
                                    compoundButton.setOnCheckedChangeListener(null);
                                    compoundButton.setChecked(false);
                                    compoundButton.setOnCheckedChangeListener(regionListener);
                                }
                            }).show();
                } else {
                    try {
                        JSONObject jsonTags = new JSONObject();
                        if (b)
                            jsonTags.put(tag, "1");
                        else
                            jsonTags.put(tag, "");
                        mSpinner.setVisibility(View.VISIBLE);
                        OneSignal.sendTags(jsonTags, mTagsUpdateHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends a single update that sets the four bounding-box tags to empty strings and the region
     * tag to "1". For tag "hk2" that is
     * {"minlat":"","maxlat":"","minlon":"","maxlon":"","hk2":"1"}.
     */
    private void submitRegionUpdate(final String tag) {
        try {
            JSONObject jsonTags = new JSONObject();
            jsonTags.put("minlat", "");
            jsonTags.put("maxlat", "");
            jsonTags.put("minlon", "");
            jsonTags.put("maxlon", "");
            jsonTags.put(tag, "1");
            mSpinner.setVisibility(View.VISIBLE);
            OneSignal.sendTags(jsonTags, mTagsUpdateHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
