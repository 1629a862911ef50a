/*
 * Runs the app the way a launcher would and reports what appears on screen. It grants the
 * requested permissions, opens MainActivity with the package's launch intent, and then creates and
 * starts the first service the activity asked for. It runs the main looper for five seconds so
 * posted and delayed work can finish. Finally it prints the tree of visible views and renders the
 * window into a 480x800 PNG.
 */
package mabi.android.gcmrunner_legacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: does the host's part of starting the app as a phone would, then
 * prints what the screen shows and writes target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installer grants what the manifest asks for to an app that targets 25.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Only the oldest recorded start is run, through onCreate followed by onStartCommand with
        // flags 0 and start id 1. No service is run if the activity started none.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        if (serviceIntent != null) {
            Robolectric.buildService(GCMBTService.class, serviceIntent).create().startCommand(0, 1);
            System.out.println("Started " + serviceIntent.getComponent().getShortClassName() + " " + serviceIntent.getExtras());
        }

        // Tasks that are posted or delayed and fall due within five seconds run here, so repeating
        // refreshes fire before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        View root = activity.getWindow().getDecorView();
        print(root);

        // An exact measure and layout at 480x800 sizes the view tree to match the bitmap it is
        // drawn into. FileOutputStream throws if the target directory does not exist relative to
        // the working directory.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/start-app.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Resource ids above 0x7f000000 belong to the app's own package, so framework views and
        // views without an id are not printed, but their children still are.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
