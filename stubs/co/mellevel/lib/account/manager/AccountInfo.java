// Stand-in for the account library's signed-in account.
package co.mellevel.lib.account.manager;

public class AccountInfo {
    private final String userId;
    private final String name;

    AccountInfo(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    // A local account has no picture.
    public String getAvatarUrl() {
        return null;
    }
}
