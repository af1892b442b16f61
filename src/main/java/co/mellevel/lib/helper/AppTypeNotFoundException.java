/*
 * Checked exception AppTypeProvider throws when no AppType was set.
 */
package co.mellevel.lib.helper;

public class AppTypeNotFoundException extends Exception {
    public AppTypeNotFoundException(String message) {
        super(message);
    }
}
