/*
 * In CB mode the main screen lists only the 27205 kHz spot of the shared spot set and shows no
 * band selector pane.
 */
package com.syvorio.hamradio.nkccluster.ui;

import static org.junit.Assert.assertNull;

import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class CbModeFilterTest {
    @After
    public void stopNode() {
        // Stops the node that FiltersApp.start() launched, so the next test can start its own.
        FiltersApp.node.stop();
    }

    @Test
    public void cbModeListsOnlyThe11mRangeWithoutTheBandPane() throws Exception {
        ClusterClientMainHD main = FiltersApp.start(true).get();
        FiltersApp.assertSpots(main, "1AT001");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BandSelectorFragment"));
    }
}
