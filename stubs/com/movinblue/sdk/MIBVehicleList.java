// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
package com.movinblue.sdk;

import java.util.ArrayList;

/** The user's keys, one vehicle each. */
public class MIBVehicleList extends ArrayList<MIBVehicle> {
    public MIBVehicle lookForVehicleWithCidpu(String cidpu) {
        for (MIBVehicle vehicle : this) {
            if (vehicle.cidpu.equals(cidpu)) {
                return vehicle;
            }
        }
        return null;
    }
}
