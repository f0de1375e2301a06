/*
 * Hosts one screen fragment at a time and keeps the device state that those fragments share.
 * Fragments move the flow by passing onNextFragment a bundle whose NEXT_FRAME entry names the next
 * fragment's class. They read or set the serial number, product id, IP and version through this
 * activity. httpServiceRequest sends a request through CommunicationClient on a new thread and
 * hands the reply, or null when the call throws, to the fragment's callback on the main thread.
 * checkHotSpotMode and getAdapter read the phone's Wi-Fi state.
 */
package com.valsatro.companion;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LoginWithAmazonActivity extends FragmentActivity implements BaseFragment.OnFragmentListener {

    private static final String TAG = LoginWithAmazonActivity.class.getName();

    /**
     * Built once in onCreate; every httpServiceRequest sends through it.
     */
    private CommunicationClient mClient;
    private String mDeviceSerialNumber;
    private String mProductID;
    /**
     * Empty until setDeviceIP is called, either directly or from checkHotSpotMode.
     */
    private String mDeviceIP = "";
    private String mVersion = "unknown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Falls back to 123456789 when setDeviceSerialNumber has never saved a serial.
        mDeviceSerialNumber = getPreferences(Context.MODE_PRIVATE).getString(getString(R.string.saved_device_serial_number), "123456789");
        try {
            mClient = new CommunicationClient(this);
        } catch (Exception e) {
            Log.e(TAG, "Could not load the device's certificate", e);
        }
        // Only on a fresh start: after recreation the fragment manager restores the screen that
        // was showing, so navigating here would replace it.
        if (savedInstanceState == null) {
            Bundle b = new Bundle();
            b.putString("NEXT_FRAME", ConnectionFailedFragment.TAG);
            onNextFragment(b);
        }
    }

    public void onNextFragment(Bundle data) {
        String tag = data.getString("NEXT_FRAME");
        // The tag is the fragment's class name, which Fragment.instantiate uses to create it.
        // commitAllowingStateLoss lets a reply that arrives after the state was saved still switch
        // screens instead of throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, Fragment.instantiate(this, tag), tag)
                .commitAllowingStateLoss();
    }

    public String getDeviceSerialNumber() {
        return mDeviceSerialNumber;
    }

    /**
     * Only the serial is written to preferences, so it survives a restart; the product id lives in
     * memory only.
     */
    public void setDeviceSerialNumber(String serial, String productID) {
        mDeviceSerialNumber = serial;
        mProductID = productID;
        getPreferences(Context.MODE_PRIVATE).edit().putString(getString(R.string.saved_device_serial_number), serial).apply();
    }

    public String getDeviceIP() {
        return mDeviceIP;
    }

    public void setDeviceIP(String ip) {
        mDeviceIP = ip;
    }

    public String getProductID() {
        return mProductID;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setDeviceVersion(String version) {
        mVersion = version;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setConnectionStatus(boolean status) {
        ((TextView) findViewById(R.id.connection_status)).setText(status ? R.string.connected : R.string.not_connected);
    }

    /**
     * The request blocks on its own thread, and the callback runs on the main thread so fragments
     * may touch views. A null fragment sends the request and drops the reply.
     */
    public void httpServiceRequest(final String endPoint, final String message, final BaseFragment fragment, final boolean trusted) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject reply = null;
                try {
                    reply = mClient.postInfo(endPoint, message, trusted);
                } catch (Exception e) {
                    Log.e(TAG, "Request to " + endPoint + " failed", e);
                }
                final JSONObject response = reply;
                if (fragment != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            fragment.callback(response);
                        }
                    });
                }
            }
        }).start();
    }

    public void fetchDeviceAddress(BaseFragment fragment) {
        httpServiceRequest(getString(R.string.device_address_service_url) + mDeviceSerialNumber, null, fragment, true);
    }

    public void removeDeviceAddress() {
        httpServiceRequest(getString(R.string.device_address_service_url) + mDeviceSerialNumber + "/remove", null, null, true);
    }

    public boolean checkHotSpotMode() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager reports a UTF-8 SSID wrapped in double quotes, so the resource value is
        // wrapped in quotes before comparing.
        if (!("\"" + getString(R.string.device_hotspot_ssid) + "\"").equals(wifi.getConnectionInfo().getSSID())) {
            return false;
        }
        // On the device's hotspot the device is the network gateway. formatIpAddress turns the
        // packed int into dotted form, low byte first.
        setDeviceIP(Formatter.formatIpAddress(wifi.getDhcpInfo().gateway));
        return true;
    }

    public ArrayAdapter<String> getAdapter() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<String> ssids = new ArrayList<String>();
        // One entry per scan result, in the order WifiManager returns them, with duplicates kept.
        for (ScanResult result : wifi.getScanResults()) {
            ssids.add(result.SSID);
        }
        return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssids);
    }
}
