package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.app.MainActivity;
import com.teltalix.pensoutemaqui.app.Splash;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.service.PtaServiceStub;

/**
 * The start command (README): starts the stub web service on port 80, launches Splash under
 * Robolectric (the app's host), does the host's part until the search screen opens, prints each
 * screen's title and visible texts and saves a PNG of each screen under target/screens/.
 * Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private PtaServiceStub service;
    private int screens = 0;

    @Test
    public void run() throws Exception {
        // Started here, inside Robolectric's sandbox, so that the app and the host share it.
        service = new PtaServiceStub(Paths.get("stubs/service/data.json"));
        service.start(80);
        // Each progress text the splash shows is printed as it is set.
        Host.prepareDevice().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle bundle) {
                TextView message = activity.findViewById(R.id.tvSplashMessage);
                if (message != null)
                    message.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }
                        public void afterTextChanged(Editable s) { System.out.println("   " + s); }
                    });
            }
            public void onActivityCreated(Activity activity, Bundle bundle) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        show(splash);
        Host.waitFor(() -> {
            Host.deliverPushes(service);
            return shadowOf(splash).peekNextStartedActivity() != null;
        }, 60000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("O aplicativo não saiu da tela inicial");
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.waitFor(() -> false, 500);
        show(main);
        service.stop();
    }

    private void show(Activity activity) {
        List<String> texts = Host.visibleTexts(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + " | " + activity.getTitle() + " | " + String.join(" | ", texts));
        try {
            File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
            Host.saveScreen(activity, file);
            System.out.println("   " + file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
