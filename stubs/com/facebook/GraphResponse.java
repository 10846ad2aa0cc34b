// Stand-in for the Facebook Android SDK's GraphResponse: only what this app uses (the type).
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
