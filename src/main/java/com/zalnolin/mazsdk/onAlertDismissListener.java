/*
 * Callback run when an alert is dismissed, with a boolean flag passed through.
 */
package com.zalnolin.mazsdk;

interface onAlertDismissListener {
    void onAlertDismiss(boolean isDoubtFree);
}
