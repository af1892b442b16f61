/*
 * Mutable node that VpnUtils.parseNodes builds from the stored server list. Ports keep their
 * listed order; the first one is the port ConnectivityChecker measures and the one levelKey uses.
 */
package co.mellevel.lib.model;

import java.util.ArrayList;
import java.util.List;

/** One node of the server API's list; level is the last measured signal level (0..4). */
public class VpnNode {
    public String host;
    public String country;
    public String countryCode;
    public String area;
    public int group;
    public ServerSource source;
    public boolean vip;
    public boolean preferred;
    public int mtu;
    public int level;
    private final List<NodePort> ports = new ArrayList<>();

    public List<NodePort> getPorts() {
        return ports;
    }
}
