package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** S5: the stream view lists the stand-in's clips; selecting a clip runs its options. */
@RunWith(RobolectricTestRunner.class)
public class StreamViewTest {

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static ClipFeedData clip(String id) {
        ClipFeedData clip = new ClipFeedData();
        clip._id = id;
        clip.c_id = "c" + id;
        clip.app_id = 7;
        clip.p_name = "com.example";
        clip.brand = "jiujitsu";
        clip.brand_dis = "Jiu-Jitsu";
        clip.rect = Arrays.asList(1f, 2f, 30f, 40f);
        clip.source_url = "http://127.0.0.1:8765/src/" + id;
        clip.s3_url = "http://127.0.0.1:8765/s3/" + id + ".png";
        clip.shared_list = Arrays.asList("Stream", "Email");
        clip.hashtags = Arrays.asList("bjj", "guard");
        clip.user = Arrays.asList("u1");
        clip.reclip = 3;
        clip.access = "public";
        clip.order = "5";
        clip.data = new ArrayList<RestService.ShareData>();
        clip.data.add(new RestService.ShareData("nice pass", "Stream", null, "1", "p", "35", "m", false, null));
        return clip;
    }

    @Test
    public void providerRoundTripsBothStreamTypes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (StreamType type : StreamType.values()) {
            Uri uri = ClipsContentProvider.getContentUri(type);
            resolver.insert(uri, clip("a1").toContentValues(type));
            Cursor c = resolver.query(uri, null, "clip_id = ?", new String[]{"a1"}, null);
            assertTrue(c.moveToFirst());
            ClipMetaData back = ClipMetaData.fromCursor(c, type);
            c.close();
            assertEquals("a1", back._id);
            assertEquals("ca1", back.c_id);
            assertEquals(7, back.app_id);
            assertEquals(Arrays.asList(1f, 2f, 30f, 40f), back.rect);
            assertEquals(Arrays.asList("Stream", "Email"), back.shared_list);
            assertEquals("http://127.0.0.1:8765/src/a1", back.source_url);
            if (type == StreamType.BRAND) {
                assertEquals(Arrays.asList("bjj", "guard"), back.hashtags);
                assertEquals(3, back.reclip);
                assertEquals("public", back.access);
            } else {
                assertEquals("5", back.order);
                assertEquals("nice pass", back.data.get(0).text);
            }
        }
    }

    @Test
    public void selectingBrandClipShowsItsArc() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(ClipsContentProvider.getContentUri(StreamType.BRAND), clip("b1").toContentValues(StreamType.BRAND));
        ActivityController<StreamActivity> controller = Robolectric.buildActivity(StreamActivity.class).setup();
        final StreamActivity activity = controller.get();
        final View root = activity.getWindow().getDecorView();
        final ListView list = ((StreamListView) ((ViewGroup) activity.getStreamListContainerView()).getChildAt(1)).getRefreshableView();
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(activity.isSelectedModeOn());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View source = root.findViewWithTag("mazsdk_sorc_tag");
        ViewGroup arc = (ViewGroup) source.getParent();
        assertEquals(source, arc.getChildAt(0));
        assertEquals("mazsdk_flag_tag", arc.getChildAt(arc.getChildCount() / 2).getTag());
        assertEquals("mazsdk_rstr_tag", arc.getChildAt(arc.getChildCount() - 1).getTag());
        source.performClick();
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8765/src/b1", view.getDataString());
        assertTrue(!activity.isSelectedModeOn());
        controller.pause().stop().destroy();
    }

    @Test
    public void helpBubbleShowsOnlyOnce() throws Exception {
        ActivityController<StreamActivity> controller = Robolectric.buildActivity(StreamActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        waitFor(() -> root.findViewWithTag(PrefsCommons.PREF_SOURCE_TYPE_APP_HELP_SHOWN) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(StreamUtils.getInstance().getPreferences().getBoolean(PrefsCommons.PREF_SOURCE_TYPE_APP_HELP_SHOWN, false));
        controller.pause().stop().destroy();

        ActivityController<StreamActivity> again = Robolectric.buildActivity(StreamActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, again.get().getWindow().getDecorView().findViewWithTag(PrefsCommons.PREF_SOURCE_TYPE_APP_HELP_SHOWN));
        again.pause().stop().destroy();
    }

    @Test
    public void opensWithoutServer() throws Exception {
        ActivityController<StreamActivity> controller = Robolectric.buildActivity(StreamActivity.class).setup();
        final StreamActivity activity = controller.get();
        assertNotNull(activity.getStreamListContainerView());
        controller.pause().stop().destroy();
    }
}
