// Stand-in for the rate library's prompt rules: per scene, the prompt stops once the user rated
// and shows at most once a day.
package co.mellevel.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

public class RateHelper {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE);
    }

    public static boolean isRated(Context context, String scene) {
        return prefs(context).getBoolean("rated_" + scene, false);
    }

    public static boolean canShow(Context context, String scene) {
        return !DateUtils.isToday(prefs(context).getLong("shown_" + scene, 0));
    }

    public static RateDialog createDialog(Context context, String scene) {
        if (isRated(context, scene)) return null;
        prefs(context).edit().putLong("shown_" + scene, System.currentTimeMillis()).apply();
        Bundle args = new Bundle();
        args.putString("scene", scene);
        RateDialog dialog = new RateDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
