/*
 * Runs the SDK's card update job by hand with "@job" and checks the exact lines each run adds.
 * Every run logs its start and its end; one that gets through its gates also logs a failure event
 * and its next schedule. start resets a cached AppSettings flag by reflection and starts a new
 * HostRunner, so the settings are read again. download unlocks the SDK and stores an online card,
 * which the job needs before it requests anything. After every run updateInProgress is false and
 * ArcBlue holds no update listeners.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The end event with code 15 that the job sends when its request fails.
     */
    private static final String FAILED =
            "STiDEvents {\"data\":{\"statusCode\":15,\"statusMessage\":\"STID_DL_UPDATE_FAILURE\"},\"status\":3}";
    private HostRunner host;

    /** The SDK started as the app starts it, which schedules the job. */
    @Before
    public void start() throws Exception {
        // A new process: the settings not read yet (tests share one process)
        Field updates = AppSettings.class.getDeclaredField("registeredFlagCache");
        updates.setAccessible(true);
        updates.setInt(null, -1);
        BleJobTest.newProcess();
        host = new HostRunner();
        host.start();
        for (String line : new String[]{"STiDModule.startBlueInstance []", "STiDModule.initSTiDBridge []",
                "@grant", "STiDModule.getPermissions []"}) {
            host.call(line);
        }
    }

    @After
    public void stop() {
        host.stop();
    }

    // An online card to update, downloaded from the card server; updates are on only where the SDK
    // is unlocked, which no code of the app does: the test's own call unlocks it.
    private void download() throws Exception {
        AppSettings.markUnlocked(host.app);
        // The card server is needed only for the download and is stopped before any job runs.
        CardServer server = new CardServer(0, "stubs/cards.json");
        host.call("STiDModule.downloadVcard [\"6f1c2a3e-0b7d-4e52-9a41-3c8d5e7f9012\", \"http://127.0.0.1:"
                + server.getPort() + "\"]");
        server.stop();
    }

    private List<String> job() throws Exception {
        int from = host.context.lines.size();
        host.call("@job");
        // Returns a view of the lines the run added, so it is compared at once, before more lines
        // are recorded.
        return host.context.lines.subList(from, host.context.lines.size());
    }

    // The request's address is hidden: it reaches no server, so the job takes its failure path.
    @Test
    public void jobRequestsTheUpdateReportsItsFailureAndIsScheduledAgain() throws Exception {
        download();
        // The failure event falls between the job's start and its finish, and it is scheduled
        // again every 3600000 ms, one hour.
        assertEquals(List.of("job 380 com.evrivo.developmentkit.UpdationJobService", FAILED, "job 380 finished",
                "job 380 scheduled again, every 3600000 ms"), job());
        assertFalse(ArcBlue.updateInProgress);
        // the finished job no longer listens to the SDK's updates
        assertTrue(ArcBlue.getInstance().getUpdateListeners().isEmpty());
    }

    @Test
    public void gatesEndTheJobBeforeItsRequest() throws Exception {
        // A run stopped by a gate adds only its start and finish lines, with no failure event and
        // no new schedule.
        List<String> stopped = List.of("job 380 com.evrivo.developmentkit.UpdationJobService", "job 380 finished");
        // updates off: the SDK is not unlocked
        assertEquals(stopped, job());
        download();
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the job stops; the earlier NetworkInfo is then restored so the
        // next gate is tested alone.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(stopped, job());
        shadowOf(network).setActiveNetworkInfo(connected);
        // busy: an NFC exchange has just ended
        ArcBlue.setActive(false);
        assertEquals(stopped, job());
        ArcBlue.setActive(true);
        // Even runs stopped at a gate leave updateInProgress false and no update listeners.
        assertFalse(ArcBlue.updateInProgress);
        assertTrue(ArcBlue.getInstance().getUpdateListeners().isEmpty());
    }
}
