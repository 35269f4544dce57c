/*
 * Drives the Login and LoggedUserDetails activities under Robolectric. It checks the screens and
 * what gets persisted: the logged user's details, id and cryptography token in the database, and
 * Flags.currentLoggedUser. The login helper builds a fresh Login activity, fills in the email and
 * password, and clicks the login button. It returns the activity so the test can inspect toasts,
 * views and started intents. The tests that log in call startUp first. The logout test instead
 * seeds the database with saveLoggedUserDetails and sets the flag by hand.
 */
package com.teltalix.pensoutemaqui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.app.LoggedUserDetails;
import com.teltalix.pensoutemaqui.app.Login;
import com.teltalix.pensoutemaqui.app.MainActivity;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.LoginSuccessDetails;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppFixture {

    private static Login login(String email, String password) {
        // Each call builds a new activity, so consecutive logins in one test do not share view
        // state.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.tbxLoginEmail)).setText(email);
        ((TextView) login.findViewById(R.id.tbxLoginPassword)).setText(password);
        // The click only starts the attempt. Callers use waitFor wherever the outcome arrives
        // asynchronously.
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void aLoginStoresTheUserAndOpensTheSearch() {
        startUp();

        Login login = login("padaria@example.com", "trigo123");

        // peekNextStartedActivity is polled because it leaves the intent in place.
        // getNextStartedActivity on the next line then consumes it.
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // These credentials belong to user 1, whose stored details include a supplier name.
        assertEquals(1, (int) Flags.currentLoggedUser);
        LoginSuccessDetails user = dbHelper.getLoggedUserDetails(db);
        assertEquals("Ana Trigueiro", user.Name);
        assertEquals("Padaria Trigo de Ouro", user.SupplierName);
        // The token is checked only for its 32-character length, never for a particular value.
        assertEquals(32, dbHelper.getUserCryptographyToken(1, db).length());
    }

    @Test
    public void anEmptyFieldToastsAndAWrongPasswordShowsTheServicesMessage() {
        startUp();
        // An empty password is rejected with a toast.
        login("padaria@example.com", "");
        assertEquals("Preencha os campos 'Email' e 'Senha'", toast());

        // A wrong password gets past the local check. The failure text shown is the service's
        // message, and nothing is stored, so getLoggedUserId stays 0.
        Login login = login("padaria@example.com", "errada");

        TextView fail = login.findViewById(R.id.tvLoginFail);
        assertTrue(waitFor(() -> fail.getVisibility() == View.VISIBLE));
        assertEquals("Email ou senha inválidos", fail.getText().toString());
        assertEquals(0, dbHelper.getLoggedUserId(db));
        // The failed login must not have started any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theUsersDetailsShowAndLogoutForgetsTheUser() {
        // Seeds user 2, who has an empty SupplierName, as if they had logged in, without going
        // through the Login screen.
        LoginSuccessDetails details = new LoginSuccessDetails();
        details.Id = 2;
        details.Name = "Bruno Freguês";
        details.Email = "cliente@example.com";
        details.SupplierName = "";
        dbHelper.saveLoggedUserDetails(details, db);
        Flags.currentLoggedUser = 2;

        LoggedUserDetails screen = Robolectric.buildActivity(LoggedUserDetails.class).setup().get();
        TextView name = screen.findViewById(R.id.tvLoggedUserName);
        // The name field is filled asynchronously, so the test waits for any text before it
        // compares.
        assertTrue(waitFor(() -> name.getText().length() > 0));
        assertEquals("Bruno Freguês", name.getText().toString());
        assertEquals("cliente@example.com", ((TextView) screen.findViewById(R.id.tvLoggedUserEmail)).getText().toString());

        // Logout must return to MainActivity and reset both the flag and the stored id to 0.
        click(screen, R.id.btnLogout);

        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, (int) Flags.currentLoggedUser);
        assertEquals(0, dbHelper.getLoggedUserId(db));
    }
}
