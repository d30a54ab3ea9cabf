/*
 * Runs the core library calls under Robolectric, outside any of the app's screens. The tests cover
 * GeneralFunction's field and address checks, a write-then-read round trip of NVRList, the parsing
 * of each NVRMsgEvent layout from its string fields, VideoDisp's draw rectangle and frame rate,
 * and WaitingWindow. Each test builds its own objects. The view tests first build a bare Activity,
 * because VideoDisp takes it as its context and the waiting window is inflated from its layout
 * inflater.
 */
package mobile.android.seenergy.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import mobile.android.seenergy.NVRList;
import mobile.android.seenergy.R;
import mobile.android.seenergy.WaitingWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library calls the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void checksInputFieldsAndAddresses() {
        GeneralFunction gf = new GeneralFunction();
        // Expected codes: -1 for an empty address, -2 for port 65536 (one past the largest port,
        // 65535), -3 for the underscore in nvr_1, and 1 when both fields pass.
        assertEquals(-1, gf.proCheckSaveInputField("", "80"));
        assertEquals(-2, gf.proCheckSaveInputField("10.0.0.1", "65536"));
        assertEquals(-3, gf.proCheckSaveInputField("nvr_1", "80"));
        assertEquals(1, gf.proCheckSaveInputField("nvr.example", "80"));

        // Leading zeros are dropped from each part. A part over 255 or an empty part gives null,
        // and localhost becomes 127.0.0.1.
        assertEquals("192.168.1.10", gf.CheckIP("192.168.001.010"));
        assertNull(gf.CheckIP("192.168.1.256"));
        assertNull(gf.CheckIP("192.168..1"));
        assertEquals("127.0.0.1", gf.CheckIP("localhost"));
    }

    @Test
    public void writesAndReadsTheNVRList() {
        NVRList list = new NVRList();
        list.addNVR("Front", "127.0.0.1", 37001, 37002, "admin", "pw", true, 0);
        list.addNVR("Back", "localhost", 37003, 37004, "guest", "", false, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        list.writeList(out);

        NVRList read = new NVRList(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, read.getNVRs().size());
        NVRList.NVRInfo front = read.getNVRs().get(0), back = read.getNVRs().get(1);
        // All eight fields of the first entry survive the round trip, including auto-login true
        // and type 0.
        assertEquals("Front 127.0.0.1 37001 37002 admin pw true 0", front.m_strName + " " + front.m_strIP + " " + front.m_nPort
                + " " + front.m_nStreamingPort + " " + front.m_strUserName + " " + front.m_strPassword + " " + front.m_bAutoLogin + " " + front.m_nType);
        // The second entry has an empty password. Only its name, address, port, auto-login and
        // type are compared.
        assertEquals("Back localhost 37003 false 1", back.m_strName + " " + back.m_strIP + " " + back.m_nPort + " " + back.m_bAutoLogin + " " + back.m_nType);
    }

    private static Object parse(NVRMsgEvent.MessageID id, String... fields) throws Exception {
        // The message kind is passed as the enum's ordinal. getData returns the argument object
        // for that kind, which each caller casts.
        return new NVRMsgEvent("test", id.ordinal(), fields).getData();
    }

    @Test
    public void parsesEachMessageLayout() throws Exception {
        assertEquals(9, ((NVRMsgEvent.ConnectionArg) parse(NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE, "9")).getStatus());

        // Fields are the device count, then the address, port, name, model and brand of each
        // device. The %uXXXX escapes in the name come back as the characters they code.
        NVRMsgEvent.SearchResultArg search = (NVRMsgEvent.SearchResultArg) parse(NVRMsgEvent.MessageID.NVR_MSG_SEARCH_CALLBACK,
                "1", "127.0.0.1", "37001", "A%u5927%u9580", "NV-1600", "Acme");
        assertEquals("A\u5927\u9580 37001 NV-1600", search.getDevices()[0].m_strDeviceName + " " + search.getDevices()[0].m_nPort
                + " " + search.getDevices()[0].m_strModel);

        // Fields are the address, port, streaming port and type. A type of -1 passes through
        // unchanged.
        NVRMsgEvent.DetectNVRArg detect = (NVRMsgEvent.DetectNVRArg) parse(NVRMsgEvent.MessageID.NVR_MSG_DETECT_NVR, "h", "1", "2", "-1");
        assertEquals("h 1 2 -1", detect.getIP() + " " + detect.getPort() + " " + detect.getStreamingPort() + " " + detect.getType());

        // After the count, each channel has six fields: number, name, address, port, audio input
        // and PTZ. That is the order the NVR's CHANNELS reply uses.
        NVRMsgEvent.ChannelSettings channels = (NVRMsgEvent.ChannelSettings) parse(NVRMsgEvent.MessageID.NVR_MSG_CHANNEL_SETTINGS,
                "1", "2", "%u5927%u9580", "127.0.0.1", "8002", "0", "1");
        assertEquals("2 \u5927\u9580 8002 1", channels.getChannels()[0].m_nChannel + " " + channels.getChannels()[0].m_strName
                + " " + channels.getChannels()[0].m_nPort + " " + channels.getChannels()[0].m_nPTZ);

        // The five comma lists are live, audio, playback, playback audio and PTZ. They are 1-based
        // channel numbers turned into 0-based flags: "1,3" gives {1,0,1,0}, and 64 in the PTZ list
        // sets index 63.
        NVRMsgEvent.UserAuthority auth = (NVRMsgEvent.UserAuthority) parse(NVRMsgEvent.MessageID.NVR_MSG_USER_AUTHORITY,
                "1,3", "", "2", "", "64,65");
        assertArrayEquals(new int[] {1, 0, 1, 0}, Arrays.copyOf(auth.getLiveAuthority(), 4));
        assertEquals(0, auth.getAudioAuthority()[0]);
        assertEquals(1, auth.getPTZAuthority()[63]);

        // Fields are the count, then the channel, time in seconds, type and index of each record.
        // A time of 1700000000 s becomes a Date of 1700000000000 ms.
        NVRMsgEvent.EventQueryResult events = (NVRMsgEvent.EventQueryResult) parse(NVRMsgEvent.MessageID.NVR_MSG_SEARCH_EVENT,
                "1", "3", "1700000000", "2001", "7");
        assertEquals(new Date(1700000000000L), events.getRecords()[0].m_dateTime);
        assertEquals(2001, events.getRecords()[0].m_nType);

        assertEquals(5, ((NVRMsgEvent.PlaybackGroup) parse(NVRMsgEvent.MessageID.NVR_MSG_PLAYBACK_GROUP, "5")).getGroupID());

        // Fields are the channel, segment count, start, end and the flag string, in the NVR's
        // PBDATA reply order. Three segments give three flags, "101".
        NVRMsgEvent.PlaybackData data = (NVRMsgEvent.PlaybackData) parse(NVRMsgEvent.MessageID.NVR_MSG_PLAYBACK_DATA,
                "1", "3", "1700000000", "1700000002", "101");
        assertEquals(new Date(1700000002000L), data.getTo());
        assertEquals("101", data.getSegData());

        // Fields are the channel, state and frames per second: channel 2, state 9, 25 fps.
        NVRMsgEvent.ChannelStateChange state = (NVRMsgEvent.ChannelStateChange) parse(NVRMsgEvent.MessageID.NVR_MSG_CHANNEL_STATE_CHANGE, "2", "9", "25");
        assertEquals(9, state.getState());

        // A count of 2 with only one channel's six fields must fail to parse, as must a DETECT
        // with two of its four fields.
        assertThrows(NVRMsgEvent.MessageParseErrorException.class,
                () -> parse(NVRMsgEvent.MessageID.NVR_MSG_CHANNEL_SETTINGS, "2", "1", "only one channel", "127.0.0.1", "1", "0", "0"));
        assertThrows(NVRMsgEvent.MessageParseErrorException.class, () -> parse(NVRMsgEvent.MessageID.NVR_MSG_DETECT_NVR, "h", "1"));
    }

    @Test
    public void drawsFramesKeepingTheRatioAndCountsFramesPerSecond() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoDisp disp = new VideoDisp(activity);
        // A 640x480 frame in a 1080x1920 view keeps 4:3 at 1080 by 810, with 555 pixels above and
        // below. The kept-ratio rectangle gives right and bottom as the last pixel, 1079 and 1364.
        disp.layout(0, 0, 1080, 1920);
        // Frame data is three bytes per pixel, so 640 by 480 needs 640 * 480 * 3 bytes.
        disp.setVideoData(new byte[640 * 480 * 3], 640, 480);
        assertEquals(new Rect(0, 555, 1079, 1364), disp.getActualDrawRect());
        disp.setKeepRatio(false);
        // Without the ratio, the rectangle is the whole view, given as 1080 by 1920.
        assertEquals(new Rect(0, 0, 1080, 1920), disp.getActualDrawRect());

        // 60 frames over 2.9 s are 20.7 frames a second
        VideoDisp counted = new VideoDisp(activity);
        for (int i = 0; i < 59; i++) counted.setVideoData(new byte[3], 1, 1);
        // The private last-record time is set 2.9 s back instead of sleeping, so the 60th frame
        // below closes a timed interval of known length. The 0.1 tolerance in the check below
        // covers the milliseconds that pass in between.
        Field last = VideoDisp.class.getDeclaredField("m_dtLastRecordTime");
        last.setAccessible(true);
        last.set(counted, new Date(System.currentTimeMillis() - 2900));
        counted.setVideoData(new byte[3], 1, 1);
        assertEquals(20.7, counted.getFPS(), 0.1);
    }

    @Test
    public void showsTheWaitingWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // show returns the window already showing, with the message placed in
        // textViewWaitingMessage.
        PopupWindow window = WaitingWindow.show(activity.getLayoutInflater(), "Saving");
        assertTrue(window.isShowing());
        assertEquals("Saving", ((TextView) window.getContentView().findViewById(R.id.textViewWaitingMessage)).getText().toString());
    }
}
