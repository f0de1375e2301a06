/*
 * Common base for the setup screens: onAttach casts the host activity to OnFragmentListener.
 * Through that listener every fragment reads and writes shared device state, issues device
 * requests and asks for the next screen. Fragments override callback to receive the JSON reply of
 * a request they started.
 */
package com.valsatro.companion;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import org.json.JSONObject;

public class BaseFragment extends Fragment {

    /**
     * Implemented by the host activity; fragments pass themselves to fetchDeviceAddress and
     * httpServiceRequest so the result can reach their callback.
     */
    public interface OnFragmentListener {
        public void onNextFragment(Bundle data);
        public String getDeviceSerialNumber();
        public String getDeviceIP();
        public void setDeviceSerialNumber(String serial, String productID);
        public void setDeviceIP(String ip);
        public void hideKeyboard(View view);
        public void setConnectionStatus(boolean status);
        public void fetchDeviceAddress(BaseFragment fragment);
        public void removeDeviceAddress();
        public String getProductID();
        public String getVersion();
        public void setDeviceVersion(String version);
        public void httpServiceRequest(String endPoint, String message, BaseFragment fragment, boolean trusted);
        public boolean checkHotSpotMode();
    }

    OnFragmentListener mListener;

    /**
     * The default ignores the response, for fragments that never issue requests.
     */
    public void callback(JSONObject response){}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentListener");
        }
    }

}
