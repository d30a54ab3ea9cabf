/*
 * Tests a session with an NVR from login on: the login screen and its failures, the channel list
 * and its state icons, live video and its menu, PTZ by fling, choosing a playback second from
 * month down to second, the event list and event search, and closing the screens when the
 * connection drops. Helpers chain the screens: openLogin starts from the list of two NVRs,
 * channels logs in as admin and waits for the channel states, and video opens a channel and waits
 * for frames. Every screen shares the NVRConnector singleton, so tests read its current video time
 * and user authority to see what the app has done.
 */
package mobile.android.seenergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.VideoDisp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in, the channels, live video, playback, events and a lost connection. */
public class NVRSessionTest extends AppTestBase {
    private NVRLoginActivity openLogin(int row) throws Exception {
        NVRViewerActivity list = NVRViewerActivityTest.startWithTwoNVRs(context);
        ((ListView) list.findViewById(R.id.listViewNVRList)).getChildAt(row).findViewById(R.id.text1).performClick();
        return next(list, NVRLoginActivity.class);
    }

    private static void login(NVRLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editTextLoginUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(password);
        // Only taps the button; login ends asynchronously, so callers wait for the result
        // themselves.
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** Logs in as admin and waits for the channel list. */
    private NVRChannelStateActivity channels() throws Exception {
        NVRLoginActivity login = openLogin(0);
        login(login, "admin", "admin");
        waitFor(login::isFinishing);
        NVRChannelStateActivity channels = next(login, NVRChannelStateActivity.class);
        ListView list = (ListView) channels.findViewById(R.id.listViewChannels);
        // The three channels are listed before their states are known; the wait ends once channel
        // 2's icon is no longer the disconnected one, which shows that the state replies have been
        // applied.
        waitFor(() -> list.getCount() == 3 && !((Map<?, ?>) list.getItemAtPosition(1)).get("icon").equals(R.drawable.disconnected));
        return channels;
    }

    private static NVRChannelVideoActivity video(NVRChannelStateActivity channels, int row) throws Exception {
        ListView list = (ListView) channels.findViewById(R.id.listViewChannels);
        // Lays the list out first so getChildAt(row) has a view to tap.
        rows(list);
        list.performItemClick(list.getChildAt(row), row, row);
        NVRChannelVideoActivity video = next(channels, NVRChannelVideoActivity.class);
        // Clears earlier toasts so later toast checks see only those from this screen.
        ShadowToast.reset();
        // A non-zero frame time means video has started to arrive.
        waitFor(() -> NVRConnector.Instance().getCurrentVideoTime() != 0);
        return video;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Both dialog helpers read whichever AlertDialog was shown last, so they have to run
        // before any other dialog appears.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void logsInAndOpensTheChannelList() throws Exception {
        NVRLoginActivity login = openLogin(0);
        assertEquals("Front-NVR [127.0.0.1:37001]", text(login, R.id.textViewNVRInfo));
        login(login, "admin", "admin");
        waitFor(login::isFinishing);
        next(login, NVRChannelStateActivity.class);
    }

    @Test
    public void refusesAWrongAccountABadAddressAndAnUnreachableNVR() throws Exception {
        NVRLoginActivity login = openLogin(1);
        login(login, "admin", "wrong");
        // A ProgressDialog is an AlertDialog too; the wait ends when the latest dialog is no
        // longer the progress, i.e. the failure notice has replaced it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(login.getString(R.string.AuthenticateFail), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        // Dismissing the notice enables the login button again for another try.
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());

        // An octet of 300 makes the address malformed; the IP_Format_Error toast is checked
        // without waiting.
        Intent intent = new Intent(context, NVRLoginActivity.class).putExtra(NVRLoginActivity.PARAM_SERVER_IP, "10.0.0.300");
        NVRLoginActivity badAddress = Robolectric.buildActivity(NVRLoginActivity.class, intent).setup().get();
        login(badAddress, "admin", "admin");
        assertEquals(login.getString(R.string.IP_Format_Error), ShadowToast.getTextOfLatestToast());

        ShadowAlertDialog.reset();
        // Port 1 on loopback normally refuses the connection, which is expected to end in the
        // DisconnectNVR notice.
        intent.putExtra(NVRLoginActivity.PARAM_SERVER_IP, "127.0.0.1").putExtra(NVRLoginActivity.PARAM_SERVER_STREAMING_PORT, 1);
        login(Robolectric.buildActivity(NVRLoginActivity.class, intent).setup().get(), "admin", "admin");
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(login.getString(R.string.DisconnectNVR), dialogMessage());

        // a silent NVR: the attempt is given up after 60 s and the progress closes
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            intent.putExtra(NVRLoginActivity.PARAM_SERVER_STREAMING_PORT, silent.getLocalPort());
            NVRLoginActivity waiting = Robolectric.buildActivity(NVRLoginActivity.class, intent).setup().get();
            login(waiting, "admin", "admin");
            // Kept before idling so the same progress dialog is checked after 60 s of looper time.
            Dialog progress = ShadowDialog.getLatestDialog();
            idle(60000);
            assertFalse(progress.isShowing());
            assertTrue(waiting.findViewById(R.id.buttonLogin).isEnabled());

            // status -12 brings an OK button that closes the notice
            login(waiting, "admin", "admin");
            // Calls the activity's listener method directly with a connection-change event, with
            // no network traffic involved.
            waiting.nVRMsgEvent(new NVRMsgEvent(this, NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal(), new String[] {"-12"}));
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(View.VISIBLE, notice.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(1);
            assertFalse(notice.isShowing());
        }
    }

