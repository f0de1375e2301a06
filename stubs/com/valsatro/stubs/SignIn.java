// Stand-in for the sign-in service (a sign-in service is not rebuilt here): no real account is
// asked for; it hands out a fresh authorization code for a product id, serial number and code
// challenge, and the client id and redirect URI that the code is bound to.
package com.valsatro.stubs;

import java.util.UUID;

public class SignIn {

    public static final String CLIENT_ID = "companion-stand-in-client";
    public static final String REDIRECT_URI = "companion://signed-in";

    public static String authorize(String productId, String serial, String codeChallenge) {
        if (productId == null || serial == null || codeChallenge == null) {
            throw new IllegalArgumentException("sign-in needs a product id, a serial number and a code challenge");
        }
        return "code-" + UUID.randomUUID();
    }
}
