// Stand-in for the stat library's online config: each key's value is read as JSON from the remote
// config stand-in, which serves the defaults of the given XML resource.
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfig {
    public static void init(Context context, int defaultsXmlRes) {
        FirebaseRemoteConfig.getInstance().setDefaults(defaultsXmlRes);
    }

    public static JSONObject getConfig(String key) {
        String value = FirebaseRemoteConfig.getInstance().getString(key);
        if (TextUtils.isEmpty(value)) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }
}