    @Test
    public void logsInByItselfWithAutoLogin() throws Exception {
        // With auto-login and the credentials in the extras, the screen logs in during setup
        // without any tap.
        Intent intent = new Intent(context, NVRLoginActivity.class).putExtra(NVRLoginActivity.PARAM_SERVER_IP, "localhost")
                .putExtra(NVRLoginActivity.PARAM_SERVER_PORT, 37003).putExtra(NVRLoginActivity.PARAM_SERVER_TYPE, 1)
                .putExtra(NVRLoginActivity.PARAM_SERVER_AUTOLOGIN, true)
                .putExtra(NVRLoginActivity.PARAM_USERNAME, "admin").putExtra(NVRLoginActivity.PARAM_PASSWORD, "admin");
        NVRLoginActivity login = Robolectric.buildActivity(NVRLoginActivity.class, intent).setup().get();
        waitFor(login::isFinishing);
        next(login, NVRChannelStateActivity.class);
    }

    @Test
    public void listsTheChannelsWithLiveRightAndLogsOutOnBack() throws Exception {
        NVRChannelStateActivity channels = channels();
        ListView list = (ListView) channels.findViewById(R.id.listViewChannels);
        // Each row joins "CH #n" and the name with the address and port; the second name is given
        // as Unicode escapes.
        assertEquals(List.of("CH #1 Lobby / 127.0.0.1:8001", "CH #2 \u5927\u9580 / 127.0.0.1:8002", "CH #3 Garage / 127.0.0.1:8003"), rows(list));
        // Each row's "icon" entry shows the channel state: recording for channel 1, connected for
        // 2 and disconnected for 3.
        assertEquals(R.drawable.inrecord, ((Map<?, ?>) list.getItemAtPosition(0)).get("icon"));
        assertEquals(R.drawable.connected, ((Map<?, ?>) list.getItemAtPosition(1)).get("icon"));
        assertEquals(R.drawable.disconnected, ((Map<?, ?>) list.getItemAtPosition(2)).get("icon"));
        assertTrue(channels.findViewById(R.id.buttonEvent).isEnabled());

        // Back asks before logging out; confirming finishes the screen, and the connector then
        // reports authority -1.
        channels.onBackPressed();
        assertEquals(channels.getString(R.string.LogoutNow), dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(channels.isFinishing());
        assertEquals(-1, NVRConnector.Instance().GetUserAuthority());
    }

    @Test
    public void closesTheProgressWhenNoChannelMayBeWatched() throws Exception {
        NVRLoginActivity login = openLogin(0);
        // The viewer account is expected to have no channel it may watch: the progress still
        // closes, the list stays empty and the event button is disabled.
        login(login, "viewer", "viewer");
        waitFor(login::isFinishing);
        NVRChannelStateActivity channels = next(login, NVRChannelStateActivity.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(0, ((ListView) channels.findViewById(R.id.listViewChannels)).getCount());
        assertFalse(channels.findViewById(R.id.buttonEvent).isEnabled());
    }

    @Test
    public void showsLiveVideoWithItsMenu() throws Exception {
        NVRChannelStateActivity channels = channels();
        // before any frame has come: no snapshot; channel 2 has no audio in
        ActivityController<NVRChannelVideoActivity> noAudioScreen = Robolectric.buildActivity(NVRChannelVideoActivity.class,
                new Intent().putExtra(NVRChannelVideoActivity.PARAM_CHANNEL, 2)).setup();
        NVRChannelVideoActivity noAudio = noAudioScreen.get();
        menu(noAudio, R.string.Snapshot);
        assertEquals(noAudio.getString(R.string.SnapshotFailed), ShadowToast.getTextOfLatestToast());
        menu(noAudio, R.string.Audio);
        assertEquals(noAudio.getString(R.string.NoAudio), dialogTitle());

        NVRChannelVideoActivity video = video(channels, 0);
        VideoDisp disp = (VideoDisp) video.findViewById(R.id.videoDispChannel);
        // Frame times are in seconds; live video has to be within five seconds of the wall clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - NVRConnector.Instance().getCurrentVideoTime()) < 5);
        idle(1000);
        // After a second of looper time the OSD shows the channel title with a frame rate to one
        // decimal, and the clock starts with the current year.
        assertTrue(text(video, R.id.textViewVideoStatusOSD).matches("CH #1 Lobby \\[\\d+\\.\\d fps\\]"));
        assertTrue(text(video, R.id.textViewTimeDisplay).startsWith(Calendar.getInstance().get(Calendar.YEAR) + "/"));

        // The first pick of KeepRatio is expected to turn keep-ratio off.
        menu(video, R.string.KeepRatio);
        assertFalse(disp.getKeepRatio());
        menu(video, R.string.Audio);
        assertEquals(View.VISIBLE, video.findViewById(R.id.imageViewAudio).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.imageViewDigiPTZ).getVisibility());
        // The digital PTZ icon is visible before this pick and gone after it.
        menu(video, R.string.DigitalPTZ);
        assertEquals(View.GONE, video.findViewById(R.id.imageViewDigiPTZ).getVisibility());

        // Snapshots are written to this directory under external storage; it is listed after the
        // save.
        File snapshots = new File(Environment.getExternalStorageDirectory(), "media/NVRsnapshots");
        menu(video, R.string.Snapshot);
        assertEquals(video.getString(R.string.SnapshotSaved), ShadowToast.getTextOfLatestToast());
        // a failed snapshot leaves an empty file behind; the saved one holds the PNG
        assertTrue(Arrays.stream(snapshots.listFiles()).anyMatch(f -> f.length() > 0));
        menu(video, R.string.Return);
        assertTrue(video.isFinishing());

        // once destroyed, a screen's clock stops
        noAudioScreen.destroy();
        ((TextView) noAudio.findViewById(R.id.textViewTimeDisplay)).setText("");
        // Two seconds of looper time would rewrite the cleared clock if its timer were still
        // running.
        idle(2000);
        assertEquals("", text(noAudio, R.id.textViewTimeDisplay));
    }

    @Test
    public void movesAPtzCameraByFling() throws Exception {
        NVRChannelVideoActivity video = video(channels(), 1);
        View disp = video.findViewById(R.id.videoDispChannel);
        // Gives the view an 800 by 600 size so that the touch points fall inside it.
        disp.layout(0, 0, 800, 600);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured to catch the printed command; the finally block restores System.out
        // even if the wait times out.
        System.setOut(new PrintStream(printed, true));
        try {
            long t = SystemClock.uptimeMillis();
            // Down at x 500, a move to 400 and up at 250 within 40 ms make a fast horizontal fling
            // to the left at y 300.
            video.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
            video.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
            video.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 250, 300, 0));
            // The printed line is matched as a literal.
            waitFor(() -> printed.toString().contains("CAMERA 2 0 2 3"));
        } finally {
            System.setOut(out);
        }
    }

    /** Walks the playback data from month to second and returns the chosen second. */
    private static int pickSecond(PlaybackDataActivity data) throws Exception {
        ListView list = (ListView) data.findViewById(R.id.listViewPlaybackData);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        // A one-slot array lets the lambda see the adapter of the previous level. Each wait needs
        // a new adapter as well as the row count, because the minute and second levels both have
        // 60 rows.
        Object[] shown = {null};
        // Each pair is the row count expected at a level and the row to tap: today's day in the
        // month, hour 0, minute 0, then second 5.
        for (int[] level : new int[][] {{days, today - 1}, {24, 0}, {60, 0}, {60, 5}}) {
            waitFor(() -> list.getAdapter() != shown[0] && list.getCount() == level[0]);
            shown[0] = list.getAdapter();
            rows(list);
            // The row about to be tapped is expected to be drawn with a dark grey background.
            assertEquals(Color.DKGRAY, ((ColorDrawable) list.getChildAt(level[1]).getBackground()).getColor());
            list.performItemClick(list.getChildAt(level[1]), level[1], level[1]);
            // a second tap on the minutes before the seconds have come is let be
            if (level[0] == 60 && level[1] == 0) list.performItemClick(list.getChildAt(0), 0, 0);
            // Tapping a second ends the choice, so there is no further level to wait for.
            if (level[0] == 60 && level[1] == 5) break;
            idle(1);
            // After the day is picked, the level button's text ends with it, e.g. "/17" on the
            // 17th.
            if (level[0] == days) {
                Button up = (Button) data.findViewById(R.id.buttonPlaybackSegmentSelect);
                assertTrue(up.getText().toString().endsWith("/" + today));
            }
        }
        assertTrue(data.isFinishing());
        // The chosen second comes back in the result intent as the "value" extra.
        return shadowOf(data).getResultIntent().getIntExtra("value", 0);
    }

    @Test
    public void playsBackARecordedSecond() throws Exception {
        NVRChannelVideoActivity video = video(channels(), 0);
        View digitalPtz = video.findViewById(R.id.imageViewDigiPTZ);
        menu(video, R.string.Playback);
        waitFor(() -> shadowOf(video).peekNextStartedActivity() != null);
        PlaybackDataActivity back = next(video, PlaybackDataActivity.class);
        // back from the selection returns to live, with digital PTZ on again for this channel without PTZ
        back.onBackPressed();
        returnResult(back, video);
        assertEquals(View.VISIBLE, digitalPtz.getVisibility());

        menu(video, R.string.Playback);
        waitFor(() -> shadowOf(video).peekNextStartedActivity() != null);
        PlaybackDataActivity data = next(video, PlaybackDataActivity.class);
        int second = pickSecond(data);
        // Expected value: today at 00:00:05 local time, in seconds. Calendar.getInstance keeps the
        // current milliseconds, but they are under 1000 and the division drops them.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 5);
        assertEquals(midnight.getTimeInMillis() / 1000, second);

        returnResult(data, video);
        // Playback starts at the chosen second; the 3 s margin allows for frames already played.
        waitFor(() -> Math.abs(NVRConnector.Instance().getCurrentVideoTime() - second) < 3);
        video.findViewById(R.id.imageButtonFFwd).performClick();
        video.findViewById(R.id.imageButtonFFwd).performClick();
        // Two fast-forward taps from normal speed show "x 4".
        assertEquals("x 4", text(video, R.id.textViewPlaySpeed));
        video.findViewById(R.id.imageButtonPause).performClick();
        idle(300);
        // While paused, the frame time has to stay the same across 1.5 s of real time, with the
        // looper run before and after.
        int paused = NVRConnector.Instance().getCurrentVideoTime();
        Thread.sleep(1500);
        idle(300);
        assertEquals(paused, NVRConnector.Instance().getCurrentVideoTime());
        video.findViewById(R.id.imageButtonPlay).performClick();

        menu(video, R.string.Live);
        // Going back to live brings the frame time within 5 s of now again.
        waitFor(() -> Math.abs(System.currentTimeMillis() / 1000 - NVRConnector.Instance().getCurrentVideoTime()) < 5);
        assertEquals(View.VISIBLE, digitalPtz.getVisibility());
    }

    @Test
    public void goesUpALevelAndPicksAMonthWithoutPlaybackRightsNothingOpens() throws Exception {
        NVRChannelStateActivity channels = channels();
        ActivityController<PlaybackDataActivity> screen = Robolectric.buildActivity(PlaybackDataActivity.class,
                new Intent().putExtra(PlaybackDataActivity.PARAM_CHANNEL, 1)).setup();
        PlaybackDataActivity data = screen.get();
        ListView list = (ListView) data.findViewById(R.id.listViewPlaybackData);
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        waitFor(() -> list.getCount() == days);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        rows(list);
        list.performItemClick(list.getChildAt(today - 1), today - 1, today - 1);
        waitFor(() -> list.getCount() == 24);
        // The level button goes up one level, from hours to days; pressed again at the day level
        // it opens a date picker.
        data.findViewById(R.id.buttonPlaybackSegmentSelect).performClick();
        waitFor(() -> list.getCount() == days);
        data.findViewById(R.id.buttonPlaybackSegmentSelect).performClick();
        // a shorter month shows its own days only
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // February 2026 has 28 days, so the list drops to 28 rows and the last one reads
        // 2026/02/28.
        picker.updateDate(2026, Calendar.FEBRUARY, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 28 && "2026/02/28".equals(list.getItemAtPosition(27)));
        screen.destroy();
        // Once destroyed, the screen is expected to be gone from the connector's message queue.
        assertFalse(listening(data));

        // Channel row 2 is expected to lack the playback right: the menu shows a notice and starts
        // nothing.
        NVRChannelVideoActivity video = video(channels, 2);
        menu(video, R.string.Playback);
        assertEquals(video.getString(R.string.NoPlaybakPrivilege), dialogTitle());
        assertEquals(null, shadowOf(video).peekNextStartedActivity());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's data maps by position, so the rows need not be laid out.
        for (int i = 0; i < list.getCount(); i++) titles.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("ItemTitle"));
        return titles;
    }

    @Test
    public void listsRecentAndSearchedEventsAndPlaysOneBack() throws Exception {
        NVRChannelStateActivity channels = channels();
        channels.findViewById(R.id.buttonEvent).performClick();
        NVREventActivity events = next(channels, NVREventActivity.class);
        ListView list = (ListView) events.findViewById(R.id.listViewEvents);

        menu(events, R.string.RecentEvent);
        // Recent events fill 20 rows, and the first one has the event_di_open icon.
        waitFor(() -> list.getCount() == 20);
        assertEquals(List.of("CH #1 Lobby", "CH #2 \u5927\u9580", "CH #3 Garage", "CH #1 Lobby"), titles(list).subList(0, 4));
        assertEquals(R.drawable.event_di_open, ((Map<?, ?>) list.getItemAtPosition(0)).get("icon"));

        menu(events, R.string.Search);
        NVREventSearchActivity search = next(events, NVREventSearchActivity.class);
        ListView checks = (ListView) search.findViewById(R.id.listViewEventSearchChannels);
        // All three channels start checked; DeselectAll and select-all switch them all together.
        assertEquals(3, checks.getCheckedItemCount());
        menu(search, R.string.DeselectAll);
        assertEquals(0, checks.getCheckedItemCount());
        menu(search, android.R.string.selectAll);
        assertEquals(3, checks.getCheckedItemCount());
        search.findViewById(R.id.buttonEventSearchDateSel).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The search is set to start yesterday at 00:00.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        search.findViewById(R.id.buttonEventSearchTimeSel).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(0, 0);
        clock.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("00:00", text(search, R.id.buttonEventSearchTimeSel));
        clickText(search, R.string.Done);
        returnResult(search, events);

        // The search gives 20 events plus a final LoadMore row, 21 rows in all.
        waitFor(() -> list.getCount() == 21);
        assertEquals(List.of("CH #2 \u5927\u9580", "CH #1 Lobby", "CH #3 Garage"), titles(list).subList(0, 3));
        assertEquals(events.getString(R.string.LoadMore), titles(list).get(20));
        ShadowToast.reset();
        // Taps the LoadMore row at position 20 with no view; the expected answer is the
        // GotEmptyEvent toast.
        list.performItemClick(null, 20, 20);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(events.getString(R.string.GotEmptyEvent), ShadowToast.getTextOfLatestToast());

        // The first event opens its channel's video in playback from the time in
        // PARAM_START_PLAYBACK_TIME; the wait checks that frames land within 3 s after it.
        list.performItemClick(null, 0, 0);
        NVRChannelVideoActivity video = next(events, NVRChannelVideoActivity.class);
        int start = video.getIntent().getIntExtra(NVRChannelVideoActivity.PARAM_START_PLAYBACK_TIME, 0);
        waitFor(() -> NVRConnector.Instance().getCurrentVideoTime() >= start && NVRConnector.Instance().getCurrentVideoTime() < start + 3);
    }

    @Test
    public void opensTheEventsAgainAndKeepsTheMenuIconOnRotation() throws Exception {
        NVRChannelStateActivity channels = channels();
        // a screen left before must not keep the replies from the new one
        Robolectric.buildActivity(NVREventActivity.class).setup().destroy();
        channels.findViewById(R.id.buttonEvent).performClick();
        NVREventActivity events = next(channels, NVREventActivity.class);
        // After a simulated configuration change, the menu icon still has to have its click
        // listener and the recent-events query still has to fill the list.
        events.onConfigurationChanged(new Configuration(events.getResources().getConfiguration()));
        assertTrue(events.findViewById(R.id.imgviewEventListMenu).hasOnClickListeners());
        menu(events, R.string.RecentEvent);
        ListView list = (ListView) events.findViewById(R.id.listViewEvents);
        waitFor(() -> list.getCount() == 20);
    }

    @Test
    public void cancelsTheEventSearchWithoutAQuery() throws Exception {
        NVRChannelStateActivity channels = channels();
        channels.findViewById(R.id.buttonEvent).performClick();
        NVREventActivity events = next(channels, NVREventActivity.class);
        menu(events, R.string.Search);
        NVREventSearchActivity search = next(events, NVREventSearchActivity.class);
        // Dialogs are reset so that the last check only sees a dialog raised by cancelling.
        ShadowDialog.reset();
        clickText(search, R.string.Cancel);
        assertTrue(search.isFinishing());
        returnResult(search, events);
        idle(1000);
        // Cancelling sends no query: after a second the list is still empty and no dialog has
        // appeared.
        assertEquals(0, ((ListView) events.findViewById(R.id.listViewEvents)).getCount());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private static void clickText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views whose text contains the string, ignoring case, and taps the first; with no
        // match get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void closesTheScreensWhenTheNVRDropsTheConnection() throws Exception {
        NVRChannelStateActivity channels = channels();
        NVRChannelVideoActivity video = video(channels, 0);
        PlaybackDataActivity data = Robolectric.buildActivity(PlaybackDataActivity.class,
                new Intent().putExtra(PlaybackDataActivity.PARAM_CHANNEL, 1)).setup().get();
        // Gives the search screen's static channel array the event screen's value before the
        // search screen is built.
        NVREventSearchActivity.s_arrayChannels = NVREventActivity.s_arrayChannels;
        NVREventSearchActivity search = Robolectric.buildActivity(NVREventSearchActivity.class).setup().get();
        // Dropping every connection at the NvrStandIn end is expected to close the video, playback
        // and search screens.
        nvr.dropConnections();
        waitFor(() -> video.isFinishing() && data.isFinishing() && search.isFinishing());
    }
}
