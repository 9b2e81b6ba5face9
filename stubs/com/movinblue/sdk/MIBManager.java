// Stand-in for the MIB SDK (not served by any registry): only what the plug-in calls.
// The user's keys, which the MIB server would hand out, are read from mib-keys.json in the app's
// files folder: {"<user uuid>": [<key>, ...]}. No network is used.
package com.movinblue.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIBManager {
    private static final MIBManager INSTANCE = new MIBManager();

    MIBListener listener;
    private Context context;
    private MIBEnv.MIBEnvironment env;
    private String uuid;
    private boolean bleScanStarted;
    private MIBVehicleList vehicles = new MIBVehicleList();

    public static MIBManager getInstance() {
        return INSTANCE;
    }

    public static String getInblueSDKVersion() {
        return "stand-in";
    }

    public void init(MIBListener listener, Context context, String apiKey, MIBEnv.MIBEnvironment env, MIBLog.Level level, boolean shouldPreScan) throws MIBException {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new MIBException(MIBException.Name.INVALID_API_KEY, "an API key is required");
        }
        this.listener = listener;
        this.context = context;
        this.env = env;
        listener.onInitLibEnded(null);
    }

    public boolean isInitialized() {
        return listener != null;
    }

    public String getMibSDKVersion() {
        return "stand-in";
    }

    public String getPlatformId() {
        return context.getPackageName();
    }

    public String getEnvUrl() {
        return keysFile().toURI().toString();
    }

    public String getSpCode() {
        return env.name();
    }

    /** Loads the user's keys, installs the key applet and gets ready for commands. */
    public void initializeUser(String uuid, boolean flag) {
        this.uuid = uuid;
        vehicles = new MIBVehicleList();
        refreshKeys();
        for (int percent = 0; percent <= 100; percent += 50) {
            listener.onTAInstalling(percent);
        }
        listener.onTAInstallationEnded(MIBTa.InstallationStatus.INSTALLED, null);
        listener.onTAReady();
        listener.onReadyToSendCommand();
    }

    /** Reads the user's keys again; a key that stays keeps its lock state. */
    public void refreshKeys() {
        File file = keysFile();
        MIBVehicleList loaded = new MIBVehicleList();
        try {
            JSONArray keys = file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONArray(uuid)
                    : null;
            for (int i = 0; keys != null && i < keys.length(); i++) {
                MIBVehicle vehicle = new MIBVehicle(keys.getJSONObject(i));
                MIBVehicle known = vehicles.lookForVehicleWithCidpu(vehicle.cidpu);
                vehicle.locked = known != null && known.locked;
                loaded.add(vehicle);
            }
            vehicles = loaded;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            listener.onError(new MIBException(MIBException.Name.KEYS_UNREADABLE, file + ": " + e.getMessage()));
        }
    }

    public MIBVehicleList getAllVehicles() {
        return vehicles;
    }

    public boolean isBleScanStarted() {
        return bleScanStarted;
    }

    public void startBleScan() throws MIBException {
        bleScanStarted = true;
    }

    private File keysFile() {
        return new File(context.getFilesDir(), "mib-keys.json");
    }
}
