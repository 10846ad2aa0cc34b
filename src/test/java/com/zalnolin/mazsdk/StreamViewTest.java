package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torritra.jiujitsu.R;
import com.torritra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The stream view lists the stand-in's clips; selecting a clip runs its options. */
@RunWith(RobolectricTestRunner.class)
public class StreamViewTest {

    private StandInServer mServer;
    private ActivityController<StreamActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        // The SDK's statics outlive a test's application, whose settings start empty: init again.
        Field initialized = StreamSDK.class.getDeclaredField("mSDKInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Application app = RuntimeEnvironment.getApplication();
        StreamSDK.init(new StreamSDK.ConfigurationBuilder(app).setAPIKey(app.getString(R.string.stream_api_key))
                .setBrand(app.getString(R.string.stream_brand)).setBrandName(app.getString(R.string.stream_brand_name))
                .setBrandIconResourceId(R.drawable.stream_brand_icon).build());
        StreamData.getInstance().logOut();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Polls for up to 15 seconds, running the main looper and sleeping 20 ms between checks, and
     * fails if time runs out.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private String http(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + "/stream" + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so the whole body becomes one
            // token; an empty body returns "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private JsonObject signUp() throws Exception {
        // Signs a user up with fixed details and returns the "user" object, which carries
        // auth_token and _id.
        return JsonParser.parseString(http("POST", "/users",
                "{\"user\":{\"email\":\"ann@example.com\",\"password\":\"pw\",\"name\":\"Ann\"}}")).getAsJsonObject().getAsJsonObject("user");
    }

    /** Signs a new user up at the stand-in and into the SDK; returns the auth token. */
    private String logIn() throws Exception {
        JsonObject user = signUp();
        String token = user.get("auth_token").getAsString();
        StreamData.getInstance().setUserData("ann@example.com", "Ann", "", user.get("_id").getAsString(), token,
                StreamData.LoginNetworkType.EMAIL);
        return token;
    }

    private void postClip(String token, String sourceUrl) throws Exception {
        // The JSON is built by joining strings, so the token and sourceUrl must not contain
        // quotes.
        http("POST", "/clippings", "{\"auth_token\":\"" + token + "\",\"clipping\":{\"brand\":\"jiujitsu\",\"brand_dis\":\"Ann\","
                + "\"source_url\":\"" + sourceUrl + "\",\"s3_path\":\"x.png\",\"rect\":[0,0,1,1]},"
                + "\"share\":{\"data\":[{\"text\":\"my armbar\",\"type\":\"Stream\"}]}}");
    }

    private StreamActivity open() {
        mController = Robolectric.buildActivity(StreamActivity.class).setup();
        return mController.get();
    }

    private StreamListView streamList() {
        // The list is taken to be the container's second child; a change of layout breaks this
        // cast.
        return (StreamListView) ((ViewGroup) mController.get().getStreamListContainerView()).getChildAt(1);
    }

    private ListView waitForRows(final int count) throws Exception {
        final StreamListView view = streamList();
        // A ListView has child views only for rows on screen, so the count is of visible rows, and
        // it is checked only after refreshing has ended.
        waitFor(() -> !view.isRefreshing() && view.getRefreshableView().getChildCount() == count);
        return view.getRefreshableView();
    }

    /** Taps a row and lets the clip animate to its arc; returns the arc's buttons. */
    private ViewGroup select(ListView list, int row) {
        // The click must switch the activity into selected mode before anything else is checked.
        list.performItemClick(list.getChildAt(row), row, 0);
        assertTrue(mController.get().isSelectedModeOn());
        // One second of looper time lets the clip's animation to its arc finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The arc is the parent of the source option, so its children are all of the clip's
        // options.
        return (ViewGroup) mController.get().getWindow().getDecorView().findViewWithTag("mazsdk_sorc_tag").getParent();
    }

    private int sessionCount() throws Exception {
        return JsonParser.parseString(http("POST", "/app_sessions/batch", "{\"app_sessions\":[]}"))
                .getAsJsonObject().get("app_sessions").getAsInt();
    }

    @Test
    public void listsBrandClipsRefreshesOnPullAndSendsOneSession() throws Exception {
        open();
        ListView list = waitForRows(3);
        assertTrue(((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString().contains("#jiujitsu"));

        postClip(signUp().get("auth_token").getAsString(), "http://www.example.com/new");
        long t = SystemClock.uptimeMillis();
        // A drag from y=20 down to y=400, in 20-px steps, pulls the list to start a refresh, which
        // then brings in the clip just posted.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 40; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(streamList().isRefreshing());
        waitForRows(4);

        int sessions = sessionCount();
        mController.pause().stop();
        // Pausing and stopping the activity must send exactly one app session.
        waitFor(() -> sessionCount() == sessions + 1);
        mController.destroy();
    }

    @Test
    public void brandClipArcGoesToSourceRestreamsAndFlags() throws Exception {
        String token = logIn();
        StreamActivity activity = open();
        ListView list = waitForRows(3);

        ViewGroup arc = select(list, 0);
        // A brand clip's arc has source first, flag in the middle and restream last.
        assertEquals("mazsdk_sorc_tag", arc.getChildAt(0).getTag());
        assertEquals("mazsdk_flag_tag", arc.getChildAt(arc.getChildCount() / 2).getTag());
        assertEquals("mazsdk_rstr_tag", arc.getChildAt(arc.getChildCount() - 1).getTag());
        arc.getChildAt(arc.getChildCount() - 1).performClick();
        assertFalse(activity.isSelectedModeOn());
        waitFor(() -> http("GET", "/clippings/user?auth_token=" + token, null).contains("\"c_id\":\"c3\""));

        select(list, 1).findViewWithTag("mazsdk_flag_tag").performClick();
        waitFor(() -> !http("GET", "/clippings?auth_token=" + token, null).contains("\"_id\":\"c2\""));

        select(list, 2).findViewWithTag("mazsdk_sorc_tag").performClick();
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The source option opens a VIEW intent for the clip's issue page.
        assertEquals("http://www.example.com/issues/issue_001", view.getDataString());
        mController.pause().stop().destroy();
    }

    @Test
    public void loggedInShowsOwnClipsAndDeletesOne() throws Exception {
        String token = logIn();
        postClip(token, "http://www.example.com/mine");
        StreamActivity activity = open();
        waitForRows(4);
        ((ViewGroup) ((ViewGroup) activity.getStreamListContainerView()).getChildAt(0)).getChildAt(1).performClick();
        ListView list = waitForRows(1);
        assertTrue(((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString().contains("my armbar"));

        ViewGroup arc = select(list, 0);
        // On one's own clip the middle option is trash instead of flag.
        assertEquals("mazsdk_tras_tag", arc.getChildAt(arc.getChildCount() / 2).getTag());
        arc.getChildAt(arc.getChildCount() / 2).performClick();
        waitForRows(0);
        assertEquals("[]", http("GET", "/clippings/user?auth_token=" + token, null));
        mController.pause().stop().destroy();
    }

    @Test
    public void helpBubbleShowsOnlyOnce() throws Exception {
        final View root = open().getWindow().getDecorView();
        // On the first open, the help bubble is found by its preference tag.
        waitFor(() -> root.findViewWithTag(PrefsCommons.PREF_SOURCE_TYPE_APP_HELP_SHOWN) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mController.pause().stop().destroy();

        open();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // On the second open no bubble appears within a second of looper time.
        assertEquals(null, mController.get().getWindow().getDecorView().findViewWithTag(PrefsCommons.PREF_SOURCE_TYPE_APP_HELP_SHOWN));
        mController.pause().stop().destroy();
    }
}
