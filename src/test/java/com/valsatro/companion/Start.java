package com.valsatro.companion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not one of the tests): runs the stand-ins and LoginWithAmazonActivity in Robolectric,
 * its host here, then does each step of -Dsteps (";"-separated: type ID TEXT, tap ID, select N,
 * yes, no, wifi SSID|hotspot, launch) and prints what the screen shows after each.
 * -Dwifi=hotspot puts the phone on the device's hotspot; any other SSID is the home network, on
 * which the device already is. -Dscan lists the SSIDs that the phone sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String wifi = System.getProperty("wifi", "HomeNet");
        Host host = new Host(!wifi.equals("hotspot"));
        try {
            wifi(host, wifi);
            host.launch();
            System.out.println("> launch\n" + host.show());
            for (String step : System.getProperty("steps", "").split(";")) {
                String[] word = step.trim().split(" ", 3);
                if (word[0].equals("type")) {
                    host.type(word[1], word[2]);
                } else if (word[0].equals("tap")) {
                    host.tap(word[1]);
                } else if (word[0].equals("select")) {
                    host.select(Integer.parseInt(word[1]));
                } else if (word[0].equals("yes") || word[0].equals("no")) {
                    host.answer(word[0].equals("yes"));
                } else if (word[0].equals("wifi")) {
                    wifi(host, word[1]);
                } else if (word[0].equals("launch")) {
                    host.launch();
                } else {
                    continue;
                }
                host.await(null);
                System.out.println("> " + step.trim() + "\n" + host.show());
            }
        } finally {
            host.stop();
        }
    }

    private static void wifi(Host host, String ssid) {
        String[] scan = System.getProperty("scan", "HomeNet,Neighbour").split(",");
        if (ssid.equals("hotspot")) {
            host.hotspot(scan);
        } else {
            host.wifi(ssid, scan);
        }
    }
}
