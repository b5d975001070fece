/*
 * Host stand-in for the README's start command: plays the phone. It starts the DX cluster node
 * stand-in on this machine (and the web stand-in as the JVM's HTTP proxy), stores the node's
 * host and port and a callsign as the setup wizard stores them, then runs the app under
 * Robolectric from its launcher activity as a first-time user: accepts the EULA and the release
 * notes, opens the main screen the app starts, and prints the status line and the spot list.
 *
 *   mvn -q test -Dtest=StartApp -Dcall=N0CALL [-Dnode.port=7300] [-Dspots=stubs/host/spots.txt] [-Dseconds=30]
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syvorio.hamradio.nkccluster.ClusterClient;
import com.syvorio.hamradio.nkccluster.ClusterClientMainHD;
import com.syvorio.hamradio.nkccluster.R;
import com.syvorio.hamradio.nkccluster.TelnetService;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DxClusterNode;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String spots = System.getProperty("spots", "stubs/host/spots.txt");
        DxClusterNode node = DxClusterNode.start(Integer.getInteger("node.port", 0), spots.isEmpty() ? null : Paths.get(spots));
        WebStandIn web = WebStandIn.start(0, null, null);
        web.installAsHttpProxy();
        System.out.println("node stand-in on localhost:" + node.getPort());
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("NKCCluster.prefs", 0).edit()
                    .putString("clusterHost", "localhost")
                    .putString("clusterPort", String.valueOf(node.getPort()))
                    .putString("userName", System.getProperty("call", "N0CALL"))
                    .commit();

            ClusterClient splash = Robolectric.buildActivity(ClusterClient.class).setup().get();
            System.out.println(((TextView) splash.findViewById(R.id.app_version)).getText());
            tap(splash, AlertDialog.BUTTON_POSITIVE);   // EULA: accept
            tap(splash, AlertDialog.BUTTON_POSITIVE);   // release notes: OK
            Intent main = null;
            for (int i = 0; i < 600 && main == null; i++) {
                main = shadowOf(splash).getNextStartedActivity();
                step();
            }

            // The phone creates the service the main screen starts and binds.
            TelnetService service = Robolectric.buildService(TelnetService.class).create().get();
            // Robolectric neither creates nor binds services by itself, so the service is built
            // here and its binder registered for bindService. Its onStartCommand never runs,
            // unlike on a phone.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), TelnetService.class), service.onBind(null));
            ClusterClientMainHD screen = Robolectric.buildActivity(ClusterClientMainHD.class, main).setup().get();

            String status = "";
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
            while (System.currentTimeMillis() < end) {
                step();
                String now = String.valueOf(((TextView) screen.findViewById(R.id.main_status_text)).getText());
                if (!now.equals(status)) {
                    System.out.println("status: " + now);
                    status = now;
                }
                if (rows(screen) > 0 && now.equals(String.valueOf(screen.getText(R.string.connected)))) {
                    break;
                }
            }
            for (int i = 0; i < 20; i++) {
                step();
            }
            ListFragment list = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_main_content);
            ListAdapter adapter = list.getListAdapter();
            System.out.println("spots: " + rows(screen));
            for (int i = 0; i < rows(screen); i++) {
                System.out.println("  " + texts(adapter.getView(i, null, list.getListView())).trim());
            }
        } finally {
            web.stop();
            node.stop();
        }
    }

    /**
     * The main looper does not run by itself as it does on a phone. Each step sleeps 50 ms of real
     * time so the network threads can work, then runs the work queued on the looper within 500 ms
     * of its clock.
     */
    static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void tap(ClusterClient client, int button) throws InterruptedException {
        step();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) client.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " -> " + dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        step();
    }

    static int rows(ClusterClientMainHD screen) {
        ListFragment list = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_main_content);
        return list == null || list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
    }

    static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "  " : "";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
