// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
// lock() and unlock() stand in for the box in the vehicle, which answers at once.
package com.movinblue.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBVehicle {
    public enum IgnitionState { OFF, ON }

    public enum FixedKeyState { DETECTED, NOT_DETECTED }

    final String cidpu;
    private final IgnitionState ignition;
    private final FixedKeyState fixedKey;
    private final boolean reachable;
    private final boolean answers;
    boolean locked;

    /** One key of mib-keys.json: {"cidpu": "AB-101", "ignition": "OFF", "fixedKey": "DETECTED", "reachable": true}; "answers": false makes its box go silent. */
    MIBVehicle(JSONObject key) throws JSONException {
        cidpu = key.getString("cidpu");
        ignition = IgnitionState.valueOf(key.getString("ignition"));
        fixedKey = FixedKeyState.valueOf(key.getString("fixedKey"));
        reachable = key.getBoolean("reachable");
        answers = key.optBoolean("answers", true);
    }

    public IgnitionState getMibIgnitionState() {
        return ignition;
    }

    public FixedKeyState getMibFixedKeyState() {
        return fixedKey;
    }

    public String getMibSyncData() {
        return toString();
    }

    public void lock() {
        send(MIBCommand.ActionType.LOCK);
    }

    public void unlock() {
        send(MIBCommand.ActionType.UNLOCK);
    }

    private void send(MIBCommand.ActionType action) {
        MIBListener listener = MIBManager.getInstance().listener;
        listener.onCommandSent(this, action);
        if (!reachable) {
            listener.onCommandProcessed(this, action, MIBCommand.CommandStatus.FAILED,
                    new MIBException(MIBException.Name.VEHICLE_UNREACHABLE, cidpu + " is out of reach"));
        } else if (!answers) {
            listener.onCommandProcessed(this, action, MIBCommand.CommandStatus.TIMEOUT, null);
        } else {
            locked = action == MIBCommand.ActionType.LOCK;
            listener.onCommandProcessed(this, action, MIBCommand.CommandStatus.OK, null);
        }
        listener.onReadyToSendCommand();
    }

    @Override
    public String toString() {
        return cidpu + " ignition=" + ignition + " fixedKey=" + fixedKey + " locked=" + locked;
    }
}
