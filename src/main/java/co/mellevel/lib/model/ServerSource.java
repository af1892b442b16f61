/*
 * parseNodes matches these keys against a node's "source" and falls back to FREE when none
 * matches.
 */
package co.mellevel.lib.model;

/** Where a server is listed; key is its "source" value in the server API. */
public enum ServerSource {
    FREE("free"), VIP("vip"), EXT("ext");

    public final String key;

    ServerSource(String key) {
        this.key = key;
    }
}
