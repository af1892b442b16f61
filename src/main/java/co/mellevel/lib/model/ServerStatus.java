/*
 * Named values for the account's status field.
 */
package co.mellevel.lib.model;

/** Status values of the activated account (0 not activated, 1 active). */
public class ServerStatus {
    public static final int DISABLED = 2;
    public static final int MAINTAIN = 3;
}
