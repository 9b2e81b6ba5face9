/*
 * Bridges Cordova JavaScript actions to the MIB vehicle SDK. execute maps each action name to a
 * handler. setup initializes the SDK singleton with a listener, and open and close send unlock and
 * lock commands to a vehicle found by its cidpu key. Two callback contexts are kept: proxyStatus,
 * set by the setup action, streams SDK events and readiness, while proxyOperationStatus, replaced
 * by each open or close, receives that command's outcome. The readyToSendCommand flag lets one
 * command run at a time, and list and refresh use mibManager, which is assigned only in setup.
 */
package com.fenrimex.mib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.movinblue.sdk.MIBCommand;
import com.movinblue.sdk.MIBEnv;
import com.movinblue.sdk.MIBException;
import com.movinblue.sdk.MIBListener;
import com.movinblue.sdk.MIBLog;
import com.movinblue.sdk.MIBManager;
import com.movinblue.sdk.MIBTa;
import com.movinblue.sdk.MIBVehicle;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Mib extends CordovaPlugin {

    static final String TAG = "MIBBtPlugin";

    private MIBManager mibManager;
    /**
     * Status channel taken from the latest setup call; listener events, readiness changes and
     * setup errors are reported here, so most results keep the JavaScript callback open for more
     * to follow.
     */
    private CallbackContext proxyStatus;
    /**
     * Callback of the most recent open or close; onCommandProcessed reports the lock or unlock
     * outcome here, so each new command replaces the previous command's channel.
     */
    private CallbackContext proxyOperationStatus;
    /**
     * Set by ready() and cleared by notReady(); open and close refuse with NOT_READY while it is
     * false.
     */
    private boolean readyToSendCommand = false;

    /**
     * Short forms keep the callback alive so further results can be delivered on the same context.
     */
    private void sendSuccess(CallbackContext methodStatus, String status) {
        sendSuccess(methodStatus, status, true);
    }

    private void sendError(CallbackContext methodStatus, String status) {
        sendError(methodStatus, status, true);
    }

    /**
     * Each result is also logged under TAG; passing keep as false lets Cordova release the
     * callback after this result, which the one-shot replies use.
     */
    private void sendSuccess(CallbackContext methodStatus, String status, boolean keep) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, status);
        pluginResult.setKeepCallback(keep);
        Log.i(TAG, status);
        methodStatus.sendPluginResult(pluginResult);
    }

    private void sendError(CallbackContext methodStatus, String status, boolean keep) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, status);
        pluginResult.setKeepCallback(keep);
        Log.e(TAG, status);
        methodStatus.sendPluginResult(pluginResult);
    }

    /**
     * ready and notReady change the flag and announce the new state on the status stream.
     */
    private void ready() {
        readyToSendCommand = true;
        sendSuccess(this.proxyStatus, "READY");
    }

    private void notReady() {
        readyToSendCommand = false;
        sendSuccess(this.proxyStatus, "NOT_READY");
    }

    private boolean setup(String apiKey, String uuid, boolean shouldPreScan) {
        mibManager = MIBManager.getInstance();

        
        // Permissions are checked before init; if any are still missing, the status callback gets
        // a final error without keep and init is skipped, while the action still returns true.
        if (!requestForAllPermissions(this.cordova.getActivity()))
        {
            sendError(proxyStatus, "MISSING_PERMISSIONS", false);
            return true;        
        }
        try {
            // The listener drives the rest of the flow: onInitLibEnded starts user initialization,
            // onReadyToSendCommand marks the plugin ready and starts scanning, and
            // onCommandProcessed reports each lock or unlock.
            mibManager.init(new MIBListener() {
                @Override
                public void onCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType) {

                    sendSuccess(proxyStatus, "COMMAND_SENT_" + actionType);
                }

                @Override
                public void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus commandStatus, MIBException e) {

                    sendSuccess(proxyStatus, "onCommandProcessed");

                    // On success this method does not call ready(), so the flag is set again only
                    // through another path such as onReadyToSendCommand; DATA_REQUEST only logs
                    // sync data, and other action types send nothing more.
                    if (commandStatus == MIBCommand.CommandStatus.OK) {
                        switch (actionType) {
                            case LOCK:
                                sendSuccess(proxyOperationStatus, "Vehicle locked");
                                break;

                            case UNLOCK:
                                sendSuccess(proxyOperationStatus, "Vehicle unlocked");
                                break;

                            case DATA_REQUEST:
                                Log.i(TAG, "SyncData: " + mibVehicle.getMibSyncData());

                                break;

                        }

                    } else {
                        // A failure re-enables commands first, then sends the exception name to
                        // both the operation callback and the status stream, or only the raw
                        // status value to the operation callback when no exception is given.
                        ready();
                        if (e != null) {
                            sendError(proxyOperationStatus, e.getName().toString());
                            sendSuccess(proxyStatus, e.getName().toString());
                        } else {
                            sendError(proxyOperationStatus, String.valueOf(commandStatus));
                        }
                    }

                }

                @Override
                public void onReadyToSendCommand() {
                    ready();
                    sendSuccess(proxyStatus, "onReadyToSendCommand");
                    // Scanning is started only if it is not already running; if starting throws,
                    // the error goes to the status stream and readiness stays set.
                    if (!mibManager.isBleScanStarted()) {
                        try {
                            mibManager.startBleScan();
                        } catch (MIBException e) {
                            sendError(proxyStatus, "startBleScan" + e);
                        }
                    }
                }

                @Override
                public void onError(MIBException e) {
                    sendError(proxyStatus, "onError: " + e.toString() + " " + e.getDetail());
                }

                @Override
                public void onInitLibEnded(MIBException e) {
                    if (e == null) {
                        // After a successful init, SDK and environment details are streamed, then
                        // user initialization starts with the uuid from the setup arguments.
                        sendSuccess(proxyStatus, "MIB SDK: " + mibManager.getMibSDKVersion(), true);
                        sendSuccess(proxyStatus, "INBLUE SDK: " + MIBManager.getInblueSDKVersion(), true);
                        sendSuccess(proxyStatus, "Platform: " + mibManager.getPlatformId(), true);
                        sendSuccess(proxyStatus, "Env url: " + mibManager.getEnvUrl(), true);
                        sendSuccess(proxyStatus, "SpCode: " + mibManager.getSpCode(), true);

                        sendSuccess(proxyStatus, "initializing user...");
                        mibManager.initializeUser(uuid, true);

                    } else {
                        sendError(proxyStatus, "onInitLibEnded" + e);
                    }

                }

                @Override
                public void onTAInstalling(int percent) {

                    // Percent 0 and 100 get fixed messages; any other value, e.g. 42, yields
                    // "onTAInstalling: TA installing: 42%".
                    if (percent == 0) {
                        sendSuccess(proxyStatus, "onTAInstalling: Ready for TA installation");
                    } else if (percent == 100) {
                        sendSuccess(proxyStatus, "onTAInstalling: TA installation completed");
                    } else {
                        sendSuccess(proxyStatus, "onTAInstalling: TA installing: " + percent + "%");
                    }

                }

                @Override
                public void onTAInstallationEnded(MIBTa.InstallationStatus installationStatus, MIBException e) {

                    sendSuccess(proxyStatus, "onTAInstallationEnded: " + installationStatus);

                }

                @Override
                public void onTAReady() {
                    sendSuccess(proxyStatus, "onTAReady");

                }
            }, this.cordova.getContext(), apiKey, MIBEnv.MIBEnvironment.prod, MIBLog.Level.WARN, shouldPreScan);
        } catch (MIBException e) {
            // error() sends a result without keepCallback, so an init exception ends the status
            // stream.
            proxyStatus.error(e.getName().toString());

        }
        return true;
    }

    private boolean open(CallbackContext methodStatus, String cidpuKey) {
        // Readiness is cleared before the lookup to block a second command; when the key is
        // unknown, readiness is restored at once because no command was issued.
        if (readyToSendCommand) {
            notReady();
            this.proxyOperationStatus = methodStatus;
            // The vehicle is looked up among all vehicles by cidpu; the unlock result arrives
            // later on proxyOperationStatus through onCommandProcessed.
            MIBVehicle mibVehicle = mibManager.getAllVehicles().lookForVehicleWithCidpu(cidpuKey);
            

            if (mibVehicle == null) {
                sendError(methodStatus, "MISSING_KEY");
                ready();
            } else {

                //PERFORM UNLOCK:
                mibVehicle.unlock();
            }
        } else {
            sendError(methodStatus, "NOT_READY");
        }
        return true;
    }

    private boolean close(CallbackContext methodStatus, String cidpuKey) {
        if (readyToSendCommand) {
            notReady();
            this.proxyOperationStatus = methodStatus;
            MIBVehicle mibVehicle = mibManager.getAllVehicles().lookForVehicleWithCidpu(cidpuKey);
            

            if (mibVehicle == null) {
                sendError(methodStatus, "MISSING_KEY");
                ready();
            } else {
                MIBVehicle.IgnitionState mibIgnitionState = mibVehicle.getMibIgnitionState();
                MIBVehicle.FixedKeyState mibFixedKeyState = mibVehicle.getMibFixedKeyState();
                // Locking needs ignition OFF and the fixed key DETECTED; otherwise the ignition
                // check is tested first, so any ignition state other than OFF yields "IGNITION_"
                // plus that state even when the key is also missing, and readiness is restored
                // either way.
                if ((mibIgnitionState == MIBVehicle.IgnitionState.OFF) && (mibFixedKeyState == MIBVehicle.FixedKeyState.DETECTED)) {
                    //PERFORM LOCK:
                    mibVehicle.lock();
                } else if (mibIgnitionState != MIBVehicle.IgnitionState.OFF) {
                    sendError(methodStatus, "IGNITION_" + mibIgnitionState);
                    ready();

                } else if (mibFixedKeyState != MIBVehicle.FixedKeyState.DETECTED) {
                    sendError(methodStatus, "KEY_" + mibFixedKeyState);
                    ready();
                }

            }

        } else {
            sendError(methodStatus, "NOT_READY");
        }

        return true;

    }

    private boolean list(CallbackContext methodStatus) {
        // Sends the vehicle collection's string form as a single final success.
        methodStatus.success(mibManager.getAllVehicles().toString());
        return true;
    }

    private boolean refresh(CallbackContext methodStatus) {
        // REFRESH_KEYS is reported as soon as refreshKeys returns; no listener callback here is
        // tied to the refresh.
        mibManager.refreshKeys();
        sendSuccess(methodStatus, "REFRESH_KEYS");
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.i("CORDOVA ACTION: " + action, args.toString());

        // Action names map to an index first; unknown names keep -1 and reach the default case,
        // and returning false makes Cordova report the action as not found.
        int actionIndex = -1;
        switch (action) {
            case "setup":
                actionIndex = 0;
                break;
            case "open":
                actionIndex = 1;
                break;
            case "close":
                actionIndex = 2;
                break;
            case "list":
                actionIndex = 3;
                break;

            case "ready":
                actionIndex = 4;
                break;

            case "refresh":
                actionIndex = 5;
                break;
        }

        switch (actionIndex) {
            case 0:
                // Every setup call replaces proxyStatus, even when the SDK is already initialized,
                // so later events go to the newest caller.
                this.proxyStatus = callbackContext;
                if (mibManager != null && mibManager.isInitialized()) {
                    sendSuccess(this.proxyStatus, "ALREADY_INIT");
                    return true;
                } else {
                    // Arguments are apiKey, uuid and shouldPreScan at indexes 0 to 2; a missing or
                    // wrongly typed one throws JSONException out of execute.
                    return setup(args.getString(0), args.getString(1), args.getBoolean(2));
                }

            case 1:
                return open(callbackContext, args.getString(0));
            case 2:
                return close(callbackContext, args.getString(0));

            case 3:
                return list(callbackContext);

            case 4:
            // This action checks SDK initialization rather than readyToSendCommand, and answers
            // once without keeping the callback.
            if ((mibManager != null) && (mibManager.isInitialized())) {
                    sendSuccess(callbackContext, "READY", false);
            }
            else {
                sendError(callbackContext, "NOT_READY", false);
                
            }
                return true;
 
            case 5:
                return refresh(callbackContext);

            default:
                return false;

        }

    }

    // A permission counts as missing unless granted or in the state given by expectedValues
 private void checkPermission(String permission, int expectedValues, ArrayList<String> missingPermissions,Context context ){
        // checkSelfPermission returns the current state, which is compared with both the granted
        // value and the extra accepted state.
        int state = ContextCompat.checkSelfPermission(context, permission);
        if (state != PackageManager.PERMISSION_GRANTED && state!= expectedValues) {
            if (missingPermissions != null) {
                missingPermissions.add(permission);
            } 
        }
    }

    private String[] checkAllPermissions(Context context) {

        ArrayList<String> missingPermissions = new ArrayList<String>();

        // Coarse location also passes in the extra state 4096; the other two pass only when fully
        // granted, since their extra value equals the granted value.
        checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 4096, missingPermissions, context);
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED, missingPermissions, context);
        checkPermission(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED, missingPermissions, context);
        

        // The missing names are copied into an array sized exactly to the list, so an empty array
        // means nothing is missing.
        String[] ret = new String[missingPermissions.size()];
        missingPermissions.toArray(ret);

        return ret;
    }

    private boolean requestForAllPermissions(Activity activity) {
        
        String[] permissions = checkAllPermissions(activity.getApplicationContext());
        if (permissions.length != 0) {
            // A request is made only when something is missing, with request code 1.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }

        // The result depends on the permissions at the second check, made right after
        // requestPermissions returns.
        return checkAllPermissions(activity.getApplicationContext()).length == 0;
        

    
    }

}
