/*
 * Runs the startup checks behind the splash screen: network availability, the server's last update
 * dates and temp user id, and a refresh of the local groups and states tables when the server's
 * copies are newer. It also handles Google Cloud Messaging registration and fetches a cryptography
 * token when none is stored. Progress text reaches the Splash view through publishProgress and
 * onProgressUpdate. The final SplashResult carries a result code and the temp user id: 0 all done,
 * 1 no connection, 2 unexpected exception, 3 or 4 missing group or state date, 5 token had to be
 * requested, 6 registration id rejected, 7 token request failed.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.appambient.Globals;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Group;
import com.teltalix.pensoutemaqui.businessentities.LastRootUpdates;
import com.teltalix.pensoutemaqui.businessentities.State;
import com.teltalix.pensoutemaqui.customrequests.SetGcmRegIdResponse;

import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATSplash  extends AsyncTask<Object, String, ATSplash.SplashResult> {
	private Splash view;
	
	public ATSplash(Splash view){
		this.view = view;
		// StrictMode sets the thread policy of the calling thread, so this permits all operations
		// on the thread that builds the task, not on the background thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

	@Override
	protected SplashResult doInBackground(Object... params) {		
		//retrieving vals		
		SplashResult retVal = new SplashResult(0);
		PTADBHelper ptaDBHelper = null;
		try{
			Context context = (Context) params[0];
			boolean appLoadingFirstTime = (Boolean) params[1];
			// ANDROID_ID is the device identifier sent with the update and GCM requests.
			String celUniqueNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			ptaDBHelper = new PTADBHelper(context);
			SQLiteDatabase db = ptaDBHelper.getWritableDatabase();
			// The local last-update dates are read before any network call; null means that table
			// was never synced.
			Date lastGroupUpdate_local =  ptaDBHelper.lastGroupUpdatesOnDatabase(db);
			Date lastStateUpdate_local =  ptaDBHelper.lastStateUpdatesOnDatabase(db);
			
			//working with internet
			if (!hasInternetConnection(context)){
				db.close();
				ptaDBHelper.close();
				retVal.resultCode = 1;
			}
			else{
				HttpClient Client = new DefaultHttpClient(); 
				
				//remembering the logged user
				int userId = ptaDBHelper.getLoggedUserId(db);
				// The logged user id is stored in the shared static Flags.currentLoggedUser for
				// other screens, and it is also used in the requests below.
				Flags.currentLoggedUser = userId;
				
				//getting last root updates			
				publishProgress("Verificando atualizações");
				
				String url = "http://pta-service.example/service/ptaservice.svc/web/GetLastRootUpdates?userId="+userId+
						"&deviceId="+celUniqueNumber;
				
				HttpGet httpget = new HttpGet(url); 			
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws on a non-success HTTP status, which the outer catch
				// turns into code 2.
				String resultJson = Client.execute(httpget, responseHandler);
				Gson gson = new Gson();
				LastRootUpdates lastUpdates = gson.fromJson(resultJson, LastRootUpdates.class);
			
				//update temp user
				retVal.tempUserId = lastUpdates.tempUserId;
				//check for integrity
				if (lastUpdates.groups==null||lastUpdates.groups.trim().equals("")){
					db.close();
					ptaDBHelper.close();
					retVal.resultCode = 3;
				}
				else if (lastUpdates.states==null||lastUpdates.states.trim().equals("")){
					db.close();
					ptaDBHelper.close();
					retVal.resultCode = 4;
				}
				// no integrity problem
				else {
					Date lastGroupUpdate_server = ptaDBHelper.getDateFromString(lastUpdates.groups);
					Date lastStateUpdate_server = ptaDBHelper.getDateFromString(lastUpdates.states);
					
					//Syncing db
					//updating groups
					if (lastGroupUpdate_local==null||lastGroupUpdate_local.before(lastGroupUpdate_server)){
						publishProgress("Atualizando grupos");
						String urlAllGroups = "http://pta-service.example/service/ptaservice.svc/web/GetAllGroups";
						HttpGet httpgetGroups = new HttpGet(urlAllGroups); 	
						String groupsJson = Client.execute(httpgetGroups, responseHandler);
						Group[] groups = gson.fromJson(groupsJson, Group[].class );
						// The server's date string is passed along with the groups, together with
						// the downloaded list.
						ptaDBHelper.refreshGroups(db, groups, lastUpdates.groups);
					}
					//updating states
					if (lastStateUpdate_local==null||lastStateUpdate_local.before(lastStateUpdate_server)){
						publishProgress("Atualizando estados");
						String urlAllStates = "http://pta-service.example/service/ptaservice.svc/web/GetAllStates";
						HttpGet httpGetStates = new HttpGet(urlAllStates); 	
						String statesJson = Client.execute(httpGetStates, responseHandler);
						State[] states = gson.fromJson(statesJson, State[].class );
						ptaDBHelper.refreshStates(db, states, lastUpdates.states);
					}
					
					//storing temp user
					AndroidSystemUtil.storeTempUserId((Activity)context, lastUpdates.tempUserId);										
					//retrieving GCM regId		
					if (lastUpdates.currentGcmRegId==null||lastUpdates.currentGcmRegId.equals("")||appLoadingFirstTime){
						publishProgress("Registrando no GCM");
						// Without Play Services the registration is skipped and the result code is
						// left unchanged.
						if  (AndroidSystemUtil.checkPlayServices((Activity)context)) { 
				            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance((Activity)context);
				            String regId = gcm.register(Globals.GOOGLE_PROJECT_NUMBER_PTA);
				            AndroidSystemUtil.storeRegistrationId((Activity)context, regId);
				            
				            //Sending GCM regId to Server
				            String deviceId = celUniqueNumber;
				            
				            String urlSetRegId = "http://pta-service.example/service/ptaservice.svc/web/SetGcmRegId?userId="+userId+
	            					   		  			"&deviceId="+deviceId+"&gcmRegId="+regId;
							HttpGet httpPostRegId = new HttpGet(urlSetRegId);
				            String setRegIdJson = Client.execute(httpPostRegId, responseHandler);
				            SetGcmRegIdResponse setGcmRegIdResponse = gson.fromJson(setRegIdJson, SetGcmRegIdResponse.class);
				            // Only an explicit false Success from the server sets code 6; a
				            // network error here falls to the outer catch and gives code 2.
				            if (!setGcmRegIdResponse.Success)
				            	retVal.resultCode = 6;				            
				        }
					}
					
					//checking tokens
					if (!tokenAlreadyReceived(userId, ptaDBHelper, db)){
						// Code 5 does not replace an earlier 6, so a registration failure stays
						// visible, but a later 7 replaces both.
						if (retVal.resultCode != 6)
							retVal.resultCode = 5;
						publishProgress("Recuperando chave de segurança");
						
						// The inner try makes a token failure give code 7 instead of 2, and it
						// lets the database still be closed below.
						try{
							String urlGetCryptographyToken = "http://pta-service.example/service/ptaservice.svc/web/GetCryptographyToken?userId="+userId+
															  "&tempUserId="+lastUpdates.tempUserId;						
							HttpGet httpGetCryptographyToken = new HttpGet(urlGetCryptographyToken);
				            String tokenJson = Client.execute(httpGetCryptographyToken, responseHandler);
				            // Only Success is read from the reply; the token itself is not stored
				            // by this method.
				            CryptographyTokenResponse tokenResponse = gson.fromJson(tokenJson, CryptographyTokenResponse.class);
				            if (!tokenResponse.Success){
				            	// an error has ocured
				            	retVal.resultCode = 7;
				            }
						}
						catch (Exception Ex){
							retVal.resultCode = 7;
						}
						
					}
					
					db.close();					
					ptaDBHelper.close();
				}
			}			
		}
		catch (Exception ex){
			// The helper may be null when the failure happened before it was created, for example
			// on a bad context cast.
			if (ptaDBHelper != null)
				ptaDBHelper.close();
			retVal.resultCode = 2;
		}
		
		return retVal;
	}
	
	
    protected void onProgressUpdate(String... args) {
       super.onProgressUpdate(args);
       // Only the first string of each publishProgress call is shown.
       view.startCheckupProgressUpdated(args[0]);
    }

    protected void onPostExecute(SplashResult result) {
    	view.startCheckupReturned(result);
    }
    
    private boolean hasInternetConnection(Context context){
    	boolean hasConnection = false;
    	ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i != null && i.isConnected() && i.isAvailable())			
			hasConnection = true;				
    	return hasConnection;
    }
    
    /**
     * Returns false only when no token is stored. A positive user id is looked up in the database;
     * 0 or less falls back to the temp user token kept through AndroidSystemUtil.
     */
    private boolean tokenAlreadyReceived(int userId, PTADBHelper ptaDBHelper, SQLiteDatabase db){
    	boolean hasToken = true;
    	if (userId>0){    		
    		String token = ptaDBHelper.getUserCryptographyToken(userId, db);
    		if (token==null)
    			hasToken = false;
    	}
    	else{
    		String token = AndroidSystemUtil.getTempUserCryptographyToken(view);
    		if (token==null)
    			hasToken = false;
    	}
    	return hasToken;
    }
    
    /**
     * resultCode starts as the value given to the constructor, which doInBackground sets to 0, and
     * each failing step overwrites it.
     */
    public class SplashResult{
    	public Integer resultCode;
    	public String tempUserId;
    	
    	public SplashResult(int result){
    		this.resultCode = result;
    	}
    } 
    
    public class CryptographyTokenResponse{
    	public boolean Success;
    	public String ErrorMessage;
    }
}
