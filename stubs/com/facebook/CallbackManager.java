// Stand-in for the Facebook Android SDK's CallbackManager (and its Factory): only the members
// this app calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Hands an activity result to the SDK; true when it was an SDK request. The stand-in login
     * answers without an activity round trip, so no result is ever its own.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
