/*
 * Immutable holder for the values of one provisioning session; toJson serialises it into a
 * JSONObject with one key per field.
 */
package com.valsatro.companion;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionProvisioningInfo {
    private final String sessionId;
    private final String clientId;
    private final String redirectUri;
    private final String authCode;
    private final String codeChallenge;

    public CompanionProvisioningInfo(
            final String sessionId,
            final String clientId,
            final String redirectUri,
            final String authCode,
            final String codeChallenge) {
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.authCode = authCode;
        this.codeChallenge = codeChallenge;
    }

    /**
     * Builds a new object on each call; a JSONException makes it return null, so callers must
     * handle null. A null field leaves its key out, since JSONObject.put with a null value removes
     * the key.
     */
    public JSONObject toJson() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("authCode", authCode);
            jsonObject.put("clientId", clientId);
            jsonObject.put("redirectUri", redirectUri);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("codeChallenge", codeChallenge);
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }
}
