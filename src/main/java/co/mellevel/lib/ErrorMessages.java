/*
 * Maps the error codes given to VpnStateListener.onError to short texts; a code without a case,
 * such as 6, gives "Unknown error 6".
 */
package co.mellevel.lib;

public class ErrorMessages {

    public static String getMessage(int code) {
        switch (code) {
            case 2:
                return "No usable server";
            case 3:
                return "The tunnel could not be started";
            case 4:
                return "VPN consent check failed";
            case 5:
                return "VPN consent missing";
            case 7:
                return "Activating";
            default:
                return "Unknown error " + code;
        }
    }
}
