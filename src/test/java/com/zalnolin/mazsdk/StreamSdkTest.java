/*
 * Robolectric tests that drive the SDK through the reader activity and check what the user would
 * see. setUp clears the SDK's static singletons, starts the SDK again from the app's string
 * resources and opens a reader on "issue_001". Tests then make a clip, either by calling
 * createClip or by sending a two-finger touch. They read the order of the arc's buttons from the
 * window's root view, tap options by tag, and check toasts, dialogs, started intents and saved
 * files. Work that ends on other threads is awaited with waitFor, which runs the main looper while
 * it polls.
 */
package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.AccessToken;
import com.torritra.reader.MazReader;
import com.torritra.standin.StandInServer;
import com.torritra.jiujitsu.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * SDK init, clipping in the reader (createClip, two-finger tap), the sharing arc and
 * its options.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSdkTest {

    private Application mApp;
    private MazReader mActivity;

    /**
     * Writes a private static field through reflection; the null receiver works only because the
     * field is static, and a wrong name throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The SDK keeps static state across tests in one JVM: start it as the app does, afresh. */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // These singletons outlive a test, so they are cleared before startSdk runs; otherwise one
        // test's options and helper state would carry into the next.
        setStatic(SharingOptionsData.class, "mInstance", null);
        TwitterHelper.mInstance = null;
        StreamSDK.setStreamClipShowing(false);
        StreamUI.destoryInstance();
        startSdk();
        Intent intent = new Intent(mApp, MazReader.class).putExtra(MazReader.ISSUE_ID, "issue_001");
        // setup() takes the reader through create, start and resume, so its window and root view
        // exist before any test looks up tags in them.
        mActivity = Robolectric.buildActivity(MazReader.class, intent).setup().get();
    }

    /** StreamSDK.init with MagAppZineApp's settings, as at a start of the app. */
    private void startSdk() throws Exception {
        // The flag is put back to false before every init, because the value set by an earlier
        // start survives in the JVM.
        setStatic(StreamSDK.class, "mSDKInitialized", false);
        StreamSDK.init(new StreamSDK.ConfigurationBuilder(mApp)
                .setAPIKey(mApp.getString(R.string.stream_api_key))
                .setBrand(mApp.getString(R.string.stream_brand))
                .setBrandName(mApp.getString(R.string.stream_brand_name))
                .setBrandIconResourceId(R.drawable.stream_brand_icon)
                .setDefaultSourceURL(mApp.getString(R.string.stream_default_source_url))
                .build());
    }

    /** The stand-in's record of a device (its status call answers with it). */
    private JSONObject deviceOnStandIn(String uid) throws Exception {
        URL url = new URL(mApp.getString(R.string.server_stream_api_url) + "/devices/" + uid + "/status");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be on before getOutputStream, or the body cannot be written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write("{}".getBytes("UTF-8"));
        String answer = StreamUtils.getInstance().convertStreamToString(connection.getInputStream());
        return new JSONObject(answer).getJSONObject("device");
    }

    @Test
    public void initRegistersTheDeviceWithTheStandInOnce() throws Exception {
        // The server is started before init so that init's registration call reaches it.
        StandInServer server = StandInServer.start();
        try {
            // A fresh install (setUp's start may have reached another run's stand-in).
            StreamUtils.getInstance().getPrefsEditor().clear().commit();
            startSdk();
            final String uid = Analytics.getUniqueId();
            // Registration finishes off the main thread; the test polls the flag that is stored
            // once the call succeeds.
            waitFor("device registered", () -> StreamUtils.getInstance().getPreferences()
                    .getBoolean(RestHelper.PREF_FIRST_DEVICE_USE_LOGGED, false));
            JSONObject device = deviceOnStandIn(uid).getJSONObject("device");
            assertEquals(uid, device.getString("uid"));

            server.stop();
            server = StandInServer.start();
            startSdk();
            // The sleep and the looper run give any second registration time to arrive before the
            // test asserts that none did, because the preference flag is already set.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertFalse(deviceOnStandIn(uid).has("device"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void initWithAnEmptyHashtagListInitializes() throws Exception {
        // This init sets no brand name and no default source URL; an empty hashtag list must still
        // leave the SDK initialized, with the hashtags read back as "".
        setStatic(StreamSDK.class, "mSDKInitialized", false);
        StreamSDK.init(new StreamSDK.ConfigurationBuilder(mApp).setAPIKey(mApp.getString(R.string.stream_api_key))
                .setBrand(mApp.getString(R.string.stream_brand)).setBrandIconResourceId(R.drawable.stream_brand_icon)
                .setDefaultSuggestedHashtags(new ArrayList<String>()).build());

        assertTrue(StreamSDK.isSDKInitialized());
        assertEquals("", StreamData.getInstance().getHashTags());
    }

    private ViewGroup decor() {
        // The SDK adds its clip overlay and arc to the window's root view, so every lookup by tag
        // starts here.
        return (ViewGroup) mActivity.getWindow().getDecorView();
    }

    private List<Object> arcTags() {
        // Returns the arc buttons' tags in child order; it throws NullPointerException if no arc
        // is showing.
        ViewGroup arc = (ViewGroup) decor().findViewWithTag(StreamUI.CLIP_ARC_TAG);
        List<Object> tags = new ArrayList<Object>();
        for (int i = 0; i < arc.getChildCount(); i++) {
            tags.add(arc.getChildAt(i).getTag());
        }
        return tags;
    }

    /**
     * Builds the tags that arc options carry, for example "strm" becomes "mazsdk_strm_tag", so
     * that expected orders can be written as short keys.
     */
    private static List<Object> tags(String... keys) {
        List<Object> tags = new ArrayList<Object>();
        for (String key : keys) {
            tags.add("mazsdk_" + key + "_tag");
        }
        return tags;
    }

    private void tapOption(String key) {
        decor().findViewWithTag("mazsdk_" + key + "_tag").performClick();
        // Running the main looper lets the work that the click posted happen before the test
        // checks anything.
        ShadowLooper.idleMainLooper();
    }

    private void post() {
        // The cast requires the latest dialog to be the sharing dialog, and the assert requires it
        // to be open, before its post button is clicked.
        SharingDialog dialog = (SharingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getWindow().getDecorView().findViewWithTag("mazsdk_sharingdialog_post").performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 10 seconds. On each miss it fails if time is up, runs the tasks that
     * background threads posted to the main looper, and sleeps 20 ms. Exceptions thrown by the
     * condition pass straight through.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void createClipShowsClipAndArcStreamFirstInPriorityOrder() {
        assertTrue(StreamSDK.createClip(mActivity, new Rect(10, 20, 110, 120)));

        assertNotNull(decor().findViewWithTag(StreamUI.CLIP_OVERLAY_TAG));
        // On a first clip, stream comes first and the other eight options follow in the SDK's
        // default priority order.
        assertEquals(tags("strm", "mail", "twtr", "pint", "cbrd", "tblr", "albm", "enot", "mssg"), arcTags());
        assertEquals(new Rect(10, 20, 110, 120), StreamData.getInstance().getClippingRect());
        ClipMetaData clip = StreamUI.getInstance(null).buildClipMetaData();
        // Both the plain clip file and the rounded clip file must have been written to disk.
        assertTrue(clip.mFile.isFile() && clip.mRoundedFile.isFile());
        // The reader has no clipping URL for an issue it has no row of: the SDK's default is used.
        assertEquals(mApp.getString(R.string.stream_default_source_url), clip.source_url);
    }

    @Test
    public void twoFingerTapClipsBetweenTheFingers() {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        // Pointer 0 goes down at (200,300) and pointer 1 at (40,60), so the clip must span from
        // the smaller to the larger coordinate on each axis: (40,60)-(200,300).
        float[][] xy = {{200, 300}, {40, 60}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        // For the DOWN and UP events the pointer count is 1, so only pointer 0 is sent; the two
        // POINTER events carry both.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, second, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, up, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        ShadowLooper.idleMainLooper();

        assertNotNull(decor().findViewWithTag(StreamUI.CLIP_OVERLAY_TAG));
        assertEquals(new Rect(40, 60, 200, 300), StreamData.getInstance().getClippingRect());
        assertEquals("mazsdk_strm_tag", arcTags().get(0));
    }

    @Test
    public void aReaderClosedWithItsClipShownLeavesTheNextReaderClipping() {
        Intent intent = new Intent(mApp, MazReader.class).putExtra(MazReader.ISSUE_ID, "issue_001");
        ActivityController<MazReader> first = Robolectric.buildActivity(MazReader.class, intent).setup();
        // The first reader is destroyed while its clip is still shown, so the SDK's showing state
        // is left set when the next reader starts.
        StreamSDK.createClip(first.get(), null);
        first.pause().stop().destroy();

        MazReader next = Robolectric.buildActivity(MazReader.class, intent).setup().get();
        assertTrue(StreamSDK.createClip(next, null));
        assertNotNull(next.getWindow().getDecorView().findViewWithTag(StreamUI.CLIP_OVERLAY_TAG));
    }

    private static Object field(Object o, String name) throws Exception {
        // Reads a field declared on the object's own class only; fields inherited from a
        // superclass are not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theClipWaitsForEveryDrawStillRunning() throws Exception {
        FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < 8; i++) {
            View view = new View(mActivity);
            // The red channel steps by 0x20 for each view: view 0 is 0x10, view 7 is 0xF0. Blue is
            // 0xC0 throughout, so every view has a different color.
            view.setBackgroundColor(0xFF000000 | (0x20 * i + 0x10) << 16 | 0x00C0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 20);
            // Views are 200 px wide and each starts 20 px right of the one before, so each view
            // covers all but 20 px of the one under it.
            params.leftMargin = 20 * i;
            content.addView(view, params);
            views.add(view);
        }
        ShadowLooper.idleMainLooper();
        StreamData data = StreamData.getInstance();
        data.setClippingSize(0, 0, 1, 1);
        int[] at = new int[2];
        views.get(0).getLocationOnScreen(at);

        // The draws are all still waiting for the canvas when the clip is taken.
        synchronized (field(data, "mCanvas")) {
            for (View view : views) {
                data.appendView(view);
            }
            Thread.sleep(200);
        }
        // The clip starts at view 0's screen position and is 160×20, which is the eight 20-px
        // bands.
        data.setClippingSize(at[0], at[1], 160, 20);

        // Each view lies over the one appended before it, leaving 20 pixels of that one showing.
        Bitmap clip = ((StreamData.BitmapInfo) field(data, "mSavedInfo")).mBitmap;
        // The pixel at x = 20i+10 lies only under views 0..i, so view i is on top there; for
        // example x = 70 shows view 3, because view 4 starts at 80.
        for (int i = 0; i < 8; i++) {
            assertEquals("view " + i, 0xFF000000 | (0x20 * i + 0x10) << 16 | 0x00C0, clip.getPixel(20 * i + 10, 10));
        }
    }

    @Test
    public void clipboardAndEmailEndInTheFailureMessageWhenTheUploadFails() throws Exception {
        StreamSDK.createClip(mActivity, null);
        tapOption("cbrd");
        waitFor("clipboard closes", () -> decor().findViewWithTag(StreamUI.CLIP_OVERLAY_TAG) == null);
        assertEquals("Posting failed.", ShadowToast.getTextOfLatestToast());

        StreamSDK.createClip(mActivity, null);
        tapOption("mail");
        // The progress dialog is captured while it is open so that the test can check later that
        // it was closed.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        waitFor("e-mail closes", () -> decor().findViewWithTag(StreamUI.CLIP_OVERLAY_TAG) == null);
        assertFalse(progress.isShowing());
        // Each failed option shows one toast, so there are two after both options.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Posting failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShareHandlerUsedAgainUploadsItsNewClip() throws Exception {
        final List<Boolean> answered = new ArrayList<Boolean>();
        // success records whether a response came and failure records whether an error came; the
        // expected list [false, true] tells the two uploads apart.
        Callback<Map<String, Object>> callback = new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                answered.add(response != null);
            }

            @Override
            public void failure(RetrofitError error) {
                answered.add(error != null);
            }
        };
        StreamShareHandler handler = new StreamShareHandler();
        ClipMetaData streamed = new ClipMetaData();
        streamed.s3_url = "http://127.0.0.1:8765/stream/c1.jpg";
        streamed.c_id = "c1";
        // This clip already has an s3_url and c_id, so it takes the path that answers without a
        // response.
        handler.UploadtoS3andSharetoStream(mApp, streamed, StreamArcOptionType.EMAIL, null, callback);
        waitFor("restream", () -> answered.size() == 1);

        ClipMetaData clip = new ClipMetaData();
        clip.mFile = File.createTempFile("clip", ".jpg", mApp.getCacheDir());
        // The same handler is used again with a clip that has only a local file; the upload result
        // is then given by hand through onSuccessFullyUploading.
        handler.UploadtoS3andSharetoStream(mApp, clip, StreamArcOptionType.EMAIL, null, callback);
        handler.onSuccessFullyUploading("http://127.0.0.1:8765/stream/c2.jpg");
        waitFor("new clip posted", () -> answered.size() == 2);
        // A restream answers with nothing; the new clip gets the service's answer.
        assertEquals(Arrays.asList(false, true), answered);
    }

    @Test
    public void cameraRollSavesClipClosesArcAndMovesToFront() {
        StreamSDK.createClip(mActivity, null);
        tapOption("albm");
        post();

        // The rounded file is saved under the public Pictures folder, in a subfolder named by the
        // SDK.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MagAppZine Stream/" + StreamUI.getInstance(null).buildClipMetaData().mRoundedFile.getName());
        assertTrue(saved.isFile() && saved.length() > 0);
        assertEquals("Saved to the camera roll.", ShadowToast.getTextOfLatestToast());
        assertNull(decor().findViewWithTag(StreamUI.CLIP_OVERLAY_TAG));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        StreamSDK.createClip(mActivity, null);
        // After camera roll is used it comes right after stream, and the other options follow in
        // the order asserted here.
        assertEquals(tags("strm", "albm", "mssg", "enot", "cbrd", "tblr", "pint", "twtr", "mail"), arcTags());
    }

    @Test
    public void messageOpensTheChooserForAMessagingApp() throws Exception {
        // A fake app that answers SEND for image/jpeg and a chooser activity are registered, so
        // that the message option has targets to resolve against.
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/jpeg");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(sms);
        pm.addIntentFilterForActivity(sms, send);
        ComponentName chooser = new ComponentName("android", "android.Chooser");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(chooser);
        pm.addIntentFilterForActivity(chooser, choose);

        StreamSDK.createClip(mActivity, null);
        tapOption("mssg");

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.sms", target.getPackage());
        assertEquals("content", ((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void pinterestWithoutItsAppShowsTheInstallMessage() {
        StreamSDK.createClip(mActivity, null);
        // No activity for the pin app's package is registered, so posting shows the install
        // message.
        tapOption("pint");
        post();

        assertEquals("Install the Pinterest app to pin this clip.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinterestDialogClosesOnItsAppsResult() throws Exception {
        ComponentName pinterest = new ComponentName("com.pinterest", "com.pinterest.PinIt");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(pinterest);
        // This registers the pin app's activity for SEND with image/png, the type the option
        // sends.
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(pinterest, new IntentFilter(Intent.ACTION_SEND, "image/png"));
        StreamSDK.createClip(mActivity, null);
        tapOption("pint");
        post();

        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("com.pinterest", started.getPackage());
        assertEquals("content", ((Uri) started.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The dialog stays open while the pin activity runs and closes only when that activity's
        // result comes back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void twitterEndsInTheOAuthFailureMessage() throws Exception {
        StreamSDK.createClip(mActivity, null);
        tapOption("twtr");

        waitFor("oauth failure toast", () -> "Could not sign in to the network.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookShareClipAsksForPublishPermissionThenShowsItsDialog() {
        // With no current token, sharing first asks for publish permission; the test expects the
        // token afterwards to include publish_actions.
        AccessToken.setCurrentAccessToken(null);
        FacebookService.getInstance().shareClip(mActivity, new ClipMetaData());
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Comming Soon!", shadowOf(dialog).getTitle());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
    }
}
