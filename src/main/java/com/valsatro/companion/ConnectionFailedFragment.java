/*
 * Lets the user enter a device serial number and look up the device address, or, in hotspot mode,
 * go straight to the connect screen. The host answers fetchDeviceAddress through callback, which
 * stores any version and IP received. It moves to the connect screen only once a non-empty IP
 * arrives. The serial field is refreshed from the host whenever the screen resumes or becomes
 * visible.
 */
package com.valsatro.companion;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionFailedFragment extends BaseFragment {

    public static final String TAG = ConnectionFailedFragment.class.getName();

    private EditText serialNumberField;
    private Button refreshButton;

    /**
     * Version and IP are read in separate try blocks, so a reply that lacks the version can still
     * supply the IP. A null response, or one without ip, leaves ip empty; the screen then stays so
     * the user can retry.
     */
    public void callback(JSONObject response){
        String ip = "";
        if (response != null) {
            try {
                String version = response.getString("version");
                Log.d(TAG, response.toString() + "device version: " + version);
                mListener.setDeviceVersion(version);
            } catch (Exception e) {
                Log.d(TAG, "no Device version received!");
            }

            try {
                ip = response.getString("ip");
                Log.d(TAG, response.toString() + "ip: " + ip);
                mListener.setDeviceIP(ip);
            } catch (JSONException e) {
                Log.e(TAG, "no ip yet, retry needed");
            }
        }

        if(!ip.equals("")) {
            Bundle b = new Bundle();
            b.putString("NEXT_FRAME", ConnectFragment.TAG);
            mListener.onNextFragment(b);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && serialNumberField != null) {
            // Called only for its effect on the host; the returned mode is not used here.
            mListener.checkHotSpotMode();
            serialNumberField.setText(mListener.getDeviceSerialNumber());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.checkHotSpotMode();
        serialNumberField.setText(mListener.getDeviceSerialNumber());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connection_failed_fragment, container, false);

        TextView hintText = view.findViewById(R.id.connection_hint);
        final String currentSerial= mListener.getDeviceSerialNumber();

        serialNumberField = view.findViewById(R.id.mac_field);
        refreshButton = view.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean apMode = mListener.checkHotSpotMode();
                if (apMode) {
                    Bundle b = new Bundle();
                    b.putString("NEXT_FRAME", ConnectFragment.TAG);
                    mListener.onNextFragment(b);
                } else {
                    // The serial is lowercased before being stored and the product ID is passed as
                    // null; the lookup result arrives later in callback.
                    mListener.setDeviceSerialNumber(serialNumberField.getText().toString().toLowerCase(), null);
                    mListener.fetchDeviceAddress(ConnectionFailedFragment.this);
                }
            }
        });

        String serial;
        // No known serial number yet: show the access point hint and the placeholder value
        if (currentSerial == null || currentSerial.equals("123456789") ) {
            hintText.setText(getString(R.string.connection_hint_ap));
            serial = "123456789";
        } else {
            hintText.setText(getString(R.string.connection_hint));
            serial = currentSerial;
        }

        serialNumberField.setText(serial);

        serialNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus){

                // Losing focus hides the keyboard and makes the refresh button clickable again.
                if(!hasFocus) {
                    mListener.hideKeyboard(v);
                    refreshButton.setClickable(true);
                }
            }
        });

        return view;
    }
}
