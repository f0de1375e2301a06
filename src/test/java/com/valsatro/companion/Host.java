package com.valsatro.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsatro.stubs.AddressService;
import com.valsatro.stubs.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: the stand-ins on this machine, the phone's Wi-Fi
 * state, the launcher intent, a user's taps and what the screen shows. The pom sets the phone's
 * system trust (stubs/trust.p12).
 */
public class Host {

    public static final String SERIAL = "g090la1234567";

    public final AddressService service;
    public final Device device;
    public LoginWithAmazonActivity activity;

    /** Starts the address service at the app's setting and the device on port 443 of this machine (-Dserial, -DproductId, -Dversion). */
    public Host(boolean deviceOnHomeWifi) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.device_address_service_url));
        service = new AddressService(url.getPort(), url.getPath());
        device = new Device(443, System.getProperty("serial", SERIAL), System.getProperty("productId", "speaker1"),
                System.getProperty("version", "2.4.1"), deviceOnHomeWifi, service);
    }

    public void stop() {
        device.stop();
        service.stop();
    }

    /** The phone's Wi-Fi: the network it is on (the device's hotspot has its gateway on this machine) and its scan list. */
    public void wifi(String ssid, String... scanned) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        for (int i = 3; i >= 0; i--) {
            dhcp.gateway = (dhcp.gateway << 8) | (loopback[i] & 0xff);
        }
        shadowOf(wifi).setDhcpInfo(dhcp);
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String name : scanned) {
            results.add(ShadowScanResult.newInstance(name, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    public void hotspot(String... scanned) {
        wifi(RuntimeEnvironment.getApplication().getString(R.string.device_hotspot_ssid), scanned);
    }

    /** Starts the app the way the launcher does, from the manifest's launcher intent. */
    public LoginWithAmazonActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        activity = (LoginWithAmazonActivity) Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), intent).setup().get();
        return activity;
    }

    public View view(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    public void tap(String id) {
        view(id).performClick();
    }

    public void type(String id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public void select(int position) {
        ((Spinner) view("ssidTextView")).setSelection(position);
    }

    /** Answers the latest dialog: true for its positive button. */
    public void answer(boolean yes) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets the main thread run, with time passing, until the given screen shows (or 10 s of its time have passed). */
    public Fragment await(Class<? extends Fragment> screen) throws InterruptedException {
        for (int i = 0; i < 100 && (screen == null || !screen.isInstance(screen())); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
        return screen();
    }

    /** What the screen shows: the fragment, each visible text, field, button and spinner choice, and an open dialog. */
    public String show() {
        StringBuilder out = new StringBuilder("[" + screen().getClass().getSimpleName() + "]");
        show(activity.findViewById(android.R.id.content), out);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  dialog: ").append(shadowOf(dialog).getMessage());
        }
        return out.toString();
    }

    private void show(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : activity.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && !name.isEmpty()) {
            out.append("\n  ").append(name).append(": ").append(((TextView) view).getText());
        } else if (view instanceof Spinner) {
            out.append("\n  ").append(name).append(": ").append(((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
