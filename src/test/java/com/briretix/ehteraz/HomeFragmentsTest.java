package com.briretix.ehteraz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.ehteraz.Fragments.Info;
import com.briretix.ehteraz.Fragments.VaccinationFragment;
import com.briretix.ehteraz.Threads.GetStatistics;
import com.briretix.ehteraz.Threads.GetVaccinationDetails;
import com.briretix.ehteraz.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.HealthServer;

import static com.briretix.ehteraz.HomeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Info, Call, Vaccination and Notification fragments of the home screen against the stand-in. */
@RunWith(StandInRunner.class)
public class HomeFragmentsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Ten-second deadline; between polls the main looper is idled so that callbacks posted by
        // background work can run, then the thread sleeps 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
        // One more idle after success flushes work that was posted after the condition became
        // true.
        idle();
    }

    private static String stored(Object owner, String getter) throws Exception {
        // getDeclaredMethod finds only methods declared on the owner's own class, not inherited
        // ones; setAccessible lets a private getter be called.
        Method m = owner.getClass().getDeclaredMethod(getter);
        m.setAccessible(true);
        return (String) m.invoke(owner);
    }

    private View open(HomeActivity.Feature feature) {
        Intent intent = new Intent(ctx, HomeActivity.class).putExtra(Constants.EXTRA_FEATURE, feature);
        // home() builds and idles the activity, so the fragment's view is ready when it is
        // returned.
        return HomeTest.shown(HomeTest.home(intent)).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void infoCallAndVaccinationShowWhatTheLoopsFetched() throws Exception {
        Users.registerQid(ctx, "28763400001", "55100001");
        // Before any fetch, the count shows a dash.
        assertEquals("People tested: -", text(open(HomeActivity.Feature.info), R.id.info_tested));
        new GetStatistics(ctx).getStatistics();
        // A fresh Info reads a non-empty value, so the fetched statistics are kept outside the
        // fragment instance and a newly opened screen can show them.
        waitFor(() -> stored(new Info(), "getDBStat").length() > 0);
        View info = open(HomeActivity.Feature.info);
        assertEquals("People tested: 5", text(info, R.id.info_tested));
        assertEquals("Positive cases: 3", text(info, R.id.info_positive));

        View call = open(HomeActivity.Feature.call);
        call.findViewById(R.id.call_healthBtn).performClick();
        // getNextStartedActivity takes the oldest intent still queued on the application, so each
        // button click is matched to its own dial intent in order.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:16000", dial.getDataString());
        call.findViewById(R.id.call_techBtn).performClick();
        assertEquals("tel:109", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        assertEquals("No vaccination data", text(open(HomeActivity.Feature.vaccination), R.id.vac_name));
        new GetVaccinationDetails(ctx).getDetails();
        // The getter returns "-1" while nothing is stored, so any other value means the details
        // have been saved.
        waitFor(() -> !stored(new VaccinationFragment(), "getOldVaccination").equals("-1"));
        View vac = open(HomeActivity.Feature.vaccination);
        assertEquals("Comirnaty", text(vac, R.id.vac_name));
        String details = text(vac, R.id.vac_details);
        assertTrue(details, details.contains("2021-03-01") && details.contains("2021-03-22") && details.contains("2022-03-22"));
    }

    @Test
    public void notificationsWaitThenListNewestFirstAndOpenTheDetail() throws Exception {
        Users.registerQid(ctx, "28763400001", "55100001");
        // The fetch waits in this queue until the test lets it run.
        List<Runnable> fetches = new ArrayList<>();
        // From here on, AsyncTask work is added to the list instead of running, so each fetch runs
        // only when fetches.remove(0).run() is called.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Empty store: the wait dialog stays until the fetch answers.
        ListView list = open(HomeActivity.Feature.notify).findViewById(R.id.notlayout);
        Dialog wait = ShadowDialog.getLatestDialog();
        // With nothing stored, the screen shows a ProgressDialog and no adapter until the first
        // fetch is run.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        assertNull(list.getAdapter());
        fetches.remove(0).run();
        waitFor(() -> list.getAdapter() != null);
        // The fetch result both sets the adapter and dismisses the wait dialog.
        assertFalse(wait.isShowing());

        // Then the stored list is shown at once, without a wait dialog, and the fresh one replaces it.
        ListView stored = open(HomeActivity.Feature.notify).findViewById(R.id.notlayout);
        // The latest dialog is still the first one, so this open showed no wait dialog of its own.
        assertSame(wait, ShadowDialog.getLatestDialog());
        Object old = stored.getAdapter();
        assertEquals(2, stored.getAdapter().getCount());
        fetches.remove(0).run();
        // Running the second queued fetch installs a new adapter object, so identity rather than
        // content proves the replacement.
        waitFor(() -> stored.getAdapter() != old);
        assertEquals(2, stored.getAdapter().getCount());
        View row = stored.getAdapter().getView(0, null, stored);
        assertEquals("Masks", text(row, R.id.notTitle));
        assertEquals("2021-04-02 08:00:00", text(row, R.id.notdate));
        // The first row's icon comes from warblue and the second's from announcement, so icons are
        // chosen row by row.
        assertEquals(R.drawable.warblue, shadowOf(((ImageView) row.findViewById(R.id.notIm)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.announcement, shadowOf(((ImageView) stored.getAdapter().getView(1, null, stored)
                .findViewById(R.id.notIm)).getDrawable()).getCreatedFromResId());

        // Clicking a row opens an AlertDialog with that notification's title and message.
        stored.performItemClick(row, 0, 0);
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Masks", shadowOf(detail).getTitle().toString());
        assertEquals("Wear a mask in closed places.", shadowOf(detail).getMessage().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNotificationOfAnotherTypeHasNoIconAndEveryRowOpens() throws Exception {
        // A notification of type Reminder addressed to the second person, built from name and
        // value pairs.
        Map<String, String> reminder = new HashMap<>();
        String[] fields = {"id", "4", "type", "Reminder", "nameE", "Swab due", "nameA", "موعد المسحة",
                "contentE", "Your swab is due.", "contentA", "حان موعد المسحة.", "status", "Active",
                "date", "2021-04-04T09:00:00", "to", "28763400002"};
        // Reads the array two entries at a time, so it must have an even length.
        for (int i = 0; i < fields.length; i += 2) reminder.put(fields[i], fields[i + 1]);
        Field listed = HealthServer.class.getDeclaredField("notifications");
        listed.setAccessible(true);
        ((List<Map<String, String>>) listed.get(StandInRunner.server())).add(reminder);
        Users.registerQid(ctx, "28763400002", "55100002");
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ListView fetched = open(HomeActivity.Feature.notify).findViewById(R.id.notlayout);
        fetches.remove(0).run();
        waitFor(() -> fetched.getAdapter() != null);
        // The fetched list, then the stored copy it left, before that screen's own fetch.
        for (ListView list : new ListView[]{fetched, open(HomeActivity.Feature.notify).findViewById(R.id.notlayout)}) {
            // Three rows in both lists: the reminder first as the newest, and Welcome last.
            assertEquals(3, list.getAdapter().getCount());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("Swab due", text(first, R.id.notTitle));
            // A type with no matching icon leaves the ImageView without a drawable.
            assertNull(((ImageView) first.findViewById(R.id.notIm)).getDrawable());
            View last = list.getAdapter().getView(2, null, list);
            assertEquals(R.drawable.announcement, shadowOf(((ImageView) last.findViewById(R.id.notIm)).getDrawable()).getCreatedFromResId());
            // Clicking the last row must still open its detail, whatever the type of the first
            // row.
            list.performItemClick(last, 2, 2);
            assertEquals("Welcome", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        }
    }
}
