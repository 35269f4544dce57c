/*
 * Checks the screen where a temporary user enters a name and an email. With both filled in, saving
 * finishes the activity with RESULT_OK, the stub service holds the name under this device's
 * temporary user id, and AndroidSystemUtil returns the saved name and email. With a blank name or
 * an empty email, the activity stays open, shows a toast and sends nothing to the service.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.app.TempDetailsSettings;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TempDetailsTest extends AppFixture {

    private static TempDetailsSettings fill(String name, String email) {
        // Each call builds a new activity, so the two calls in the empty-field test do not share
        // any state.
        TempDetailsSettings settings = Robolectric.buildActivity(TempDetailsSettings.class).setup().get();
        ((TextView) settings.findViewById(R.id.etTempUserName)).setText(name);
        ((TextView) settings.findViewById(R.id.etTempUserEmail)).setText(email);
        click(settings, R.id.btnSaveTempSettings);
        return settings;
    }

    @Test
    public void nameAndEmailAreSentStoredAndReturnOk() {
        startUp();

        TempDetailsSettings settings = fill("Maria Souza", "maria@example.com");

        // Saving finishes the activity only after the service's answer, so the test polls rather
        // than checking at once.
        assertTrue(waitFor(settings::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        String tempUserId = AndroidSystemUtil.getTempUserId(app);
        // The service keys temporary users by id, so this passes only if the id the app stored
        // matches the one the service handed out.
        assertEquals("Maria Souza", service.tempUsers.get(tempUserId).get("name").getAsString());
        assertEquals("Maria Souza", AndroidSystemUtil.getTempUserName(app));
        assertEquals("maria@example.com", AndroidSystemUtil.getTempUserEmail(app));
    }

    @Test
    public void anEmptyNameOrEmailOnlyToasts() {
        // A single space counts as an empty name. The second call fills the name, so the email
        // check is the one that fails.
        assertEquals("Preencha o campo 'Nome'", toastOf(fill(" ", "maria@example.com")));
        assertEquals("Preencha o campo 'Email'", toastOf(fill("Maria", "")));
        assertTrue(service.tempUsers.isEmpty());
    }

    private static String toastOf(TempDetailsSettings settings) {
        // Reading the toast is only meaningful if the activity stayed open.
        assertFalse(settings.isFinishing());
        return toast();
    }
}
