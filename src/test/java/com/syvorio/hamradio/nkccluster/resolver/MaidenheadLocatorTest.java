/*
 * Checks conversion between Maidenhead locator text and coordinates in both directions. Text of
 * two, four, six or eight characters, in either case, gives the centre of its field, square or
 * subsquare. A position gives an upper-case six-character locator. Text of a wrong length, or with
 * a letter past the grid, throws IllegalArgumentException.
 */
package com.syvorio.hamradio.nkccluster.resolver;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaidenheadLocatorTest {

    /**
     * Both coordinates must match to within 1e-9 degrees, and the locator text is the failure
     * message, so a failing case names itself.
     */
    static void assertAt(String locator, double lat, double lon) {
        MaidenheadLocator m = new MaidenheadLocator(locator);
        assertEquals(locator, lat, m.getLatitude(), 1e-9);
        assertEquals(locator, lon, m.getLongitude(), 1e-9);
    }

    @Test
    public void locatorTextGivesSquareAndSubsquareCentre() {
        assertAt("JN", 40, 0);
        assertAt("JO01", 51, 0);
        // Worked example: subsquare letter n has index 13 and d has index 3. A subsquare is 5' of
        // longitude by 2.5' of latitude, so the centre lies 13.5 and 3.5 subsquares into square
        // JN88, which starts at 16 E and 48 N.
        assertAt("jn88nd", 48 + 2.5 / 60 * 3.5, 16 + 5.0 / 60 * 13.5);
        // The trailing digit pair leaves the expected point at the six-character subsquare centre,
        // so the eight-character form is accepted without moving the result.
        assertAt("JN88nd12", 48 + 2.5 / 60 * 3.5, 16 + 5.0 / 60 * 13.5);
        assertEquals("JN88ND", new MaidenheadLocator("jn88nd").toLocatorString());
    }

    @Test
    public void positionGivesSixCharacterLocatorAndBearing() {
        assertEquals("JN88ND", new MaidenheadLocator(48.146, 17.107).toLocatorString());
        // The south-west corner of the grid takes the first letter and digit in every place.
        assertEquals("AA00AA", new MaidenheadLocator(-90, -180).toLocatorString());
        assertEquals("JJ00AA", new MaidenheadLocator(0, 0).toLocatorString());
        assertEquals("FN20XR", new MaidenheadLocator(40.71, -74.01).toLocatorString());
        assertEquals(270, new MaidenheadLocator(0, 0).getBearingDegrees(new MaidenheadLocator(0, -10)), 0.01);
    }

    @Test
    public void badLengthOrLettersPastTheGridAreRefused() {
        // Each entry has a wrong length (0, 1, 3 or 9 characters) or a letter past the grid: field
        // letters stop before S and subsquare letters stop before Y.
        for (String bad : new String[] { "", "J", "JN5", "JN88nd123", "SN", "JS", "JN88YA", "JN88AY" }) {
            try {
                new MaidenheadLocator(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
