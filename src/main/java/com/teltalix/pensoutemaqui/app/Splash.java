/*
 * A full-screen launch screen runs the startup check in an ATSplash task and then acts on its
 * result code. Depending on the code, it opens the main screen, opens the no-internet screen,
 * starts a cryptography token check that it may retry, or leaves an error message on screen. The
 * start time is recorded in onCreate so that the main screen never opens sooner than
 * SPLASH_MIN_DELAY milliseconds after creation. The public methods take progress text and result
 * codes and drive these transitions.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;

import java.util.Date;

public class Splash extends Activity {

	TextView tvSplashMessage;
	/**
	 * Minimum time in milliseconds, counted from startDate, before the main screen may open.
	 */
	private final int SPLASH_MIN_DELAY = 1500;
	Date startDate;
	TextView tvSplashSiteAddress;
	private final int MAX_CHECK_TOKEN_RETRIES = 120;// Máximo de checagens de
													// token

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);

		tvSplashMessage = (TextView) findViewById(R.id.tvSplashMessage);
		tvSplashSiteAddress = (TextView) findViewById(R.id.tvSplashSiteAddress);
		// Taken before the startup task starts, so the splash delay also counts the time the check
		// takes.
		startDate = new Date();

		boolean isFirstLoad = AndroidSystemUtil.loadingAppFirstTime(this);
		ATSplash atSplash = new ATSplash(this);
		atSplash.execute(this, isFirstLoad);
		tvSplashSiteAddress.setText("http://portal.example");
	}

	public void startCheckupProgressUpdated(String message) {
		tvSplashMessage.setText(message);
	}

	public void startCheckupReturned(ATSplash.SplashResult result) {
		// Stored for every result code, including failures.
		Flags.currentTempUserId = result.tempUserId;
		switch (result.resultCode) {
		case 0:
			// Tudo certinho segue o jogo
			checkMinimumSplashTimeAndShowMainScreen();
			break;
		// finish removes the splash, so back does not return to it; codes 2 and any unlisted code
		// fall to the default message.
		case 1:
			Intent noInternetIntent = new Intent(this, NoInternet.class);
			startActivity(noInternetIntent);
			finish();
			break;
		case 3:
			tvSplashMessage.setText("Grupos mal configurados no servidor");
			break;
		case 4:
			tvSplashMessage.setText("Estados mal configurados no servidor");
			break;
		case 5:
			// Precisa checar token.
			ATCheckCryptographyToken atToken = new ATCheckCryptographyToken(
					this);
			atToken.execute(Flags.currentLoggedUser);
			break;
		case 6:
			tvSplashMessage.setText("Falha registrando GCM.");
			break;
		case 7:
			tvSplashMessage
					.setText("Falha solicitando token de segurança. Tente novamente em alguns minutos.");
			break;
		default:
			tvSplashMessage.setText("Falha iniciando aplicativo");
			break;
		}
	}

	/**
	 * Counts token re-checks after result 1. It is never reset, so there are at most
	 * MAX_CHECK_TOKEN_RETRIES re-runs per activity instance.
	 */
	int retries = 0;

	/**
	 * Result codes other than 0, 1 and 2 change nothing.
	 */
	public void checkCryptographyTokenReturned(int result) {
		switch (result) {
		case 0:
			// Sucesso
			checkMinimumSplashTimeAndShowMainScreen();
			break;
		case 1:
			if (retries < MAX_CHECK_TOKEN_RETRIES) {
				retries++;
				ATCheckCryptographyToken atToken = new ATCheckCryptographyToken(
						this);
				atToken.execute(Flags.currentLoggedUser);
			} else {
				tvSplashMessage
						.setText("O token de segurança está demorando para chegar. Tente novamente em alguns minutos.");
			}
			break;
		case 2:
			tvSplashMessage.setText("Falha verificando token de segurança");
			break;

		}
	}

	/**
	 * If the check ends 400 ms after startDate, diff is 400 and the main screen is posted 1100 ms
	 * later; at 2000 ms it opens at once.
	 */
	private void checkMinimumSplashTimeAndShowMainScreen() {
		Date now = new Date();
		long diff = now.getTime() - startDate.getTime();
		if (diff >= SPLASH_MIN_DELAY) {
			showMainScreen();
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					showMainScreen();
				}
			}, SPLASH_MIN_DELAY - diff);
		}
	}

	/**
	 * finish keeps the splash out of the back stack.
	 */
	private void showMainScreen() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
	}
}
