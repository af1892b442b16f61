// Stand-in for the account library's sign-in callback.
package co.mellevel.lib.account.callback;

import co.mellevel.lib.account.manager.AccountInfo;

public interface SignInCallback {
    void onSignInSuccess(AccountInfo user);

    void onSignInFailed(String errMsg);

    void onSignInCancel();

    void onRestoreSuccess();

    void onRestoreFailed(String errMsg);

    void onSignOutSuccess();

    void onSignOutFailed(String errMsg);

    void onSignExpired();
}
