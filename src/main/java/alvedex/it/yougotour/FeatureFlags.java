package alvedex.it.yougotour;

public class FeatureFlags {


    /**
     * These are final static, so they cannot change at run time. NotificationReceiver reads
     * enableNotifications.
     */
    public final static Boolean enableNotifications = false;

    public final static Boolean enableLegacyUpload = false;

    /**
     * True turns off LoginActivity's auto-login of a saved group "1" session.
     */
    public final static Boolean skipAutoLogin = false;
}
