/*
 * One protocol and port pair a node is reached on, read from its "ports" array.
 */
package co.mellevel.lib.model;

public class NodePort {
    public int protocol;
    public int port;
}
