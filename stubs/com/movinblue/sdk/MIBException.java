// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
package com.movinblue.sdk;

public class MIBException extends Exception {
    public enum Name { INVALID_API_KEY, KEYS_UNREADABLE, VEHICLE_UNREACHABLE }

    private final Name name;
    private final String detail;

    MIBException(Name name, String detail) {
        super(name.toString());
        this.name = name;
        this.detail = detail;
    }

    public Name getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}
