/*
 * Starts the NVR list screen on a saved file of two NVRs, then checks its rows, its Version dialog
 * and its Add item. saveTwoNVRs writes the file before the activity is built, because the rows the
 * test expects come from that file.
 */
package mobile.android.seenergy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen lists the saved NVRs; menu Version and Add. */
public class NVRViewerActivityTest extends AppTestBase {
    private static void saveTwoNVRs(Context context) throws Exception {
        NVRList list = new NVRList();
        list.addNVR("Front-NVR", "127.0.0.1", 37001, 37002, "admin", "admin", false, 0);
        list.addNVR("Back-NVR", "localhost", 37003, 37004, "admin", "admin", false, 1);
        // try-with-resources closes the stream, so the whole list is written before the activity
        // is built.
        try (OutputStream os = context.openFileOutput(NVRList.NVRLIST_FILENAME, Context.MODE_PRIVATE)) {
            list.writeList(os);
        }
    }

    /** Starts the list on two saved NVRs, its rows laid out. */
    static NVRViewerActivity startWithTwoNVRs(Context context) throws Exception {
        saveTwoNVRs(context);
        NVRViewerActivity activity = Robolectric.buildActivity(NVRViewerActivity.class).setup().get();
        rows((ListView) activity.findViewById(R.id.listViewNVRList));
        return activity;
    }

    @Test
    public void startsOnTheSavedListWithVersionAndAdd() throws Exception {
        NVRViewerActivity activity = startWithTwoNVRs(context);

        List<String> rows = rows((ListView) activity.findViewById(R.id.listViewNVRList));
        // Each row shows the name, the address with the first port, then Edit and Remove. The
        // streaming ports 37002 and 37004 don't appear, and the rows keep the order of the addNVR
        // calls.
        assertEquals(List.of("Front-NVR / 127.0.0.1:37001 / Edit / Remove", "Back-NVR / localhost:37003 / Edit / Remove"), rows);

        menu(activity, R.string.version);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NVR Viewer", shadowOf(dialog).getTitle().toString());
        assertEquals("Version: 1.0", shadowOf(dialog).getMessage().toString());

        menu(activity, R.string.Add);
        next(activity, NVRInfoEditActivity.class);
    }
}
