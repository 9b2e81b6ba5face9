// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
package com.movinblue.sdk;

public final class MIBEnv {
    public enum MIBEnvironment { prod }
}
