/*
 * Empty startup hook; calling init has no effect at all.
 */
package app.startup;

public final class AppStartup {

    /**
     * Does nothing.
     */
    public static final void init() {
    }
}
