/*
 * Runs the Mib Cordova plug-in end to end under Robolectric. startHost builds a Cordova web view
 * from plugin.xml. exec sends each action as a gap: prompt through the web view's chrome client
 * and decodes the reply into the results list, where each test looks for expected lines.
 * MIBManager loads the user's keys from mib-keys.json, which writeKeys rewrites before or after
 * setup. The tests expect the setup callback id to keep receiving later events such as
 * COMMAND_SENT_UNLOCK.
 */
package com.fenrimex.mib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the plug-in from plugin.xml into Cordova's own web view and sends each action through
 * Cordova's JS bridge, as cordova.js does; the MIB SDK is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MibTest {

    /**
     * setup() grants exactly these, and the first test expects the plug-in to request them in this
     * order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * The outer KEYS is replaced once with four user-1 keys ending in a second KEYS, which
     * writeKeys fills with extra keys or empties. String.replace makes a single pass, so the
     * inserted KEYS survives. user-2's key must never show up in user-1's list.
     */
    private static final String KEYS = "{'user-1': [KEYS], 'user-2': [{'cidpu': 'CD-201', 'ignition': 'OFF', 'fixedKey': 'DETECTED', 'reachable': true}]}"
            .replace("KEYS", "{'cidpu': 'AB-101', 'ignition': 'OFF', 'fixedKey': 'DETECTED', 'reachable': true},"
                    + "{'cidpu': 'AB-102', 'ignition': 'ON', 'fixedKey': 'DETECTED', 'reachable': true},"
                    + "{'cidpu': 'AB-103', 'ignition': 'OFF', 'fixedKey': 'NOT_DETECTED', 'reachable': true},"
                    + "{'cidpu': 'AB-104', 'ignition': 'OFF', 'fixedKey': 'DETECTED', 'reachable': false}KEYS");
    /**
     * JSON array of API key, user id and a boolean flag, sent as the prompt message.
     */
    private static final String SETUP_ARGS = "[\"api-key\",\"user-1\",false]";

    private AppCompatActivity activity;
    private WebView view;
    /**
     * Returned by the gap_init: prompt and placed first in every gap: array.
     */
    private String secret;
    /**
     * Not reset by startHost, so callback ids stay distinct after a restart.
     */
    private int calls;
    /** Each plug-in result as "callbackId OK|ERROR message". */
    private final List<String> results = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Uses the same files folder that writeKeys and MIBManager use.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        view = (WebView) webView.getView();
        // Must run before any exec, since exec embeds the secret.
        secret = prompt("", "gap_init:0");
        // Leaves user-1 with just the four base keys.
        writeKeys("");
    }

    private String prompt(String message, String defaultValue) {
        // The chrome client answers through this result, and getStringResult reads that answer
        // back.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", message, defaultValue, result);
        return result.getStringResult();
    }

    /** Calls cordova.exec(ok, fail, "Mib", action, args) and returns the callback's id. */
    private String exec(String action, String args) {
        // Pre-increment, so the first id is "Mib1".
        String callbackId = "Mib" + ++calls;
        String encoded = prompt(args, "gap:[" + secret + ",\"Mib\",\"" + action + "\",\"" + callbackId + "\"]");
        // The reply is a run of "<length> <body>" messages. For example, "12 S01 Mib1 sOK" gives
        // space=2 and end=15, then splits into ["S01","Mib1","sOK"] and adds "Mib1 OK OK". An
        // empty reply adds nothing.
        for (int at = 0; at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String[] message = encoded.substring(space + 1, end).split(" ", 3);
            // A status starting with S means success, and the payload's first character is
            // dropped.
            results.add(message[1] + (message[0].startsWith("S") ? " OK " : " ERROR ") + message[2].substring(1));
            at = end;
        }
        return callbackId;
    }

    private String setup() {
        // Must precede exec, or setup ends with MISSING_PERMISSIONS.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        return exec("setup", SETUP_ARGS);
    }

    private void writeKeys(String more) throws Exception {
        // Single quotes become double quotes so the file is valid JSON.
        Files.write(new File(activity.getFilesDir(), "mib-keys.json").toPath(), KEYS.replace("KEYS", more).replace('\'', '"').getBytes());
    }

    private void has(String result) {
        // Puts every result in the failure message so a mismatch shows what did arrive.
        assertTrue(results.toString(), results.contains(result));
    }

    @Test
    public void setupAsksForPermissionsThenInitializesTheUser() throws Exception {
        // No permissions have been granted yet.
        String first = exec("setup", SETUP_ARGS);
        has(first + " ERROR MISSING_PERMISSIONS");
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        startHost(); // the app starts again once the user has granted them
        String status = setup();
        // Results from the first host stay in the list, so each check is tied to its own callback
        // id.
        has(status + " OK MIB SDK: stand-in");
        has(status + " OK initializing user...");
        has(status + " OK onTAInstalling: TA installation completed");
        has(status + " OK onTAInstallationEnded: INSTALLED");
        has(status + " OK READY");
        String again = exec("setup", SETUP_ARGS);
        has(again + " OK ALREADY_INIT");
    }

    @Test
    public void setupWithoutApiKeyFails() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        has(exec("setup", "[\"\",\"user-1\",false]") + " ERROR INVALID_API_KEY");
    }

    @Test
    public void readyFollowsSetup() {
        has(exec("ready", "[]") + " ERROR NOT_READY");
        setup();
        has(exec("ready", "[]") + " OK READY");
    }

    @Test
    public void listGivesOnlyTheUsersKeys() {
        setup();
        String list = exec("list", "[]");
        // AB-104 is listed even though it is unreachable, and every key starts unlocked.
        has(list + " OK [AB-101 ignition=OFF fixedKey=DETECTED locked=false, AB-102 ignition=ON fixedKey=DETECTED locked=false, "
                + "AB-103 ignition=OFF fixedKey=NOT_DETECTED locked=false, AB-104 ignition=OFF fixedKey=DETECTED locked=false]");
    }

    @Test
    public void openUnlocksTheVehicle() {
        String status = setup();
        String open = exec("open", "[\"AB-101\"]");
        has(open + " OK Vehicle unlocked");
        // The command notification reaches the setup callback, not the open one.
        has(status + " OK COMMAND_SENT_UNLOCK");
    }

    @Test
    public void openIsRefusedBeforeSetupForUnknownKeysAndUnreachableOrSilentVehicles() throws Exception {
        has(exec("open", "[\"AB-101\"]") + " ERROR NOT_READY");
        // Written before setup so that initializeUser loads AB-105, whose box never answers.
        writeKeys(",{'cidpu': 'AB-105', 'ignition': 'OFF', 'fixedKey': 'DETECTED', 'reachable': true, 'answers': false}");
        setup();
        has(exec("open", "[\"ZZ-999\"]") + " ERROR MISSING_KEY");
        has(exec("open", "[\"AB-104\"]") + " ERROR VEHICLE_UNREACHABLE");
        has(exec("open", "[\"AB-105\"]") + " ERROR TIMEOUT");
        has(exec("open", "[\"AB-101\"]") + " OK Vehicle unlocked");
    }

    @Test
    public void closeLocksTheVehicle() {
        setup();
        has(exec("close", "[\"AB-101\"]") + " OK Vehicle locked");
        String list = exec("list", "[]");
        // Only the start is checked, because AB-101 comes first in the file.
        assertTrue(results.toString(), results.stream().anyMatch(r -> r.startsWith(list + " OK [AB-101 ignition=OFF fixedKey=DETECTED locked=true,")));
    }

    @Test
    public void closeNeedsIgnitionOffAndTheFixedKey() {
        setup();
        // AB-102 has ignition ON, and AB-103 has fixedKey NOT_DETECTED.
        has(exec("close", "[\"AB-102\"]") + " ERROR IGNITION_ON");
        has(exec("close", "[\"AB-103\"]") + " ERROR KEY_NOT_DETECTED");
        has(exec("close", "[\"AB-101\"]") + " OK Vehicle locked");
    }

    @Test
    public void refreshShowsAKeyAddedToTheFile() throws Exception {
        setup();
        // Written after setup, so only refresh can pick up the new key.
        writeKeys(",{'cidpu': 'AB-105', 'ignition': 'OFF', 'fixedKey': 'DETECTED', 'reachable': true}");
        has(exec("refresh", "[]") + " OK REFRESH_KEYS");
        String list = exec("list", "[]");
        assertTrue(results.toString(), results.stream().anyMatch(r -> r.startsWith(list + " OK [AB-101") && r.endsWith("AB-105 ignition=OFF fixedKey=DETECTED locked=false]")));
    }
}
