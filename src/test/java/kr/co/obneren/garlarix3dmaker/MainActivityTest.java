package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The first commit's own jobs, through MainActivity as a user reaches them. */
public class MainActivityTest extends HostedTest {
    @Test public void homeListsProjectsNewestFirstWithTheVersion() throws Exception {
        MainActivity empty = launch().get();
        assertNotNull(find(empty, "아직 촬영한 상품이 없습니다."));
        assertNotNull(find(empty, "v2.0.6"));

        project("먼저 만든 컵", CaptureTemplates.forQuality("기본 6장"), 1);
        Thread.sleep(5);
        project("나중에 만든 병", CaptureTemplates.forQuality("기본 6장"), 6);
        MainActivity home = launch().get();
        View older = find(home, "먼저 만든 컵"), newer = find(home, "나중에 만든 병");
        int[] olderAt = new int[2], newerAt = new int[2];
        older.getLocationOnScreen(olderAt);
        newer.getLocationOnScreen(newerAt);
        assertTrue(newerAt[1] < olderAt[1]);
        assertNotNull(find(home, "촬영 중 · 1/6"));
        assertNotNull(find(home, "촬영 완료 · 6장"));
        assertEquals(null, find(home, "아직 촬영한 상품이 없습니다."));
    }
}
