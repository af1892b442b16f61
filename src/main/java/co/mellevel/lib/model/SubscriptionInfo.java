/*
 * Immutable subscription record; VpnConfig.isVip compares expireTime with
 * System.currentTimeMillis, so it is read as epoch milliseconds.
 */
package co.mellevel.lib.model;

public class SubscriptionInfo {
    private final String type;
    private final long expireTime;

    public SubscriptionInfo(String type, long expireTime) {
        this.type = type;
        this.expireTime = expireTime;
    }

    public String getType() {
        return type;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
