/*
 * Robolectric tests that launch the app as the launcher would and drive it through Host by view
 * resource names. Each test starts the two local HTTPS servers through start and puts the phone
 * either on a home network where the device is already registered, or on the device's hotspot. It
 * then taps, types and waits for a given fragment class before asserting on views, activity state
 * and what the servers recorded. The stop method after each test shuts the servers down.
 */
package com.valsatro.companion;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's tasks, each walked from the launcher against the stand-ins, then their error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginWithAmazonActivityTest {

    private static final String DEVICE_ADDRESS = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":443";

    private Host host;

    private void start(boolean homeNetwork) throws Exception {
        host = new Host(homeNetwork);
        // True builds the device already registered with the address service. False leaves it
        // unregistered and puts the phone on its hotspot, with two scanned networks.
        if (homeNetwork) {
            host.wifi("HomeNet");
        } else {
            host.hotspot("HomeNet", "Neighbour");
        }
        host.launch();
    }

    @After
    public void stop() {
        // Frees port 443 and the address service's port for the next test.
        host.stop();
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private void find(String serial) throws Exception {
        host.type("mac_field", serial);
        host.tap("refreshButton");
        // await gives up after 100 rounds without failing, so callers check the screen themselves.
        host.await(ConnectFragment.class);
    }

    private void toAbout() throws Exception {
        start(true);
        find(Host.SERIAL);
        host.tap("connectButton");
        host.await(SetupFragment.class);
        host.tap("sign_in_button");
        host.await(AboutFragment.class);
    }

    @Test
    public void startShowsTheFindingScreenWithTheSavedSerial() throws Exception {
        start(true);
        assertTrue(host.screen() instanceof ConnectionFailedFragment);
        assertEquals("123456789", text("mac_field"));
        assertEquals(host.activity.getString(R.string.connection_hint_ap), text("connection_hint"));

        // Saving a serial and relaunching must show it in the field and switch to the other hint.
        host.activity.setDeviceSerialNumber(Host.SERIAL, null);
        host.launch();
        assertEquals(Host.SERIAL, text("mac_field"));
        assertEquals(host.activity.getString(R.string.connection_hint), text("connection_hint"));

        // a pager marks its page visible before the page's view is created
        ConnectionFailedFragment page = new ConnectionFailedFragment();
        page.setUserVisibleHint(true);
        // commitNow creates the view at once, so the field can be checked right after.
        host.activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commitNow();
        assertEquals(Host.SERIAL, text("mac_field"));
    }

    @Test
    public void refreshFindsTheDeviceOnTheHomeNetwork() throws Exception {
        start(true);
        // The upper-case serial must still find the device that registered under its lower-case
        // serial.
        find(Host.SERIAL.toUpperCase());
        assertEquals(DEVICE_ADDRESS, text("addressTextView"));
        // The version comes from the address service's record for the device.
        assertEquals("2.4.1", host.activity.getVersion());
    }

    @Test
    public void anUnknownSerialKeepsTheFindingScreen() throws Exception {
        start(true);
        find("nosuchserial");
        assertTrue(host.screen() instanceof ConnectionFailedFragment);
        // The service answers 404 for an unknown serial, and the device IP must stay empty.
        assertEquals("", host.activity.getDeviceIP());
    }

    @Test
    public void onTheHotspotRefreshGoesToTheHotspotAddress() throws Exception {
        start(false);
        // No serial is typed: on the hotspot the address comes from the Wi-Fi gateway, which Host
        // sets to loopback.
        host.tap("refreshButton");
        host.await(ConnectFragment.class);
        assertEquals(DEVICE_ADDRESS, text("addressTextView"));
    }

    @Test
    public void connectReadsTheDeviceInfo() throws Exception {
        start(true);
        find(Host.SERIAL);
        host.tap("connectButton");
        assertTrue(host.await(SetupFragment.class) instanceof SetupFragment);
        assertEquals("speaker1", host.activity.getProductID());
        assertEquals(host.activity.getString(R.string.connected), text("connection_status"));
    }

    @Test
    public void noDeviceAtTheAddressGoesBackNotConnected() throws Exception {
        start(true);
        find(Host.SERIAL);
        // Nothing listens on port 1, so the connect request fails.
        host.type("addressTextView", "https://localhost:1");
        host.tap("connectButton");
        assertTrue(host.await(ConnectionFailedFragment.class) instanceof ConnectionFailedFragment);
        assertEquals(host.activity.getString(R.string.not_connected), text("connection_status"));
    }

    private void sendWifi() throws Exception {
        host.tap("refreshButton");
        host.await(ConnectFragment.class);
        host.tap("connectButton");
        host.await(WifiFragment.class);
        host.type("pwTextView", "secret");
        host.tap("wifiButton");
        // After the Wi-Fi details are sent, the app goes to the finding screen whether or not the
        // device accepted them.
        assertTrue(host.await(ConnectionFailedFragment.class) instanceof ConnectionFailedFragment);
    }

    @Test
    public void theDeviceJoinsTheChosenWifi() throws Exception {
        start(false);
        sendWifi();
        assertTrue(host.device.requests.contains("POST /ssid"));
        assertTrue(host.service.devices.containsKey(Host.SERIAL));
    }

    @Test
    public void anEmptySsidIsRefusedAndTheAppMovesOn() throws Exception {
        start(false);
        // No scanned networks, so the chosen SSID is empty and the device answers 400 without
        // registering.
        host.hotspot();
        sendWifi();
        assertTrue(host.device.requests.contains("POST /ssid"));
        assertFalse(host.service.devices.containsKey(Host.SERIAL));
    }

    @Test
    public void signInProvisionsTheDevice() throws Exception {
        toAbout();
        assertTrue(host.screen() instanceof AboutFragment);
        assertTrue(host.device.provisioned);
    }

    @Test
    public void theDeviceRefusesAnotherSession() throws Exception {
        start(true);
        find(Host.SERIAL);
        host.tap("connectButton");
        SetupFragment setup = (SetupFragment) host.await(SetupFragment.class);
        // Fed straight into the first handshake step while mSessionId is still null, so the app
        // posts a session the device never issued. The device answers 400 and stays unprovisioned.
        setup.callback(new JSONObject().put("sessionId", "another").put("codeChallenge", "another"));
        assertTrue(host.await(ConnectionFailedFragment.class) instanceof ConnectionFailedFragment);
        assertEquals(host.activity.getString(R.string.not_connected), text("connection_status"));
        assertFalse(host.device.provisioned);
    }

    @Test
    public void aboutShowsBothVersions() throws Exception {
        toAbout();
        // The app's own version is expected to be 1.0; the device's version comes from the address
        // service.
        assertEquals(host.activity.getString(R.string.version_text) + " 1.0", text("version_text"));
        assertEquals(host.activity.getString(R.string.device_version_text) + " 2.4.1", text("device_version_text"));
    }

    @Test
    public void signOutClearsTheDevice() throws Exception {
        toAbout();
        host.tap("sign_out_button");
        host.answer(true);
        assertTrue(host.await(ConnectionFailedFragment.class) instanceof ConnectionFailedFragment);
        assertTrue(host.device.requests.contains("GET /clearConfig"));
        assertFalse(host.service.devices.containsKey(Host.SERIAL));
        // Sign-out removes the saved serial, so the field falls back to the default.
        assertEquals("123456789", text("mac_field"));
        assertFalse(host.activity.getPreferences(Context.MODE_PRIVATE).contains(host.activity.getString(R.string.saved_device_serial_number)));
    }

    @Test
    public void noInTheDialogSendsNothing() throws Exception {
        toAbout();
        host.tap("sign_out_button");
        host.answer(false);
        // No screen change is expected, so this wait runs its full 10 s before the checks below.
        host.await(ConnectionFailedFragment.class);
        assertTrue(host.screen() instanceof AboutFragment);
        assertFalse(host.device.requests.contains("GET /clearConfig"));
    }
}
