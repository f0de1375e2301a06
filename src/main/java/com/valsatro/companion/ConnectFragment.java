/*
 * Lets the user confirm or edit the device address and asks the device for deviceInfo. The reply
 * arrives in callback, which stores the serial and product ID through the host. It then moves to
 * the Wi-Fi screen in hotspot mode or to the setup screen otherwise; a missing field or other
 * failure leads to the connection-failed screen.
 */
package com.valsatro.companion;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class ConnectFragment extends BaseFragment {

    public static final String TAG = ConnectFragment.class.getName();

    private Button mConnectButton;
    private EditText mAddressTextView;

    /**
     * The typed address is used as it stands, so a manual edit sends the request elsewhere; the
     * comparison only logs the difference.
     */
    private View.OnClickListener mConnectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String address = mAddressTextView.getText().toString();
            if (!address.equals("https://" + mListener.getDeviceIP() + ":443") ) {
                Log.d(TAG, "hox, manually set address!");
            }
            mListener.httpServiceRequest(address + "/deviceInfo", null, ConnectFragment.this, false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView and, each time the screen resumes, overwrites the address set
        // there with the https form.
        mAddressTextView.setText("https://" + mListener.getDeviceIP() + ":443");
    }

    /**
     * A null response makes getString throw, and the broad catch sends that to the failure path,
     * as it does a reply that lacks dsn or productId. Both paths end in onNextFragment.
     */
    public void callback(JSONObject response) {
        Bundle b = new Bundle();
        try {
            String serialNumber = response.getString("dsn");
            String productID = response.getString("productId");
            Log.d(TAG, "gotParams DSN: " + serialNumber + " Product ID: " + productID);

            mListener.setDeviceSerialNumber(serialNumber, productID);
            if (mListener.checkHotSpotMode()) {
                b.putString("NEXT_FRAME", WifiFragment.TAG);
                b.putString("DEVICE_STATUS", "DEVICE_CONNECTION_OK");
            } else {
                b.putString("NEXT_FRAME", SetupFragment.TAG);
                b.putString("DEVICE_STATUS", "DEVICE_CONNECTION_OK");
            }
            mListener.setConnectionStatus(true);
        } catch (Exception e) {
            Log.d(TAG, "exception in connect fragment!");
            b.putString("NEXT_FRAME", ConnectionFailedFragment.TAG);
            b.putString("DEVICE_STATUS", "DEVICE_CONNECTION_FAILED");
            b.putString("DEVICE_STATUS_ERROR", "connectionError");
            mListener.setConnectionStatus(false);
        }
        mListener.onNextFragment(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.connect_fragment, container, false);

        mConnectButton = view.findViewById(R.id.connectButton);
        mConnectButton.setOnClickListener(mConnectClickListener);

        mAddressTextView = view.findViewById(R.id.addressTextView);
        mAddressTextView.setText("http://" + mListener.getDeviceIP() + ":443");
        return view;
    }

}
