/*
 * Immutable alert record built from raw values. The constructor URL-decodes the title and author,
 * and maps integer codes for area and category to enums through static lookup maps. Unknown codes
 * fall back to AREA_ALL and CAT_NONE. Both enums also supply the drawable id used for their icon.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TicketAlert {
    public final int Id;
    public final String Title;
    public final String Author;
    public final Date Time;
    public final LatLng Coordinate;

    public final AlertArea Area;
    public final AlertCategory Category;

    public final Uri ImageUri;

    /**
     * Code-to-enum lookup maps, filled once in the static block from each enum's values().
     */
    private static final Map<Integer, AlertArea> intToAreaMap = new HashMap<Integer, AlertArea>();
    private static final Map<Integer, AlertCategory> intToCategoryMap = new HashMap<Integer, AlertCategory>();

    static {
        for (AlertArea area : AlertArea.values()) {
            intToAreaMap.put(area.value, area);
        }
        for (AlertCategory category : AlertCategory.values()) {
            intToCategoryMap.put(category.value, category);
        }
    }

    public enum AlertArea {
        /**
         * Each constant's number is the code that areaFromInt accepts. AREA_ALL uses 0 and doubles
         * as the fallback for unknown codes.
         */
        AREA_HK(13), AREA_KL(14), AREA_NT(12), AREA_ALL(0);
        private final int value;
        private AlertArea(int value) {
            this.value = value;
        }

        public int getDrawableInt() {
            switch (this){
                case AREA_HK:
                    return R.drawable.ic_hk;
                case AREA_KL:
                    return R.drawable.ic_kl;
                case AREA_NT:
                    return R.drawable.ic_nt;
            }
            // Reached only for AREA_ALL, which has no icon. The adapter hides the image view in
            // that case.
            return 0;
        }
    }

    public enum AlertCategory {
        /**
         * CAT_NONE (code 1) is also the fallback that categoryFromInt returns for unknown codes.
         */
        CAT_PARKING(16), CAT_SPEEDING(17), CAT_ACCIDENT(18), CAT_BLOCKADE(19), CAT_NONE(1);
        private final int value;
        private AlertCategory(int value) {
            this.value = value;
        }

        public int getDrawableInt() {
            switch (this){
                case CAT_PARKING:
                    return R.drawable.ic_parking;
                case CAT_SPEEDING:
                    return R.drawable.ic_speeding;
                case CAT_ACCIDENT:
                    return R.drawable.ic_accident;
                case CAT_BLOCKADE:
                    return R.drawable.ic_blockade;
            }
            return 0;
        }
    }

    /**
     * For example, 14 gives AREA_KL, while 99 finds no entry and gives AREA_ALL.
     */
    public static AlertArea areaFromInt(int value){
        AlertArea type = intToAreaMap.get(value);
        if (type == null)
            return AlertArea.AREA_ALL;
        return type;
    }

    public static AlertCategory categoryFromInt(int value){
        AlertCategory type = intToCategoryMap.get(value);
        if (type == null)
            return AlertCategory.CAT_NONE;
        return type;
    }

    public TicketAlert(int id, String title, String author, Date time, int[] areaValues, int category, String imagePath, Double latitude, Double longitude) {
        Id = id;
        try {
            // URLDecoder turns "+" into a space and %XX sequences into characters, so "a%20b+c"
            // becomes "a b c". The catch leaves a value undecoded, but UTF-8 is a standard
            // charset.
            title = URLDecoder.decode(title, "UTF-8");
            author = URLDecoder.decode(author, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        Title = title;
        Author = author;
        Time = time;
        // Only the first area code is used. An empty array throws ArrayIndexOutOfBoundsException.
        Area = areaFromInt(areaValues[0]);
        Category = categoryFromInt(category);
        ImageUri = Uri.parse(imagePath);
        // The Double arguments are unboxed, so a null latitude or longitude throws
        // NullPointerException.
        Coordinate = new LatLng(latitude, longitude);
    }
}
