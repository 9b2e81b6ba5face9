// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
package com.movinblue.sdk;

public final class MIBCommand {
    public enum ActionType { LOCK, UNLOCK, DATA_REQUEST }

    public enum CommandStatus { OK, FAILED, TIMEOUT }
}
