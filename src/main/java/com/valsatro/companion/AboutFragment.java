/*
 * Shows the app's package version and the device version reported by the host activity, and offers
 * a sign-out that clears the device configuration. Confirming the dialog resets the stored device
 * version and requests the device's clearConfig endpoint; the host later passes the reply to
 * callback. Callback waits one second, then forgets the device address, the serial number and the
 * saved serial preference, and moves to the connection-failed screen. All device state lives in
 * the activity reached through mListener, which BaseFragment sets in onAttach.
 */
package com.valsatro.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class AboutFragment extends BaseFragment {

    public static final String TAG = AboutFragment.class.getName();

    private AlertDialog.Builder mBuilder;

    private TextView deviceVersionText;

    /**
     * Handles both buttons of the sign-out dialog; any other button code falls through and leaves
     * the dialog open.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    // The version becomes "unknown" before the request goes out, so the about
                    // screen no longer shows the old value; the request carries a null message and
                    // the trusted flag set to false.
                    mListener.setDeviceVersion("unknown");
                    mListener.httpServiceRequest("https://" + mListener.getDeviceIP() + ":443" + "/clearConfig", null, AboutFragment.this, false);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * A non-null response only decides whether removeDeviceAddress runs, which is skipped in
     * hotspot mode; the delayed reset below runs for null responses too.
     */
    public void callback(JSONObject response){
        if (response != null) {
            boolean apMode = mListener.checkHotSpotMode();
            if (!apMode) {
                mListener.removeDeviceAddress();
            }
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                mListener.setDeviceIP("");
                mListener.setDeviceSerialNumber("123456789", null);
                // The IP and serial are reset even if the fragment has been detached in the
                // meantime, but preferences, getString and navigation need an attached activity,
                // so the rest stops here.
                if (!isAdded()) return;

                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(getString(R.string.saved_device_serial_number)).apply();
                Bundle b = new Bundle();
                b.putString("NEXT_FRAME", ConnectionFailedFragment.TAG);
                mListener.onNextFragment(b);
            }
        }, 1000);
    }

    /**
     * Called from onCreateView and again from onResume, so a version changed elsewhere through
     * setDeviceVersion shows when the user returns.
     */
    public void updateVersion(){
        deviceVersionText.setText(getString(R.string.device_version_text) + " " + mListener.getVersion());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVersion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about_fragment, container, false);

        TextView aboutText = view.findViewById(R.id.version_text);
        deviceVersionText = view.findViewById(R.id.device_version_text);
        updateVersion();

        mBuilder = new AlertDialog.Builder(getContext());

        Button logOutButton = view.findViewById(R.id.sign_out_button);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one builder is reused, so each click sets the same message and buttons again
                // before showing a new dialog.
                mBuilder.setMessage("This will clean Alexa configuration from your device. Are you sure?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        });

        // A failed package lookup is only logged, and the app version text keeps its layout value.
        try {

            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionText = getString(R.string.version_text) + " " + pInfo.versionName;
            aboutText.setText(versionText);

        } catch (Exception e) {
            Log.e(TAG, "Exception catched while trying to get package info!");
        }

        return view;
    }

}
