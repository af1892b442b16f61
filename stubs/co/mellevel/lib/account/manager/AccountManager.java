// Stand-in for the account library's Facebook/Google sign-in: no provider is reachable, so
// signing in stores a local placeholder account for the chosen type (1 Facebook, 2 Google) in
// prefs. A restore answers that no purchase exists; signing out clears the account.
package co.mellevel.lib.account.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import co.mellevel.lib.account.callback.SignInCallback;

public class AccountManager {
    private static AccountManager instance;
    private final SharedPreferences prefs;

    private AccountManager(Context context) {
        prefs = context.getSharedPreferences("local_account", Context.MODE_PRIVATE);
    }

    public static AccountManager getInstance(Context context) {
        if (instance == null) instance = new AccountManager(context.getApplicationContext());
        return instance;
    }

    // Provider options (e.g. server auth) mean nothing to a local account.
    public AccountManager configure(boolean option) {
        return this;
    }

    public int getSignInType() {
        return prefs.getInt("type", 0);
    }

    public AccountInfo getAccount() {
        int type = getSignInType();
        if (type == 0) return null;
        return new AccountInfo(prefs.getString("user_id", ""), type == 1 ? "Facebook user" : "Google user");
    }

    public void signIn(Fragment fragment, int type, SignInCallback callback) {
        prefs.edit().putInt("type", type).putString("user_id", String.valueOf(System.currentTimeMillis())).apply();
        callback.onSignInSuccess(getAccount());
    }

    public void reSignIn(Activity activity, SignInCallback callback) {
        if (getSignInType() == 0) {
            callback.onSignInFailed("not signed in");
        } else {
            callback.onSignInSuccess(getAccount());
        }
    }

    public void restorePurchase(Fragment fragment, SignInCallback callback) {
        callback.onRestoreFailed("no purchase");
    }

    public void signOut(Activity activity, SignInCallback callback) {
        prefs.edit().clear().apply();
        callback.onSignOutSuccess();
    }
}
