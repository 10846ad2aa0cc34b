// Stand-in for the Facebook Android SDK's GraphResponse: only what this app uses (the type).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;

    GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }
}
