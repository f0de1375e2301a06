/*
 * Lets the user pick a network name from a spinner and type a password, then posts both as JSON to
 * the device's /ssid endpoint over HTTPS through the listener inherited from BaseFragment. The
 * spinner's selection listener keeps mSetSSID current, and the button handler reads it together
 * with the password field when clicked. The reply arrives in callback, which may drop the stored
 * device address and then, after a delay, clears the device IP and asks for the next fragment.
 * onCreateView must run before any click, since it binds the views the handler reads.
 */
package com.valsatro.companion;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi Fragment
 *
 */
public class WifiFragment extends BaseFragment
{
    public static final String TAG = WifiFragment.class.getName();

    /**
     * Last spinner selection; it stays empty until onItemSelected fires, so a click before then
     * sends an empty SSID.
     */
    private String mSetSSID = "";

    private TextInputEditText mPWText;
    private Spinner mSSIDSpinner;

    @Override
    public void callback(JSONObject response)
    {
        if (response != null)
        {
            // Substring match on the whole JSON text, so "ssid" in any key or value counts; the
            // address is removed only outside hotspot mode.
            if (response.toString().contains("ssid"))
            {
                if (!mListener.checkHotSpotMode())
                {
                    mListener.removeDeviceAddress();
                }
            }
            else
            {
                Log.e(TAG, "No reponse!");
            }
        }

        // after a short delay, clear the device IP and move on to the next fragment
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 2500 ms later whatever the response was, including null, and always names
                // ConnectionFailedFragment as the next frame.
                mListener.setDeviceIP("");
                Bundle bundle = new Bundle();
                bundle.putString("NEXT_FRAME", ConnectionFailedFragment.TAG);
                mListener.onNextFragment(bundle);
            }
        }, 2500);
    }

    private View.OnClickListener mWifiListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            JSONObject call = new JSONObject();

            try
            {
                // A JSONException is only logged, so the request still goes out with whichever
                // fields were put.
                call.put("SSID", mSetSSID);
                call.put("pw", mPWText.getText().toString());
            }
            catch (JSONException e)
            {
                Log.e(TAG, "JSON exception on wifi setup");
            }

            mListener.httpServiceRequest("https://" + mListener.getDeviceIP() + ":443/ssid", call.toString(), WifiFragment.this, false);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wifi_fragment, container, false);

        Button wifiButton = view.findViewById(R.id.wifiButton);
        mPWText = view.findViewById(R.id.pwTextView);
        mSSIDSpinner = view.findViewById(R.id.ssidTextView);

        mPWText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    mListener.hideKeyboard(v);
                }
            }
        });

        wifiButton.setOnClickListener(mWifiListener);

        // The cast throws ClassCastException unless the fragment is hosted by that activity class.
        mSSIDSpinner.setAdapter(((LoginWithAmazonActivity) getActivity()).getAdapter());

        mSSIDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the adapter supplies String items.
                mSetSSID = (String)parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return view;
    }
}
