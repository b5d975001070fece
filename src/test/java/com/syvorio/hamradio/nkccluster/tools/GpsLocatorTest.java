/*
 * Drives the GPS locator screen under Robolectric. The LegacyGps shadow restores the old GPS
 * status listener calls, and fix() feeds one location and a satellite count through them. The
 * tests check the location-settings prompt, the shown fields, saving the locator to preferences,
 * dropping and re-adding the listener across stop and restart and, with Play services reported
 * available, the map marker and the save prompt. The shadow's static listener list and status are
 * shared with fix(), so fix() only reaches a screen that is already open and has registered
 * itself. The @After hook reports Play services missing again, so every test starts without the
 * map.
 */
package com.syvorio.hamradio.nkccluster.tools;

import static com.syvorio.hamradio.nkccluster.SetupDriver.*;
import static com.syvorio.hamradio.nkccluster.StartupDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.*;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsLocatorTest.LegacyGps.class)
public class GpsLocatorTest {

    /**
     * Android keeps the GpsStatus calls for apps that target R or older (this one targets 18);
     * Robolectric refuses them on every SDK above 30, so this shadow gives them back.
     */
    @Implements(LocationManager.class)
    public static class LegacyGps extends ShadowLocationManager {
        /**
         * Static so that fix() can reach the listeners the screen registered. It is a list rather
         * than a set, so a second registration of the same listener shows up as a count above one.
         */
        static final List<GpsStatus.Listener> listeners = new ArrayList<>();
        /**
         * Replaced on every fix() and read on each getGpsStatus call, so the screen always sees
         * the satellites of the latest fix.
         */
        static GnssStatus status;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener l) {
            return listeners.add(l);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener l) {
            listeners.remove(l);
        }

        /**
         * The GpsStatus passed in is ignored. A new one is always built from the stored GnssStatus
         * through the non-public static create factory, which is found by reflection.
         */
        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus s) {
            return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                    ClassParameter.from(GnssStatus.class, status), ClassParameter.from(int.class, 0));
        }
    }

    /** A GPS fix at Bratislava (JN88ND) with the given number of satellites in view. */
    public static void fix(int satellites) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is switched on again here because the first test opens the screen with it
        // off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.146);
        l.setLongitude(17.107);
        shadowOf(lm).simulateLocation(l);
        // Satellites get ids 1 to n, and each is marked as used in the fix, so fix(7) makes the
        // screen show a count of 7.
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 1; i <= satellites; i++) {
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, false, false, true, false, 0f, false, 0f);
        }
        LegacyGps.status = b.build();
        // Listeners are told only after status is set, so their getGpsStatus call sees the new
        // satellites. idle() then runs the UI work they posted.
        for (GpsStatus.Listener g : LegacyGps.listeners) {
            g.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
        idle();
    }

    static String text(GPSLocator g, int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    /** The GPS locator, opened from the main screen's menu. */
    static ActivityController<GPSLocator> openGpsLocator() throws Exception {
        // The port is closed, so the main screen starts with its settings filled in but without a
        // reachable cluster.
        ClusterClientMainHD main = launch("userName", "N0ABC", "clusterHost", "127.0.0.1", "clusterPort", "" + closedPort()).get();
        shadowOf(main).clickMenuItem(R.id.menu_tools_gps_locator);
        return open(main, GPSLocator.class);
    }

    @After
    public void playServicesMissing() {
        GooglePlayServicesUtil.setTestAvailable(false);
    }

    @Test
    public void menuGpsLocatorOffersLocationSettingsThenShowsAndSavesTheFix() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before the screen opens, so the screen raises the gps_disabled
        // dialog when it starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<GPSLocator> c = openGpsLocator();
        GPSLocator gps = c.get();

        AlertDialog off = dialog(gps);
        assertEquals(gps.getText(R.string.gps_disabled), shadowOf(off).getTitle());
        press(off, AlertDialog.BUTTON_POSITIVE);
        // The positive button of that dialog sends the user to the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(gps).getNextStartedActivity().getAction());

        // Save before any fix stores nothing
        shadowOf(gps).clickMenuItem(R.id.gpslocator_menu_save);
        // userQTHLoc is the preference key that receives the locator; it is checked again after a
        // fix.
        assertFalse(prefs().contains("userQTHLoc"));

        fix(7);
        // 48.146 N, 17.107 E gives JN88ND, the same case as in the locator test. Latitude and
        // longitude are shown exactly as the fix gave them.
        assertEquals("JN88ND", text(gps, R.id.gps_loc_locator));
        assertEquals("48.146", text(gps, R.id.gps_loc_latitude));
        assertEquals("17.107", text(gps, R.id.gps_loc_longitude));
        assertEquals("7", text(gps, R.id.gps_loc_visible_sats));

        shadowOf(gps).clickMenuItem(R.id.gpslocator_menu_save);
        assertEquals("JN88ND", prefs().getString("userQTHLoc", ""));
        assertEquals(String.format(gps.getString(R.string.saved), "JN88ND"), ShadowToast.getTextOfLatestToast());

        // leaving the screen drops its status listener, coming back adds it once
        c.pause().stop();
        // The activity itself is the GpsStatus.Listener, so the activity is what the test looks
        // for in the shadow's list.
        assertFalse(LegacyGps.listeners.contains(gps));
        c.restart().resume();
        // A frequency of exactly 1 shows that resuming registers the listener once and does not
        // duplicate it.
        assertEquals(1, Collections.frequency(LegacyGps.listeners, gps));
    }

    @Test
    public void withPlayServicesTheFirstFixIsMarkedOnTheMapAndTheSavePromptStoresIt() throws Exception {
        // Set before the screen opens, so that the screen builds its map fragment.
        GooglePlayServicesUtil.setTestAvailable(true);
        GPSLocator gps = openGpsLocator().get();
        fix(7);
        GoogleMap map = ((SupportMapFragment) gps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The marker list, the marker position and the camera target are read by reflection from
        // the map's private fields.
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        LatLng at = ReflectionHelpers.getField(markers.get(0), "position");
        // Position and marker count are joined into one string, so a single assertion proves there
        // is one marker, at the fix.
        assertEquals("48.146,17.107 1", at.latitude + "," + at.longitude + " " + markers.size());
        // assertSame shows that the camera moves to the very LatLng object of the marker.
        assertSame(at, ReflectionHelpers.getField(map, "cameraTarget"));

        // With the map present, the first fix also raises a prompt that offers to save its
        // locator.
        AlertDialog save = dialog(gps);
        assertEquals(String.format(gps.getString(R.string.save_location_qry), "JN88ND"), shadowOf(save).getTitle());
        press(save, AlertDialog.BUTTON_POSITIVE);
        assertEquals("JN88ND", prefs().getString("userQTHLoc", ""));
    }
}
