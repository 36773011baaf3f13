/*
 * Drives NoNetworkActivity and the NetCheckService it starts, using loopback addresses only. The
 * first case opens the screen from MainActivity's error bar and runs the started service by hand.
 * It expects the screen to finish once a listening loopback socket takes the probe. The second
 * case toggles Robolectric's active network and its callbacks, then points both the check address
 * and the server at a closed port and expects the screen to fall back to NoNetworkFragment. The
 * check address goes into the "config" preferences under config_net_check_address before the
 * screen is built.
 */
package com.tallario.smartlock.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tallario.smartlock.App;
import com.tallario.smartlock.MainActivity;
import com.tallario.smartlock.R;
import com.tallario.smartlock.TestApp;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.fragment.NoNetworkFragment;
import com.tallario.smartlock.services.NetCheckService;
import com.tallario.smartlock.view.NoNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The network check (NoNetworkActivity, CheckNetworkFragment, NetCheckService), probing this machine only. */
@RunWith(RobolectricTestRunner.class)
public class NetCheckTest {

    /** Runs the check service that the screen started, as Android would. */
    private static void runStartedCheck() {
        // Robolectric records service starts instead of running them. The empty loop pops queued
        // start intents, dropping those for other services, until it reaches the NetCheckService
        // one or the queue runs out and started is null.
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !NetCheckService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull("the screen starts the check", started);
        // Creating the service and calling startCommand with flags 0 and start id 1 runs the check
        // as the system would after startService.
        Robolectric.buildService(NetCheckService.class, started).create().startCommand(0, 1);
    }

    /**
     * True only when the fragment in fragment_container_view is an instance of the given class; an
     * empty container gives false.
     */
    private static boolean shows(NoNetworkActivity screen, Class<?> fragment) {
        return fragment.isInstance(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view));
    }

    @Test
    public void checkFromTheDeviceTabReachesTheServerAndCloses() throws Exception {
        // The nanoTime suffix gives each run a user name of its own.
        TestApp.seedLogin("net_" + System.nanoTime(), "pw123456");
        ServerSocket probe = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("config_net_check_address", "127.0.0.1:" + probe.getLocalPort()).commit();
        // The app is marked offline before the main screen is built; in that state the test taps
        // ll_net_error.
        App.getInstance().setNetStatus(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_net_error).performClick();
        // Robolectric does not launch a started activity, so its intent is taken from the shadow
        // and the screen is built from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), open.getComponent().getClassName());
        NoNetworkActivity screen = Robolectric.buildActivity(NoNetworkActivity.class, open).setup().get();
        runStartedCheck();
        // Finishing within 8 seconds shows the check succeeded; waitFor returns false on timeout.
        assertTrue(TestApp.waitFor(screen::isFinishing, 8000));
        assertTrue(App.getInstance().getNetConnectStatus());
        // With a 2 second timeout, accept throws if no connection is queued. The test therefore
        // fails unless the check really connected to the configured port.
        probe.setSoTimeout(2000);
        probe.accept().close(); // the probe went to the address of the setting
        probe.close();
    }

    @Test
    public void noNetworkOrNoServerShowTheNoNetworkPageUntilTheNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be put back after the offline part.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, the screen is expected to start on NoNetworkFragment.
        shadowOf(cm).setActiveNetworkInfo(null);
        NoNetworkActivity offline = Robolectric.buildActivity(NoNetworkActivity.class).setup().get();
        assertTrue(shows(offline, NoNetworkFragment.class));
        // Every registered callback hears the loss, then hears the return after the network info
        // is restored; both calls pass null as the Network.
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(null));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(null));
        assertTrue("the network is back", TestApp.waitFor(offline::isFinishing, 2000));

        // A network, but neither the probe address nor the server answers.
        TestApp.seedLogin("net_" + System.nanoTime(), "pw123456");
        // Binding and closing at once leaves a port that was free a moment ago and now has no
        // listener, so connections to it are refused.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closed = s.getLocalPort();
        s.close();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("config_net_check_address", "127.0.0.1:" + closed).commit();
        // The server URL uses the same closed port, so neither the probe nor the server answers.
        // The push host and device port come from TestApp.
        NetApi.saveCurrentNetApi(app, new NetApi("http://127.0.0.1:" + closed + "/", TestApp.push.host(), "127.0.0.1:" + TestApp.device.port(), 0));
        NoNetworkActivity screen = Robolectric.buildActivity(NoNetworkActivity.class).setup().get();
        // With a network present, the screen does not start on NoNetworkFragment while the check
        // is pending.
        assertFalse(shows(screen, NoNetworkFragment.class));
        runStartedCheck();
        // Once the started check fails, within 8 seconds, the screen swaps to NoNetworkFragment
        // and stays open.
        assertTrue(TestApp.waitFor(() -> shows(screen, NoNetworkFragment.class), 8000));
        assertFalse(screen.isFinishing());
    }
}
