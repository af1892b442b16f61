/*
 * Serializable list row built by copying a VpnNode's display fields, level, VIP and preferred
 * flags and source. Type and id are set afterwards through setters, and two rows count as the same
 * server when their type and host match.
 */
package co.mellevel.lib;

import android.text.TextUtils;

import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.model.VpnNode;

import java.io.Serializable;

/**
 * One row of the server lists. Type 2 is the automatic entry; level 0..4, 0 = busy.
 */
public class ServerInfo implements Serializable {
    private String host;
    private String country;
    private String countryCode;
    private String area = "";
    private int type;
    private int id;
    private int level;
    private boolean vip;
    private boolean preferred;
    private ServerSource source;

    public ServerInfo() {
    }

    /**
     * Copies a snapshot, so later level changes made by a connectivity check do not reach this
     * object; the lists must be rebuilt, as VpnUtils.checkLocalConfig does, to show them.
     */
    public ServerInfo(VpnNode node) {
        host = node.host;
        country = node.country;
        countryCode = node.countryCode;
        area = node.area;
        level = node.level;
        vip = node.vip;
        preferred = node.preferred;
        source = node.source;
    }

    public String getHost() {
        return host;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getArea() {
        return area;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSignalLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public ServerSource getSource() {
        return source;
    }

    public void setServerSource(ServerSource source) {
        this.source = source;
    }

    /**
     * Type is compared too, so the automatic entry and a real server on the same host are not the
     * same; TextUtils.equals treats two null hosts as equal.
     */
    public boolean isSameServer(ServerInfo other) {
        return other != null && type == other.type && TextUtils.equals(host, other.host);
    }
}
