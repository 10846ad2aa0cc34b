package com.torritra.googlepushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torritra.interfaces.OnParseListener;
import com.torritra.ui.MagAppZineApp;
import com.torritra.util.MiscUtils;
import com.torritra.util.Utils;

/**
 * Handles a GCM message on the service's worker thread and, when the feed parse it starts
 * finishes, marks the pushed issue as purchased.
 */
public class GcmIntentService extends IntentService implements OnParseListener {
  public static final String GCM_MESSAGE = "message";
  public static final String GCM_ISSUE_ID = "full_issue_id";

  private String mProductId = "";
  private Handler mHandler = null;

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The Handler is created here because onStartCommand runs on the main thread; creating it in
    // onHandleIntent would bind it to the worker thread, whose looper ends with the service.
    mHandler = new Handler();
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      /*
       * Filter messages based on message type. Only regular GCM messages are
       * handled; send errors and deleted messages are ignored.
       */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

      }
      else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

      }
      // If it's a regular GCM message, post notification of received message.
      else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true when no preferences are available, so pushes are shown unless the user
        // turned them off.
        Boolean doNotify = false;
        if (sharedPref != null) {
          doNotify = sharedPref.getBoolean("push_notifications", true);
        }

        if (doNotify) {
          final MagAppZineApp theApp = ((MagAppZineApp) getApplicationContext());
          final String dialogMessage = extras.getString(GCM_MESSAGE);
          String productIdToDownload = extras.getString(GCM_ISSUE_ID);
          // A message without text is dropped entirely, so no issue download is started either.
          if (dialogMessage == null || dialogMessage.isEmpty()) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
          }

          if (theApp.isAppInForeground()) {
            // show the message as a toast on the main thread
            if (mHandler != null) {
              mHandler.post(new Runnable() {
                public void run() {
                  Toast.makeText(theApp, dialogMessage, Toast.LENGTH_LONG).show();
                }
              });
            }
          } else {
            // Outside the foreground a system notification is used, because a toast would appear
            // over another app.
            Utils.sendnotification(theApp.getTitle(), dialogMessage, this, true);
          }

          // if the productId is specified then lets download the issue too
          boolean isSubscriber = theApp.hasSubscriptionPurchased();
          if ((productIdToDownload != null && !productIdToDownload.isEmpty()) && isSubscriber && MiscUtils.checkWifiConnection(this)) {
            synchronized (this) {
              boolean parseAccepted = theApp.parseFeed(this);
              if (parseAccepted) {
                // mProductId is only set once parseFeed accepted this listener, so onParseComplete
                // reads the id of the last accepted push.
                mProductId = productIdToDownload;
              }
            }
          }
        }
      }
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  @Override
  public void onParseComplete() {
    // Synchronized because onParseComplete may run on another thread than the one that set
    // mProductId.
    synchronized (this) {
      final MagAppZineApp theApp = ((MagAppZineApp) getApplicationContext());
      if (theApp.isProductIdAvailable(mProductId) && !theApp.isIssueDownloaded(mProductId)) {
        theApp.setPurchaseStatus(mProductId, MagAppZineApp.PurchaseStatus.SUCCESSFUL, Utils.getCurrentDate(), false);
      }
    }
  }
}
