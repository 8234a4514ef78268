/*
 * Robolectric unit tests of two static SuiteSession checks on what servers return. sessionCookie
 * picks the single connect.sid pair out of a cookie header. handoff pulls the consume address out
 * of a redirect page and accepts it only for the expected origin and path.
 */
package kr.garlarix.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's own checks of what the servers hand it. */
@RunWith(RobolectricTestRunner.class)
public class SuiteSessionTest {
    /**
     * Null is returned for no header, no connect.sid, an empty value, two differing values, or a
     * value over 4096 characters.
     */
    @Test public void sessionCookieTakesOneConnectSidPair() {
        assertNull(SuiteSession.sessionCookie(null));
        assertNull(SuiteSession.sessionCookie("other=1"));
        assertNull(SuiteSession.sessionCookie("connect.sid="));
        // Repeating the same pair is allowed and reduces to one.
        assertEquals("connect.sid=abc", SuiteSession.sessionCookie("a=1; connect.sid=abc; connect.sid=abc"));
        assertNull(SuiteSession.sessionCookie("connect.sid=abc; connect.sid=def"));
        assertNull(SuiteSession.sessionCookie("connect.sid=" + "x".repeat(4097)));
    }

    @Test public void handoffGoesOnlyToTheServicesConsumePage() throws Exception {
        String origin = "https://mall.suite.example";
        // The address sits JSON-escaped inside location.replace; handoff must unescape the "\/"
        // sequences.
        String page = "<script>location.replace(\"https:\\/\\/mall.suite.example\\/obneren\\/consume?token=ab_1.c-d\");</script>";
        assertEquals("https://mall.suite.example/obneren/consume?token=ab_1.c-d", SuiteSession.handoff(page, origin));
        assertEquals("HANDOFF_MISSING", assertThrows(IOException.class, () -> SuiteSession.handoff("<p></p>", origin)).getMessage());
        // Refused: another host, another path, a token without the expected form, a fragment, and
        // an explicit port; each fails with INVALID_HANDOFF.
        for (String refused : new String[]{
                page.replace("mall.suite", "talk.suite"),
                page.replace("consume", "other"),
                page.replace("ab_1.c-d", "abc"),
                page.replace("ab_1.c-d\"", "ab_1.c-d#x\""),
                page.replace("example\\/", "example:8443\\/")}) {
            assertEquals(refused, "INVALID_HANDOFF", assertThrows(IOException.class, () -> SuiteSession.handoff(refused, origin)).getMessage());
        }
    }
}
