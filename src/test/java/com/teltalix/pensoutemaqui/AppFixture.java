package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.teltalix.pensoutemaqui.app.Splash;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;
import stub.service.PtaServiceStub;

/** The host around each test: a fresh stub service on port 80, the device, and the app's flags. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    protected PtaServiceStub service;
    protected Application app;
    protected SQLiteDatabase db;
    protected PTADBHelper dbHelper;
    /** The app's background tasks wait here while held, so a test can act before their results. */
    private final List<Runnable> held = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        Flags.currentLoggedUser = 0;
        Flags.currentTempUserId = "";
        Flags.chatOpenedWithUser = 0;
        Flags.chatOpenedWithTempUser = "";
        service = new PtaServiceStub(Paths.get("stubs/service/data.json"));
        service.start(80);
        app = Host.prepareDevice();
        dbHelper = new PTADBHelper(app);
        db = dbHelper.getWritableDatabase();
    }

    @After
    public void stopHost() {
        service.stop();
    }

    /** Opens the app from Splash, as a user does, and returns the screen it opens next. */
    protected Intent startUp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        return nextActivity(splash);
    }

    /** Waits, doing the host's part, until the activity starts another one. */
    protected Intent nextActivity(Activity activity) {
        assertTrue(waitFor(() -> {
            Host.deliverPushes(service);
            return shadowOf(activity).peekNextStartedActivity() != null;
        }));
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void hold() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the held tasks off the main thread, then hands their results to the screens. */
    protected void runHeld() throws InterruptedException {
        List<Runnable> tasks = new ArrayList<>(held);
        held.clear();
        Thread worker = new Thread(() -> tasks.forEach(Runnable::run));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean waitFor(BooleanSupplier condition) {
        return Host.waitFor(condition, 20000);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        Host.waitFor(() -> false, 100);
    }

    /** Picks the named row of the list dialog that the last tap opens. */
    protected static void pick(String name) {
        assertTrue(waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.getListView() != null;
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().equals(name)) {
                shadowOf(dialog).clickOnItem(i);
                dialog.dismiss();
                Host.waitFor(() -> false, 100);
                return;
            }
        }
        throw new AssertionError(name + " não está na lista");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
