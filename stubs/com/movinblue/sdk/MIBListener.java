// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
package com.movinblue.sdk;

/** Receives the SDK's events; the stand-in calls it on the calling thread. */
public interface MIBListener {
    void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType actionType);

    void onCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus commandStatus, MIBException e);

    void onReadyToSendCommand();

    void onError(MIBException e);

    void onInitLibEnded(MIBException e);

    void onTAInstalling(int percent);

    void onTAInstallationEnded(MIBTa.InstallationStatus installationStatus, MIBException e);

    void onTAReady();
}
