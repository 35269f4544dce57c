/*
 * Shows the name, email and supplier of the logged-in user, read from the local database, and lets
 * the user log out. onCreate starts ATGetLoggedUserDetails, whose result fills the text views
 * through onDetailsReturned. The logout button runs ATLogoutUser, which deletes the stored user
 * and sets Flags.currentLoggedUser to 0. On success the screen opens MainActivity; on failure only
 * a toast is shown.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.LoginSuccessDetails;

public class LoggedUserDetails extends Activity {

	//region Elementos de UI
	
	TextView tvLoggedUserName;
	TextView tvLoggedUserEmail;
	TextView tvLoggedUserSupplierTitle;
	Button btnLogout;
	
	//endregion
	
	//region Eventos de Activity
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loggeduserdetails);
		setTitle("Usuário conectado");
		
		// Views are looked up before the listener is registered and before the details task
		// starts, because both use these references.
		this.InitComponentsReferences();
		this.registerListeners();
		
		ATGetLoggedUserDetails atDetails = new ATGetLoggedUserDetails(this);
		atDetails.execute();
	}
	
	//endregion
	
	//region Eventos de UI
	
	private void registerListeners() {
		
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ATLogoutUser atLogout = new ATLogoutUser(LoggedUserDetails.this);
				atLogout.execute();
			}
		});
	}
	
	//endregion
	
	//region Funções de Activity
	
	public void onDetailsReturned(LoginSuccessDetails details) {
		// Called from onPostExecute on the UI thread with whatever the helper returned.
		this.tvLoggedUserName.setText(details.Name);
		this.tvLoggedUserEmail.setText(details.Email);
		this.tvLoggedUserSupplierTitle.setText(details.SupplierName);
	}
	
	public void onLogoutReturned(boolean result) {
		if(result) {
			// Only a true result from ATLogoutUser reaches this branch, after the stored user has
			// been removed.
			Intent mainIntent = new Intent(this, MainActivity.class);
			this.startActivity(mainIntent);
		} else {
			Toast.makeText(this, "Falha ao tentar desconectar usuário", Toast.LENGTH_SHORT).show();
		}
	}
	
	//endregion
	
	//region Funções de UI
	
	private void InitComponentsReferences() {
		tvLoggedUserName = (TextView)findViewById(R.id.tvLoggedUserName);
		tvLoggedUserEmail = (TextView)findViewById(R.id.tvLoggedUserEmail);
		tvLoggedUserSupplierTitle = (TextView)findViewById(R.id.tvLoggedUserSupplierTitle);
		btnLogout = (Button)findViewById(R.id.btnLogout);
	}
	
	//endregion
	
	//region Tarefas em segundo plano
	
	public class ATGetLoggedUserDetails extends AsyncTask<String, String, LoginSuccessDetails> {

		LoggedUserDetails view;
		
		public ATGetLoggedUserDetails(LoggedUserDetails view) {
			this.view = view;
		}
		
		@Override
		protected LoginSuccessDetails doInBackground(String... params) {
			PTADBHelper ptaDBHelper = new PTADBHelper(view);
			// The database and helper are closed once the details are read, before the result is
			// posted back.
			SQLiteDatabase db = ptaDBHelper.getWritableDatabase();
			LoginSuccessDetails retVal = ptaDBHelper.getLoggedUserDetails(db);
			db.close();
			ptaDBHelper.close();
			return retVal;
		}
		
		@Override
		protected void onPostExecute(LoginSuccessDetails result) {
			view.onDetailsReturned(result);
		}
	}
	
	public class ATLogoutUser extends AsyncTask<String, String, Boolean> {

		LoggedUserDetails view;
		
		public ATLogoutUser(LoggedUserDetails view) {
			this.view = view;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Flags.currentLoggedUser is reset only after removeLoggedUser and both closes
			// succeed; an exception before that leaves the flag unchanged and reports false.
			boolean retVal = true;
			try {
				PTADBHelper ptaDBHelper = new PTADBHelper(view);
				SQLiteDatabase db = ptaDBHelper.getWritableDatabase();
				ptaDBHelper.removeLoggedUser(db);
				db.close();
				ptaDBHelper.close();
				Flags.currentLoggedUser = 0;
			} catch (Exception e) {
				retVal = false;
			}
			return retVal;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A false result keeps the user on this screen with a toast.
			view.onLogoutReturned(result);
		}
		
	}
	
	//endregion
}
