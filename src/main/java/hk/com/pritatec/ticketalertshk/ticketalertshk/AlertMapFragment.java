/*
 * Shows the ticket alerts held in the shared AlertViewModel as icon markers on a Google map. It
 * also lets the user switch on a local notification area: a box about one kilometre around the
 * device, stored as OneSignal tags and drawn as a circle. Alert lists and tag objects arrive
 * through LiveData observers. Anything that draws waits until onMapReady has set mGoogleMap, and
 * onMapReady then replays the alerts and tags that came in earlier. Tag changes go to OneSignal
 * first. The response is handed back to the view model, whose LiveData feeds
 * refreshLocalNotificationUI, and that keeps the toggle and the circle in step with the stored
 * tags.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Latest alert list from the view model; null until the first LiveData delivery, and
     * reloadMarkers draws nothing until both this and mGoogleMap are set.
     */
    private List<TicketAlert> mAlertArrayList;

    private AlertViewModel viewModel;
    GoogleMap mGoogleMap;
    /**
     * Camera target used when getLastLocation yields no location, shown at DEFAULT_ZOOM.
     */
    LatLng mDefaultLocation = new LatLng(22.3523, 114.187);
    public static final int DEFAULT_ZOOM = 14;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 102;
    /**
     * Set true synchronously by getLocationPermission when already granted, otherwise decided
     * later in onRequestPermissionsResult.
     */
    boolean mLocationPermissionGranted;
    String TAG = "AlertMapFragment";
    /**
     * Null until getDeviceLocation gets a result; updateLocationUI resets it to null whenever
     * permission is missing.
     */
    Location mLastKnownLocation;
    FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Degrees per kilometre; multiplied by DISTANCE_FROM_CENTER_KM they give the half-height and
     * half-width of the tag box around the centre.
     */
    private final double KM_TO_LATITUDE = 0.008983; // this is roughly valid for HK
    private final double KM_TO_LONGITUDE_HK = 0.009711; // this is roughly valid for HK
    /**
     * Null exactly when no local area is drawn: showLocalNotificationArea skips drawing while it
     * is set, and hideLocalNotificationArea skips removal while it is null.
     */
    private Circle mLocalNotificationCircle;
    private final double DISTANCE_FROM_CENTER_KM = 1.0;
    private ToggleButton mLocalNotificationToggle;
    private ProgressBar mSpinner;

    /**
     * Replaces the list and redraws at once; before the map exists reloadMarkers returns early and
     * onMapReady draws the stored list instead.
     */
    Observer<List<TicketAlert>> alertListUpdateObserver = new Observer<List<TicketAlert>>() {
        @Override
        public void onChanged(final List<TicketAlert> newAlertInfo) {
            mAlertArrayList = newAlertInfo;
            reloadMarkers();
        }
    };

    /**
     * When the map is not ready yet the update is not lost: onMapReady applies
     * viewModel.oneSignalTags, which holds the same object.
     */
    Observer<JSONObject> tagsUpdateObserver = new Observer<JSONObject>() {
        @Override
        public void onChanged(final JSONObject newTags) {
            if (mGoogleMap != null){
                // shows the changes made at home fragment
                refreshLocalNotificationUI(newTags);
            }

        }
    };

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static AlertMapFragment newInstance() {
        AlertMapFragment fragment = new AlertMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so alerts and tags already loaded for it are
        // shared rather than fetched again. Both observers follow this fragment's lifecycle and
        // deliver only while it is started, after onCreateView has set the toggle.
        viewModel = ViewModelProviders.of(getActivity()).get(AlertViewModel.class);
        viewModel.getAlertMutableLiveData().observe(this, alertListUpdateObserver);
        viewModel.getTagsMutableLiveData().observe(this, tagsUpdateObserver);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Asked here so the answer may already be in when onMapReady calls updateLocationUI and
        // getDeviceLocation.
        getLocationPermission();
    }


    /**
     * The presence of "minlat" alone decides the state. The centre is the midpoint of the stored
     * box: minlat 22.343317 and maxlat 22.361283 give 22.3523, the latitude the box was built
     * around. If another key is missing, the JSONException is only logged and the toggle is still
     * checked.
     */
    private void refreshLocalNotificationUI(JSONObject tags){
        if (tags.has("minlat")){
            try {
                double centerLat = (tags.getDouble("minlat") + tags.getDouble("maxlat")) / 2;
                double centerLon = (tags.getDouble("minlon") + tags.getDouble("maxlon")) / 2;
                LatLng center = new LatLng(centerLat, centerLon);
                showLocalNotificationArea(center);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mLocalNotificationToggle.setChecked(true);
        }else{
            // Guards hideLocalNotificationArea, which also tests the field itself.
            if (mLocalNotificationCircle != null) {
                hideLocalNotificationArea();
            }
            mLocalNotificationToggle.setChecked(false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // The map lives in a child fragment of the inflated layout; getMapAsync calls onMapReady
        // later, after this method has returned.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mSpinner = view.findViewById(R.id.progressBar);
        mSpinner.setVisibility(View.GONE);
        mLocalNotificationToggle = view.findViewById(R.id.localToggleButton);
        mLocalNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only react to user taps. setChecked() calls in refreshLocalNotificationUI and the
                // failure handlers also fire this listener, and they would otherwise re-send or
                // delete tags.
                if (!compoundButton.isPressed()) return;
                if (b) {
                    // The centre is the last location stored by getDeviceLocation, not a fresh
                    // fix.
                    LatLng currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                    tryToEnableLocalNotification(currentLocation);
                }else{
                   disableLocalNotification();
                }
            }
        });
        // When the view is recreated, the map from an earlier onMapReady may still be set, so the
        // stored tags are applied here rather than waiting for a callback.
        if (viewModel.oneSignalTags != null && mGoogleMap != null){
            // indicates if the map is loaded, then show UI immediately
            refreshLocalNotificationUI(viewModel.oneSignalTags);
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned first because every method below and the observers test mGoogleMap before
        // drawing.
        mGoogleMap = googleMap;
        updateLocationUI();
        getDeviceLocation();
        // Draws alerts that arrived before the map was ready.
        reloadMarkers();
        if (viewModel.oneSignalTags != null){
            refreshLocalNotificationUI(viewModel.oneSignalTags);
        }
    }



    /**
     * OneSignal is only changed on the positive answer; the negative answer just unchecks the
     * toggle again.
     */
    private void tryToEnableLocalNotification(final LatLng currentLocation){
        // Sending notification to device's location
        new AlertDialog.Builder(getContext())
                .setTitle("接收現在地點附近提示")
                .setMessage("注意︰此功能會關掉其他地區提示")
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs with the location captured when the toggle was tapped, even if the
                        // dialog stays open for a while.
                        enableLocalNotification(currentLocation);
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // A programmatic change, so the isPressed() guard sends nothing.
                        mLocalNotificationToggle.setChecked(false);
                    }
                })
                .show();
    }


    private void hideSpinnerOnMainThread(){
        FragmentActivity activity = getActivity();
        // Null once the fragment is detached, which can happen before an asynchronous OneSignal
        // callback returns.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mSpinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a lat/lon box around the position. For a centre at 22.3523, 114.187 it gives
     * latitudes 22.343317 to 22.361283 and longitudes 114.177289 to 114.196711. The hk2, kl2 and
     * nt2 tags are sent with empty values in the same call.
     */
    private void enableLocalNotification(final LatLng currentLocation){
        double minLat = currentLocation.latitude - KM_TO_LATITUDE * DISTANCE_FROM_CENTER_KM;
        double maxLat = currentLocation.latitude + KM_TO_LATITUDE * DISTANCE_FROM_CENTER_KM;
        double minLon = currentLocation.longitude - KM_TO_LONGITUDE_HK * DISTANCE_FROM_CENTER_KM;
        double maxLon = currentLocation.longitude + KM_TO_LONGITUDE_HK * DISTANCE_FROM_CENTER_KM;
        // Stays visible until one of the two handlers below hides it.
        mSpinner.setVisibility(View.VISIBLE);
        JSONObject tags = new JSONObject();
        try {
            tags.put("minlat", minLat);
            tags.put("maxlat", maxLat);
            tags.put("minlon", minLon);
            tags.put("maxlon", maxLon);
            tags.put("hk2", "");
            tags.put("kl2", "");
            tags.put("nt2", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OneSignal.sendTags(tags, new OneSignal.ChangeTagsUpdateHandler() {
            @Override
            public void onSuccess(JSONObject inResponse) {
                hideSpinnerOnMainThread();
                // draw a local notification circle
                showLocalNotificationArea(currentLocation);
                // Passes the server's tag set to the view model. Its postValue reaches
                // tagsUpdateObserver, which re-syncs the toggle and the circle with it.
                viewModel.updateOneSignalTags(inResponse);
            }
            @Override
            public void onFailure(OneSignal.SendTagsError error) {
                hideSpinnerOnMainThread();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Puts the toggle back to match the unchanged tags; the isPressed() guard
                        // keeps this from sending anything.
                        mLocalNotificationToggle.setChecked(false);
                        new AlertDialog.Builder(getContext())
                                .setTitle("更新失敗")
                                .setMessage("請等一下再嘗試")
                                .show();
                    }
                });
            }
        });
    }

    private void disableLocalNotification()
    {
        mSpinner.setVisibility(View.VISIBLE);
        // Only the four box keys are removed; region keys set by enableLocalNotification keep
        // whatever values they have.
        OneSignal.deleteTags(Arrays.asList("minlat","maxlat","minlon","maxlon"),new OneSignal.ChangeTagsUpdateHandler() {
            @Override
            public void onSuccess(JSONObject inResponse) {
                hideSpinnerOnMainThread();
                hideLocalNotificationArea();
                // The response lacks "minlat", so the observer then leaves the toggle unchecked.
                viewModel.updateOneSignalTags(inResponse);
            }
            @Override
            public void onFailure(OneSignal.SendTagsError error) {
                hideSpinnerOnMainThread();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Back to checked, because the box tags are still stored.
                        mLocalNotificationToggle.setChecked(true);
                        new AlertDialog.Builder(getContext())
                                .setTitle("取消失敗")
                                .setMessage("請等一下再嘗試")
                                .show();
                    }
                });
            }

        });

    }

    private void showLocalNotificationArea(final LatLng pos){
        // Repeated calls while a circle exists draw nothing. The field is assigned only when the
        // posted runnable runs on the UI thread.
        if (mLocalNotificationCircle != null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                CircleOptions circleOptions = new CircleOptions()
                        .center(pos)
                        .radius(1000) //meter
                        .strokeWidth(10)
                        .strokeColor(android.graphics.Color.YELLOW);

                mLocalNotificationCircle = mGoogleMap.addCircle(circleOptions);
            }
        });

    }

    private void hideLocalNotificationArea(){
        // Nothing to remove; the field is already null.
        if (mLocalNotificationCircle == null) return;


        if (getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mLocalNotificationCircle.remove();
                    // Cleared so a later showLocalNotificationArea call can draw again.
                    mLocalNotificationCircle = null;
                }
            });
        }

    }

    private void reloadMarkers() {
        if (mAlertArrayList == null || mGoogleMap == null) return;
        // clear() drops the previous markers so a reload replaces them instead of adding
        // duplicates. It drops the local-area circle too, so that is drawn again.
        LatLng circleCenter = mLocalNotificationCircle != null ? mLocalNotificationCircle.getCenter() : null;
        mGoogleMap.clear();
        // Must be reset before the redraw, because showLocalNotificationArea returns early while
        // the field still points at the circle that clear() has just removed.
        mLocalNotificationCircle = null;
        if (circleCenter != null) showLocalNotificationArea(circleCenter);
        Log.d("TicketAlert", "size = " + mAlertArrayList.size());
        for(TicketAlert alert : mAlertArrayList) {
            // Alerts with CAT_NONE get no marker.
            if (alert.Category == TicketAlert.AlertCategory.CAT_NONE) continue;

            LatLng coord = alert.Coordinate;
            MarkerOptions options = new MarkerOptions();
            options.position(coord);
            options.title(alert.Title);
            // The icon is built again on every reload, so the age badge is measured against the
            // current time each time.
            Bitmap markerIcon = getCombinedBitmap(alert.Category, alert.Time);
            options.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
            mGoogleMap.addMarker(options);
        }
    }


    /**
     * Returns date2 minus date1 in the given unit; convert truncates toward zero, so 89 minutes 59
     * seconds gives 89 minutes.
     */
    private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

    private Bitmap getTimeBitmap(Date d){
        Resources res = getResources();
        Bitmap timeBitmap = null;
        Date currentTime = new Date();
        // Age in whole minutes. For example, 29 gives the 30-minute badge, 45 the one-hour badge
        // and 119 the two-hour badge. At 120 or more the result is null, and a date in the future
        // gives a negative age that falls into the first branch.
        long diff = getDateDiff(d, currentTime, TimeUnit.MINUTES);
        if (diff < 30){
            timeBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_30mins);
        }else if (diff < 60){ // 1 hour
            timeBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_1hour);
        }else if (diff < 120){ // 2 hours
            timeBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_2hours);
        }
        return timeBitmap;
    }

    /**
     * Stacks the category icon above the age badge. For a 40x40 category icon and a 60x20 badge,
     * the result is 60x62: the icon fills 10..50 horizontally and 0..40 vertically, and the badge
     * fills 0..60 by 42..62. Alerts older than two hours get the plain category icon.
     */
    private Bitmap getCombinedBitmap(TicketAlert.AlertCategory category, Date t){

        Resources res = getResources();
        Bitmap catBitmap = BitmapFactory.decodeResource(res, category.getDrawableInt());
        Bitmap timeBitmap = getTimeBitmap(t);
        if (timeBitmap == null) return catBitmap;
        // Pixel gap between the category icon and the badge.
        int bottomArrowHeight = 2;
        int totalHeight = catBitmap.getHeight() + timeBitmap.getHeight() + bottomArrowHeight;
        int totalWidth = timeBitmap.getWidth();
        Bitmap combinedBitmap = Bitmap.createBitmap(totalWidth,
                totalHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);


        Drawable background = new BitmapDrawable(res, catBitmap);
        Drawable topDrawable = new BitmapDrawable(res, timeBitmap);
        // Centres the category icon horizontally within the badge's width.
        int add_left = (totalWidth - catBitmap.getWidth()) / 2;
        int add_right = totalWidth - add_left;
        background.setBounds(add_left, 0, add_right, catBitmap.getHeight());
        topDrawable.setBounds(0, catBitmap.getHeight() + bottomArrowHeight, totalWidth, totalHeight);

        background.draw(canvas);
        topDrawable.draw(canvas);
        return combinedBitmap;
    }

    private void getLocationPermission()
    {
        // When the permission is not yet granted, the flag stays as it is and the answer arrives
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mLocationPermissionGranted = true;
        }else
        {
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A request made while another is open is cancelled at once with empty arrays, and the
        // open one's answer follows: asking again here would only recurse.
        if (grantResults.length == 0) return;
        // Reset first, so any result other than a grant counts as denied.
        mLocationPermissionGranted = false;
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mLocationPermissionGranted = true;
                }
            }
        }
        // Applies the result to the map; on denial updateLocationUI calls getLocationPermission,
        // which asks again.
        updateLocationUI();
    }

    private void updateLocationUI()
    {
        if (mGoogleMap == null) {
            return;
        }
        try
        {
            if (mLocationPermissionGranted)
            {
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Returning false keeps the map's default behaviour of moving the camera
                        // to the user's location.
                        return false;
                    }
                });
            } else
            {
                mGoogleMap.setMyLocationEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                // Each run without permission asks for it again.
                getLocationPermission();
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void getDeviceLocation()
    {
        try
        {
            // Without permission nothing is fetched: the camera is not moved and the toggle's
            // visibility is not changed.
            if (mLocationPermissionGranted)
            {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // Registered with the activity, so the Task API drops the listener when that
                // activity stops.
                locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            // The toggle is shown only once a location is known.
                            mLocalNotificationToggle.setVisibility(View.VISIBLE);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLastKnownLocation.getLatitude(),
                                            mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                        } else {
                            Log.d(TAG, "Current location is null. Using defaults.");
                            Log.e(TAG, "Exception: %s", task.getException());
                            mGoogleMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                            // Without a known location the my-location button is hidden, even
                            // though permission is granted.
                            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch(SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

}
