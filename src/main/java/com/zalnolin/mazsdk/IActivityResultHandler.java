/*
 * Receives an activity's result together with the activity it came to.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Intent;

interface IActivityResultHandler {
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
