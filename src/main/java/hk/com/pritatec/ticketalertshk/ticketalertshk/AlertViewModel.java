/*
 * Loads recent alert posts from a configurable feed, parses them into TicketAlert objects and
 * publishes the list through LiveData. It also loads this device's OneSignal tags, moves old
 * region keys to their newer names, and publishes the tags the same way. The constructor starts
 * both loads. Other code triggers new ones through reloadData and feeds tag changes back through
 * updateOneSignalTags, so that every observer sees the same state.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertViewModel extends AndroidViewModel {

    /**
     * The same list instance is cleared, refilled and set on alertLiveData on every response, so
     * observers always receive one shared reference.
     */
    List<TicketAlert> alertArrayList;
    /**
     * Null until the OneSignal callback runs, then an object (empty if OneSignal returned none),
     * replaced on each updateOneSignalTags call.
     */
    public JSONObject oneSignalTags;
    MutableLiveData<List<TicketAlert>> alertLiveData;
    MutableLiveData<JSONObject> oneSignalTagsLiveData;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat iso8601Format;
    private RequestQueue requestQueue;

    public AlertViewModel(Application application){
        super(application);
        alertArrayList = new ArrayList<>();
        oneSignalTags = null;
        alertLiveData = new MutableLiveData<>();
        oneSignalTagsLiveData = new MutableLiveData<>();
        // No time zone is set, so post dates are read in the device's default zone; iso8601Format
        // is in UTC with a literal Z, for the query parameter.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso8601Format.setTimeZone(utc);
        // One queue serves every reload and is stopped when the view model is cleared.
        requestQueue = Volley.newRequestQueue(application.getApplicationContext());
        reloadData();
        loadOnesignalTags();
    }

    public MutableLiveData<List<TicketAlert>> getAlertMutableLiveData(){
        return alertLiveData;
    }

    public MutableLiveData<JSONObject> getTagsMutableLiveData(){
        return oneSignalTagsLiveData;
    }


    public void reloadData(){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // The window is in hours and defaults to 5; with 5, after= is the current time minus five
        // hours, formatted in UTC.
        int customized_hours = settings.getInt(getApplication().getString(R.string.saved_timeperiod_key), 5);
        Date dateBefore = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(customized_hours));
        String feed = settings.getString(getApplication().getString(R.string.saved_feed_key), "https://alerts-feed.example");
        // per_page=100 caps a single reload at 100 posts.
        String urlString = String.format("%s/wp-json/wp/v2/posts?tags=12,13,14&per_page=100&after=%s", feed, iso8601Format.format(dateBefore));

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (urlString, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray resp) {
                        // Cleared before parsing, so a reload replaces the previous alerts instead
                        // of appending to them.
                        alertArrayList.clear();
                        for (int i=0; i<resp.length() ; i++) {
                            try {
                                JSONObject json_obj = resp.getJSONObject(i);
                                JSONArray tags = json_obj.getJSONArray("tags");
                                int[] tagArray = new int[tags.length()];
                                for (int j=0; j< tags.length(); j++){
                                    tagArray[j] = tags.getInt(j);
                                }
                                JSONArray cats = json_obj.getJSONArray("categories");
                                int[] catArray = new int[cats.length()];
                                for (int j=0; j< cats.length(); j++){
                                    catArray[j] = cats.getInt(j);
                                }

                                // Falls back to the current time when the date cannot be parsed,
                                // so such an alert gets the newest age badge on the map.
                                Date date = new Date();
                                try {
                                    date = dateFormat.parse(json_obj.getString("date"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                JSONObject meta = json_obj.getJSONObject("meta");
                                // Only the first category id is kept, and lat/lng default to 0.0.
                                // A missing required field throws JSONException, so only that post
                                // is skipped.
                                TicketAlert alert = new TicketAlert(json_obj.getInt("id"), json_obj.getString("slug"), meta.getString("guest-author"), date, tagArray, catArray[0],
                                        json_obj.optString("featured_image_url"), meta.optDouble("lat", 0.0), meta.optDouble("lng", 0.0));
                                alertArrayList.add(alert);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // setValue needs the main thread; Volley delivers its responses there.
                        alertLiveData.setValue(alertArrayList);
                    } }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
        // With caching off, every reload goes to the network.
        jsonArrayRequest.setShouldCache(false);
        requestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void onCleared() {
        // Stops the shared queue so that no requests remain queued for a cleared view model.
        requestQueue.stop();
    }


    public void loadOnesignalTags(){
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                if (tags != null) {
                    Log.d("debug", tags.toString());
                    oneSignalTags = tags;
                    // The migration runs before the value is posted, so observers only ever see
                    // the newer key names.
                    migrateFromV1();
                }else{
                    Log.d("debug", "No tag available");
                    oneSignalTags = new JSONObject();
                }
                // postValue is used because the OneSignal callback is not assumed to run on the
                // main thread.
                oneSignalTagsLiveData.postValue(oneSignalTags);
            }
        });
    }

    public void updateOneSignalTags(JSONObject tags){
        oneSignalTags = tags;
        // Posting notifies AlertMapFragment, which redraws the toggle and the circle from these
        // tags.
        oneSignalTagsLiveData.postValue(tags);
    }


    /**
     * For each of hk, kl and nt that is present, it sends the old key with an empty value and the
     * new key as "1", and makes the same change in oneSignalTags. OneSignal is called only if at
     * least one key was found.
     */
    private void migrateFromV1(){
        boolean needUpload = false;
        JSONObject uploadTags = new JSONObject();
        try {

            if (oneSignalTags.has("hk")){
                uploadTags.put("hk", "");
                uploadTags.put("hk2", "1");
                oneSignalTags.remove("hk");
                oneSignalTags.put("hk2", "1");
                needUpload = true;
            }
            if (oneSignalTags.has("kl")){
                uploadTags.put("kl", "");
                uploadTags.put("kl2", "1");
                oneSignalTags.remove("kl");
                oneSignalTags.put("kl2", "1");
                needUpload = true;
            }
            if (oneSignalTags.has("nt")){
                uploadTags.put("nt", "");
                uploadTags.put("nt2", "1");
                oneSignalTags.remove("nt");
                oneSignalTags.put("nt2", "1");
                needUpload = true;
            }
            if (needUpload) {
                OneSignal.sendTags(uploadTags);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
