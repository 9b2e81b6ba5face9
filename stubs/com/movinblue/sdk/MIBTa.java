// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
package com.movinblue.sdk;

/** The key applet (TA) that the SDK installs for the user. */
public final class MIBTa {
    public enum InstallationStatus { INSTALLED }
}
