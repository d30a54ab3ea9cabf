/*
 * The start: does the host's part under Robolectric. It lays the device's saved files
 * (stubs/device, or -Ddevice.files) in the app's private storage, starts the manifest's launcher
 * activity as Android does, and prints what its screen shows.
 * Run: mvn -q test -Dtest=Launcher
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File[] saved = new File(System.getProperty("device.files", "stubs/device")).listFiles();
        for (File f : saved == null ? new File[0] : saved)
            Files.copy(f.toPath(), new File(context.getFilesDir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(context, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        ListView list = (ListView) activity.findViewById(mobile.android.seenergy.R.id.listViewNVRList);
        // The list is measured and laid out by hand at a fixed 1080 by 1920, where on a device the
        // window's size and layout pass decide it.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println(activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    /** Every text on the screen, one line each, in the order of the views. */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
