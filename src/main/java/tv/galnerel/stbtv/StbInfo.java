/*
 * Collects OS and device build properties plus the app version into one JSON object, and returns
 * it as a string for the page's stbInfoJson call.
 */
package tv.galnerel.stbtv;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class StbInfo {

    public static String GetJson(){

        JSONObject stb_info = new JSONObject();
        // A JSONException ends the puts, and the object is returned with only the fields added
        // before it. A null value, such as a missing os.version, leaves its key out, because
        // JSONObject.put with null removes the key.
        try {
            stb_info.put("os_version", System.getProperty("os.version"));
            stb_info.put("os_version_incremental", android.os.Build.VERSION.INCREMENTAL);
            stb_info.put("os_api_level", android.os.Build.VERSION.SDK_INT);
            stb_info.put("model", Build.MODEL);
            stb_info.put("product", Build.PRODUCT);
            stb_info.put("release", android.os.Build.VERSION.RELEASE);
            stb_info.put("brand", android.os.Build.BRAND);
            stb_info.put("display", android.os.Build.DISPLAY);
            stb_info.put("unknown", android.os.Build.UNKNOWN);
            stb_info.put("hardware", android.os.Build.HARDWARE);
            stb_info.put("id", android.os.Build.ID);
            stb_info.put("manufacturer", Build.MANUFACTURER);
            stb_info.put("user", Build.USER);
            stb_info.put("host", Build.HOST);

            stb_info.put("version_code", BuildConfig.VERSION_CODE);
            stb_info.put("version_name", BuildConfig.VERSION_NAME);
        }catch (JSONException e){

        }


        return stb_info.toString();

    }
}
