/*
 * Implements the login screen: it checks that email and password were typed, then runs the ATLogin
 * background task, which encrypts the credentials with the device's temporary user token and sends
 * them by HTTP GET to the secure-operation service. On success the task decrypts the user details
 * from the reply, registers the device for GCM push messages, saves the details in SQLite and
 * records the logged user in Flags. Back on the UI thread, onPostExecute closes the progress
 * dialog and hands the result to onLoginRequestReturned, which opens MainActivity or shows the
 * error text.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.appambient.Globals;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.LoginSuccessDetails;
import com.teltalix.pensoutemaqui.customrequests.SecureOperationResponse;
import com.teltalix.pensoutemaqui.customrequests.SetGcmRegIdResponse;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Login extends Activity {

    Button btnLogin;
    EditText tbxLoginEmail;
    EditText tbxLoginPassword;
    TextView tvLoginFail;
    TextView tvLoginSiteAddress;

    /**
     * A new ATLogin is built on every click because an AsyncTask instance can be executed only
     * once.
     */
    View.OnClickListener onBtnLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ATLogin atLogin = new ATLogin(Login.this);
            String email = tbxLoginEmail.getText().toString();
            String password = tbxLoginPassword.getText().toString();

            // Only empty strings are rejected, so fields holding just spaces are still sent to the
            // server.
            if (!email.equals("") && !password.equals(""))
                atLogin.execute(email, password);
            else
                Toast.makeText(Login.this, "Preencha os campos 'Email' e 'Senha'", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setTitle("Login");
        // The views must be looked up before registerListeners runs, otherwise btnLogin would
        // still be null when the listener is attached.
        InitComponentsReferences();
        registerListeners();
        tvLoginSiteAddress.setText("Cadastre-se em http://app-site.example");
    }

    private void registerListeners() {
        btnLogin.setOnClickListener(onBtnLoginClick);
    }

    /**
     * Runs on the UI thread from onPostExecute. On success it starts MainActivity without
     * finishing this screen. On failure it shows either the server's message or the client-side
     * message built in doInBackground.
     */
    public void onLoginRequestReturned(SecureOperationResponse response) {
        if (response.Success) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
        } else {
            tvLoginFail.setVisibility(View.VISIBLE);
            tvLoginFail.setText(response.ErrorMessage);
        }
    }

    private void InitComponentsReferences() {
        btnLogin = (Button) findViewById(R.id.btnLogin);
        tbxLoginEmail = (EditText)  findViewById(R.id.tbxLoginEmail);
        tbxLoginPassword = (EditText)  findViewById(R.id.tbxLoginPassword);
        tvLoginFail = (TextView) findViewById(R.id.tvLoginFail);
        tvLoginSiteAddress = (TextView) findViewById(R.id.tvLoginSiteAddress);
    }

    /**
     * The task takes the email and password as String inputs, reports String progress and returns
     * the parsed service response.
     */
    public class ATLogin extends AsyncTask<String, String, SecureOperationResponse> {

        Login view;
        private ProgressDialog progress;

        public ATLogin(Login view) {
            super();
            this.view = view;

            // The dialog is built with the Activity as its context. It is only shown in
            // onPreExecute and closed in onPostExecute.
            progress = new ProgressDialog(view);
            progress.setMessage("Fazendo login");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected SecureOperationResponse doInBackground(String... params) {
            // Any exception sets retVal to a failure with code 999, so the caller never gets null
            // from a thrown error. This includes a null parse result that fails when Success is
            // read.
            SecureOperationResponse retVal;
            try {
                // escape backslashes and quotes so they can't break the single-quoted JSON values
                String email = params[0].replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped, so the added escapes are not
                // doubled again. For example a'b becomes a\'b, and a\' becomes a\\\'.
                String password = params[1].replace("\\", "\\\\").replace("'", "\\'");
                String tempUserId = AndroidSystemUtil.getTempUserId(view);
                String operationParams = "{ email: '" + email + "'" +
                                            ", password: " + "'" + password + "'" +
                                        " }";
                // The same token is used to encrypt the request and to decrypt ResponseExtra, so
                // both ends must hold the temporary user's token.
                String cryptographyToken = AndroidSystemUtil.getTempUserCryptographyToken(view);
                String encryptedParams =
                        AndroidSystemUtil.encryptStringToBase64Text(operationParams, cryptographyToken);
                // userId is 0 because nobody is logged in yet; the temporary user id tells the
                // server which token to decrypt with. The Base64 text is URL-encoded because
                // characters such as + / = would otherwise be altered in the query string.
                String urlSecureOperation = "http://app-site.example/service/ptaservice.svc/web/SecureOperation?" +
                        "action=Login&userId=0" +
                        "&tempUserId="+tempUserId+"" +
                        "&encryptedParameters="+ URLEncoder.encode(encryptedParams);

                Gson gson = new Gson();
                HttpClient client = new DefaultHttpClient();
                HttpGet httpSecureOperation = new HttpGet(urlSecureOperation);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String loginResultJson = client.execute(httpSecureOperation, responseHandler);
                retVal = gson.fromJson(loginResultJson, SecureOperationResponse.class);

                if (retVal.Success) {
                    String extraJson = AndroidSystemUtil.decryptStringToPlainText(retVal.ResponseExtra, cryptographyToken);
                    LoginSuccessDetails loginDetails = gson.fromJson(extraJson, LoginSuccessDetails.class);
                    // GCM failures are swallowed inside registerGCM, so the user details are still
                    // saved even if push registration fails.
                    registerGCM(loginDetails.Id, view);

                    // se a conexão está ok, e o usuário logou corretamente, persistimos no SQLite
                    PTADBHelper ptaDBHelper = new PTADBHelper(view);
                    SQLiteDatabase db = ptaDBHelper.getWritableDatabase();
                    ptaDBHelper.saveLoggedUserDetails(loginDetails, db);
                    // The database handle is closed before the helper that opened it.
                    db.close();
                    ptaDBHelper.close();
                    // atualiza a flag com o usuário logado
                    Flags.currentLoggedUser = loginDetails.Id;
                }

            } catch (Exception e) {
                retVal = new SecureOperationResponse();
                retVal.Success = false;
                retVal.ErrorMessage = "Falha no cliente ao executar login";
                retVal.ResponseCode = 999;
            }
            return retVal;
        }

        /**
         * Runs on the background thread, because the GCM register call and the HTTP request block.
         * Nothing happens when Play Services are unavailable. The registration id is stored
         * locally before it is sent to the server with the user id and the ANDROID_ID.
         */
        private void registerGCM(int userId, Activity context) {
            publishProgress("Registrando no GCM");
            try {
                String celUniqueNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (AndroidSystemUtil.checkPlayServices(context)) {
                    HttpClient client = new DefaultHttpClient();
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    Gson gson = new Gson();
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regId = gcm.register(Globals.GOOGLE_PROJECT_NUMBER_PTA);
                    AndroidSystemUtil.storeRegistrationId(context, regId);
                    String deviceId = celUniqueNumber;
                    final String urlSetRegId =
                        "http://app-site.example/service/ptaservice.svc/web/SetGcmRegId" +
                        "?userId="+userId+"&deviceId="+deviceId+"&gcmRegId="+regId;
                    HttpGet httpPostRegId = new HttpGet(urlSetRegId);
                    String setRegIdJson = client.execute(httpPostRegId, responseHandler);
                    SetGcmRegIdResponse gcmSetRegResponse = gson.fromJson(setRegIdJson, SetGcmRegIdResponse.class);
                }
            } catch (IOException e) {
                // a falha no registro do GCM não impede o login
            }
            catch (Exception ex) {

            }
        }

        @Override
        protected void onPostExecute(SecureOperationResponse result) {
            // The dialog is dismissed before the callback, so it is gone before the screen changes
            // or the error appears.
            this.progress.dismiss();
            view.onLoginRequestReturned(result);
        }
    }
}
