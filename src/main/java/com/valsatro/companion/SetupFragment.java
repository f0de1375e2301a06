/*
 * Runs the sign-in handshake with the device in two requests that share one callback. A tap on the
 * sign-in button clears mSessionId and asks the device for sessionInfo. The first reply, seen
 * while mSessionId is null, yields a session id and code challenge, which are posted with a SignIn
 * authorization code to companionInfo. The second reply must carry provisioned true to reach
 * AboutFragment; any failure leads to ConnectionFailedFragment with the status set to not
 * connected.
 */
package com.valsatro.companion;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valsatro.stubs.SignIn;

import org.json.JSONObject;

public class SetupFragment extends BaseFragment {

    public static final String TAG = SetupFragment.class.getName();

    /** The device's session, null until the device has sent it. */
    private String mSessionId;

    private View.OnClickListener mSignInClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing it makes the next callback treat its reply as the sessionInfo answer, even
            // after an earlier attempt.
            mSessionId = null;
            mListener.httpServiceRequest("https://" + mListener.getDeviceIP() + ":443/sessionInfo", null, SetupFragment.this, false);
        }
    };

    public void callback(JSONObject response) {
        Bundle b = new Bundle();
        try {
            if (mSessionId == null) {
                mSessionId = response.getString("sessionId");
                String codeChallenge = response.getString("codeChallenge");
                String authCode = SignIn.authorize(mListener.getProductID(), mListener.getDeviceSerialNumber(), codeChallenge);
                CompanionProvisioningInfo info = new CompanionProvisioningInfo(mSessionId, SignIn.CLIENT_ID, SignIn.REDIRECT_URI, authCode, codeChallenge);
                mListener.httpServiceRequest("https://" + mListener.getDeviceIP() + ":443/companionInfo", info.toJson().toString(), SetupFragment.this, false);
                // No screen change yet, because the companionInfo reply comes back into this
                // method.
                return;
            }
            if (!response.getBoolean("provisioned")) {
                throw new IllegalStateException("the device refused the provisioning info");
            }
            b.putString("NEXT_FRAME", AboutFragment.TAG);
        } catch (Exception e) {
            Log.d(TAG, "provisioning failed!");
            b.putString("NEXT_FRAME", ConnectionFailedFragment.TAG);
            mListener.setConnectionStatus(false);
        }
        mListener.onNextFragment(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_fragment, container, false);
        view.findViewById(R.id.sign_in_button).setOnClickListener(mSignInClickListener);
        return view;
    }
}
