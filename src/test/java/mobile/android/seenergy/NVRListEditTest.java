/*
 * Tests the screens that keep the list of NVRs: adding one through the editor, the editor's checks
 * and its connection timeout, filling the editor from a network search, editing a row, and
 * removing a row only after a confirmation dialog. Each test drives the activities through the
 * base helpers. It then checks both the rows the list shows and what NVRList reads back from the
 * saved file.
 */
package mobile.android.seenergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding, searching for, editing and removing NVRs. */
public class NVRListEditTest extends AppTestBase {
    /**
     * Takes every field as a string, so a non-numeric port can be entered as well.
     */
    private static void fill(NVRInfoEditActivity editor, String name, String ip, String port, String user, String password) {
        ((EditText) editor.findViewById(R.id.editTextServerName)).setText(name);
        ((EditText) editor.findViewById(R.id.editTextServerIP)).setText(ip);
        ((EditText) editor.findViewById(R.id.editTextServerPort)).setText(port);
        ((EditText) editor.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) editor.findViewById(R.id.editTextPassword)).setText(password);
    }

    private static String text(NVRInfoEditActivity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    /**
     * Reads back the file the app wrote, so the asserts check stored data rather than what the
     * screen holds.
     */
    private List<NVRList.NVRInfo> saved() throws Exception {
        try (InputStream is = context.openFileInput(NVRList.NVRLIST_FILENAME)) {
            return new NVRList(is).getNVRs();
        }
    }

    @Test
    public void addsADetectedNVR() throws Exception {
        NVRViewerActivity list = Robolectric.buildActivity(NVRViewerActivity.class).setup().get();
        menu(list, R.string.Add);
        NVRInfoEditActivity editor = next(list, NVRInfoEditActivity.class);
        fill(editor, "Front", "127.0.0.1", "37001", "admin", "admin");
        menu(editor, R.string.Save);
        // Saving talks to the NVR before the editor finishes, so the test waits instead of
        // checking at once.
        waitFor(editor::isFinishing);
        returnResult(editor, list);

        assertEquals(List.of("Front / 127.0.0.1:37001 / Edit / Remove"), rows((ListView) list.findViewById(R.id.listViewNVRList)));
        NVRList.NVRInfo info = saved().get(0);
        // The saved record holds values found while saving: port 37001 was typed, and streaming
        // port 37002 and type 0 are expected.
        assertEquals("37002 0 admin", info.m_nStreamingPort + " " + info.m_nType + " " + info.m_strUserName);
    }

    @Test
    public void refusesABadPortAWrongAccountAndASilentDevice() throws Exception {
        ActivityController<NVRInfoEditActivity> screen = Robolectric.buildActivity(NVRInfoEditActivity.class).setup();
        NVRInfoEditActivity editor = screen.get();
        // A non-numeric port is refused without any network round trip, so the toast is checked at
        // once.
        fill(editor, "Front", "127.0.0.1", "port", "admin", "admin");
        menu(editor, R.string.Save);
        assertEquals(editor.getString(R.string.AccountFail4Detect), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        fill(editor, "Front", "127.0.0.1", "37001", "admin", "wrong");
        menu(editor, R.string.Save);
        // A wrong password shows up only after the NVR answers, so this waits for the toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(editor.getString(R.string.AccountFail4Detect), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // The socket listens on a free loopback port with a backlog of one and never accepts or
        // replies, so detection hangs until it times out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ShadowToast.reset();
            fill(editor, "Front", "127.0.0.1", "" + silent.getLocalPort(), "admin", "admin");
            menu(editor, R.string.Save);
            // In looper time nothing is shown at 59 s, and the ConnectTimeout toast appears once
            // the full 60 s have passed.
            idle(59000);
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            idle(1000);
            assertEquals(editor.getString(R.string.ConnectTimeout), ShadowToast.getTextOfLatestToast());

            // closed while detecting: no timeout comes after
            ShadowToast.reset();
            // Starts a new detection with the same fields and destroys the screen straight away.
            menu(editor, R.string.Save);
            screen.destroy();
            idle(60000);
            assertEquals(null, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void searchesTheNetworkAndFillsTheEditor() throws Exception {
        NVRInfoEditActivity editor = Robolectric.buildActivity(NVRInfoEditActivity.class).setup().get();
        menu(editor, R.string.Search);
        SearchNVRActivity search = next(editor, SearchNVRActivity.class);
        ListView found = (ListView) search.findViewById(R.id.listViewSearchedNVRs);
        // Results arrive asynchronously, so the test waits for both entries.
        waitFor(() -> found.getCount() == 2);
        // Each row joins the bracketed address and port with the name, then a second text.
        assertEquals(List.of("[127.0.0.1:37001]Front-NVR / NV-1600", "[127.0.0.1:37003]Back-NVR / NV-800"), rows(found));

        menu(search, R.string.SearchAgain);
        // SearchAgain empties the list at once, before any new results come.
        assertEquals(0, found.getCount());
        waitFor(() -> found.getCount() == 2);

        // Tapping the second entry finishes the search screen; returnResult hands its name,
        // address and port to the editor.
        found.performItemClick(found.getChildAt(1), 1, 1);
        returnResult(search, editor);
        assertEquals("Back-NVR 127.0.0.1 37003", text(editor, R.id.editTextServerName) + " "
                + text(editor, R.id.editTextServerIP) + " " + text(editor, R.id.editTextServerPort));
    }

    @Test
    public void editsARow() throws Exception {
        // startWithTwoNVRs opens the list with two saved NVRs; row 1 is the one at
        // localhost:37003.
        NVRViewerActivity list = NVRViewerActivityTest.startWithTwoNVRs(context);
        ListView rows = (ListView) list.findViewById(R.id.listViewNVRList);
        rows.getChildAt(1).findViewById(R.id.buttonEditNVR).performClick();
        NVRInfoEditActivity editor = next(list, NVRInfoEditActivity.class);
        assertEquals("Back-NVR localhost 37003 admin", text(editor, R.id.editTextServerName) + " " + text(editor, R.id.editTextServerIP)
                + " " + text(editor, R.id.editTextServerPort) + " " + text(editor, R.id.editTextUsername));

        ((EditText) editor.findViewById(R.id.editTextServerName)).setText("Yard");
        menu(editor, R.string.Save);
        waitFor(editor::isFinishing);
        returnResult(editor, list);
        assertEquals(List.of("Front-NVR / 127.0.0.1:37001 / Edit / Remove", "Yard / localhost:37003 / Edit / Remove"), rows(rows));
        // After the edit, the stored second entry is expected to have type 1.
        assertEquals(1, saved().get(1).m_nType);
    }

    @Test
    public void removesARowOnlyWhenConfirmed() throws Exception {
        NVRViewerActivity list = NVRViewerActivityTest.startWithTwoNVRs(context);
        ListView rows = (ListView) list.findViewById(R.id.listViewNVRList);

        rows.getChildAt(0).findViewById(R.id.buttonRemoveNVR).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.RemoveNVR), shadowOf(dialog).getTitle().toString());
        // Cancelling keeps both rows; idle lets the dismissal run before the rows are counted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertEquals(2, rows(rows).size());

        rows.getChildAt(0).findViewById(R.id.buttonRemoveNVR).performClick();
        // Confirming removes the first row both from the screen and from the saved file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(List.of("Back-NVR / localhost:37003 / Edit / Remove"), rows(rows));
        assertEquals("Back-NVR", saved().get(0).m_strName);
        assertEquals(1, saved().size());
    }
}
