package com.teltalix.pensoutemaqui.appambient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.teltalix.pensoutemaqui.app.Contacts;
import com.teltalix.pensoutemaqui.app.Splash;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidSystemUtil {

	public static final String TAG = "Script";

	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_TEMP_USER_ID = "tempUser_id"; //guarda o último getID recebido pelo servidor
	public static final String PROPERTY_TEMP_USER_NAME = "tempUser_name";
	public static final String PROPERTY_TEMP_USER_EMAIL = "tempUser_email";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static final String APP_LOADED_FIRST_TIME = "app_loaded_first_time"; //guarda boolean das preferences /splash para mostrar loading inicial na primeira vez
	public static final String GLOBAL_SHARED_PREFERENCES = "global_preferences_XD"; //nome do arquivo de preferências globais onde fica o token criptográfico
	public static final String APP_CRYPTOGRAPHY_TOKEN = "device_cryptography_token";
	
	
	
	public static String decryptStringToPlainText(String base64EncryptedString, String base64SecretKey) {
		
		String plainText = null;
		
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			int outputKeyLength = 256;
			keyGenerator.init(outputKeyLength);
			
			byte[] secretKey = base64SecretKey.getBytes("UTF-8");
			
			SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, 0, secretKey.length, "AES");
			
			byte[] iv = new byte[16];
			
			for (int i = 0; i < 16; i++)
				iv[i] = secretKey[i];
			
			Cipher cipher = null;
			
			cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
			plainText = decrypt(base64EncryptedString, secretKeySpec, cipher, iv);
		}
		catch (Exception ex) {
		}
		
		return plainText;
	}
	
	
	public static String encryptStringToBase64Text(String originalString, String base64SecretKey) {
		
		String encryptedText = null;
		
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			int outputKeyLength = 256;
			keyGenerator.init(outputKeyLength);
			
			byte[] secretKey = base64SecretKey.getBytes("UTF-8");
			
			SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, 0, secretKey.length, "AES");
			
			byte[] iv = new byte[16];
			
			for (int i = 0; i < 16; i++)
				iv[i] = secretKey[i];
			
			Cipher cipher = null;
			
			cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
			encryptedText = encrypt(originalString, secretKeySpec, cipher, iv);
		}
		catch (Exception e) {
			
		}
		
		return encryptedText;
	}
	
	private static String encrypt(String plainText, SecretKey secretKey, Cipher cipher, byte[] iv) throws Exception {
		byte[] plainTextByte = plainText.getBytes("UTF-8");
		
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
		byte[] encryptedByte = cipher.doFinal(plainTextByte);

		//convert cipherText to Base64 for text transmission
		String base64Text = Base64.encodeToString(encryptedByte, Base64.NO_WRAP);
		
		return base64Text;
	}
	
	private static String decrypt(String encryptedText, SecretKey secretKey, Cipher cipher, byte[] iv) throws Exception {
		//convert the cipher text to byte based on Base64
		byte[] encryptedTextByte = Base64.decode(encryptedText, Base64.DEFAULT);
		
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
		//decrypt the encrypted byte array(convert encrypted text to plain ext)
		
		byte[] decryptedByte = cipher.doFinal(encryptedTextByte);

		//return in string of the decypted text using UTF-8 language
		String decryptedText = new String(decryptedByte, "UTF-8");
		
		return decryptedText;
	}

	public static boolean checkPlayServices(Activity activity) {
		boolean hasGooglePlayServices = false;

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						Globals.PLAY_SERVICES_RESOLUTION_REQUEST);
				if (errorDialog != null) {
					errorDialog.show();
				}
			} else {
				Toast.makeText(activity, "Serviço do google não instalado, impossível receber notificações de mensagens.", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			hasGooglePlayServices = true;
		}
		return hasGooglePlayServices;
	}


	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			Log.i(TAG, "Package name not found");
		}
		return versionCode;
	}

	
	public static int getDIP(Context context, int value) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (value * scale + 0.5f);
	}

	@SuppressLint("SimpleDateFormat")
	public static java.util.Date getDateFromSQLiteString(String dateString) {
		SimpleDateFormat dateFromFormat = null;
		java.util.Date date = null;

		try {
			
			dateFromFormat = new SimpleDateFormat(Globals.DATE_FORMAT);
			date = new java.sql.Date(dateFromFormat.parse(dateString).getTime());
			
		}
		catch (Exception ex) {
			
		}
		
		return date;

	}
	
	
	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID or the app version has changed.
	 */
	public static String getRegistrationId(Context context) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		
		if (registrationId.trim().length() == 0) {
			Log.i(TAG, "Registration not found.");
			registrationId = "";
		}
		else {
			// Check if app was updated; if so, it must clear the registration ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Log.i(TAG, "App Version has changed");
				registrationId = "";
			}
		}
		
		return registrationId;
	}

	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
     * @param context application's context.
	 * @param regId registration ID
	 */
	public static void storeRegistrationId(Context context, String regId) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	
	/**
	 * Armazena o identificador retornado pelo servidor para usuário temporário
	 * e armazena em dispositivo para identificação de mensagens enviadas para
	 * este aparelho.
	 * 
	 * @param context
	 * @param tempUserId
	 */
	public static void storeTempUserId(Context context, String tempUserId) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_TEMP_USER_ID, tempUserId);
		editor.commit();
	}
	
	public static void storeTempUserCryptographyToken(Context context, String cryptographyToken) {
		
		final SharedPreferences prefs = context.getSharedPreferences(GLOBAL_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(APP_CRYPTOGRAPHY_TOKEN, cryptographyToken);
		editor.commit();
	}
	
	/**
	 * Lê o token para descriptografia do serviço web que deve ter sido gravado
	 * ao receber uma notificação que ele foi atualizado ou solicitado.
	 * */
	public static String getTempUserCryptographyToken(Context context) {
		
		final SharedPreferences prefs = context.getSharedPreferences(GLOBAL_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getString(APP_CRYPTOGRAPHY_TOKEN, null);
	}
	
	
	/**
	 * Solicita provider das preferências e obtém identificador de usuário (guid
	 * armazenado localmente).
	 */
	public static String getTempUserId(Context context) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		return prefs.getString(PROPERTY_TEMP_USER_ID, "");
	}
	
	
	/**
	 * Grava nome de usuário associado ao identificador de usuário.
	 * */
	public static void storeTempUserName(Context context, String tempUserName) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_TEMP_USER_NAME, tempUserName);
		editor.commit();
	}
	
	
	/**
	 * Solicita provider das preferências e obtém nome de usuário (armazenado
	 * localmente).
	 */
	public static String getTempUserName(Context context) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		return prefs.getString(PROPERTY_TEMP_USER_NAME, "");
	}
	

	
	/**
	 * Registra app na primeira execução, retorna false se já tiver registrado.
	 * Utiliza nova instância de SharedPreferences para garantir uso isolado do
	 * arquivo XML.
	 * */
	public static boolean loadingAppFirstTime(Context context) {
		
		boolean firstAccess = false;

		final SharedPreferences prefs = context.getSharedPreferences(Splash.class.getSimpleName(), Context.MODE_PRIVATE);
		String firstTimeString = prefs.getString(APP_LOADED_FIRST_TIME, "false");
		
		if (firstTimeString.equals("false")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(APP_LOADED_FIRST_TIME, "true");
			editor.commit();
			
			firstAccess = true;
		}
		
		return firstAccess;
	}
	
	
	
	
	
	/**
	 * Grava email de usuário associado ao identificador de usuário.
	 * */
	public static void storeTempUserEmail(Context context, String tempUserEmail) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_TEMP_USER_EMAIL, tempUserEmail);
		editor.commit();
	}
	
	
	/**
	 * Solicita provider das preferências e obtém email de usuário (armazenado
	 * localmente).
	 */
	public static String getTempUserEmail(Context context) {
		
		final SharedPreferences prefs = getGCMPreferences(context);
		return prefs.getString(PROPERTY_TEMP_USER_EMAIL, "");
	}
	



	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	public static SharedPreferences getGCMPreferences(Context context) {
		
		return context.getSharedPreferences(Contacts.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	public static void registerIdInBackground(final Activity activityForTask, final String registrationId) {
		
		final GoogleCloudMessaging gcmForTask = GoogleCloudMessaging.getInstance(activityForTask);
		final String regIdForTask = registrationId;
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				
				GoogleCloudMessaging gcm = gcmForTask;
				String regId = regIdForTask;
				
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(activityForTask);
					}
					
					regId = gcm.register(Globals.GOOGLE_PROJECT_NUMBER_PTA);
					
					AndroidSystemUtil.storeRegistrationId(activityForTask, regId);
					
				} catch (IOException ex) {
					
					// If there is an error, don't just keep trying to register.
				}
				
				return null;
			}

		}.execute(null, null, null);
	}
	
}
