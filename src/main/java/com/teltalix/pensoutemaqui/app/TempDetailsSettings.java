/*
 * Collects a name and an email for the temp user and saves them to a web service. The click
 * handler checks that both fields are filled in, then runs the inner ATSetTempUserDetails task.
 * That task shows a progress dialog and sends the URL-encoded values with the stored temp user id
 * as an HTTP GET. It parses the JSON reply with Gson and stores both values locally. onPostExecute
 * closes the dialog and calls onDetailsSaved, which returns RESULT_OK and finishes on success.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class TempDetailsSettings extends Activity
{
    public static final int REQUEST_CODE = 27841;

    EditText etTempUserName = null, etTempUserEmail = null;
    TextView tvTemUserDetailsBottomMessage3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tempdetailssettings);
        this.setTitle("Informações pessoais");

        etTempUserName = (EditText)findViewById(R.id.etTempUserName);
        etTempUserEmail = (EditText)findViewById(R.id.etTempUserEmail);
        tvTemUserDetailsBottomMessage3 = (TextView)findViewById(R.id.tvTemUserDetailsBottomMessage3);

        Button btnSaveTempSettings = (Button)findViewById(R.id.btnSaveTempSettings);

        btnSaveTempSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String tUsrName = etTempUserName.getText().toString();
                String tUsrEmail = etTempUserEmail.getText().toString();

                // The name is checked before the email, so only the first missing field is
                // reported.
                if (tUsrName.trim().equals(""))
                    Toast.makeText(TempDetailsSettings.this, "Preencha o campo 'Nome'", Toast.LENGTH_SHORT).show();
                else if (tUsrEmail.trim().equals(""))
                    Toast.makeText(TempDetailsSettings.this, "Preencha o campo 'Email'", Toast.LENGTH_SHORT).show();
                else
                {
                    //SHOW PROGRESSBAR
                    ATSetTempUserDetails atSaveDetails = new ATSetTempUserDetails();
                    atSaveDetails.execute(tUsrName, tUsrEmail);
                }
            }
        });

        tvTemUserDetailsBottomMessage3.setText("http://service.example");
    }

    public void onDetailsSaved(SetTempDetailsResponse response)
    {
        if (response.Success)
        {
            setResult(RESULT_OK, null);
            finish();
        }
        else
            Toast.makeText(TempDetailsSettings.this, "Falha salvando os dados, tente novamente mais tarde", Toast.LENGTH_SHORT).show();
    }

    /**
     * Gson fills these fields by name, so they must match the reply's JSON keys "Success" and
     * "ErrorMessage".
     */
    public class SetTempDetailsResponse
    {
        public boolean Success;
        public String ErrorMessage;
    }

    private class ATSetTempUserDetails extends AsyncTask<String,String,SetTempDetailsResponse>
    {
        private ProgressDialog progress;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = new ProgressDialog(TempDetailsSettings.this);
            progress.setMessage("Salvando informações");
            progress.show();
        }

        @Override
        protected SetTempDetailsResponse doInBackground(String... params)
        {
            SetTempDetailsResponse retVal = new SetTempDetailsResponse();

            try
            {
                // URL-encoding as UTF-8 keeps characters such as '&', '@' or spaces from breaking
                // the query: "a b@c" becomes "a+b%40c". The temp id is inserted without encoding.
                String tempUserName = URLEncoder.encode(params[0], "utf-8");
                String tempUserEmail = URLEncoder.encode(params[1], "utf-8");
                String tempUserId = AndroidSystemUtil.getTempUserId(TempDetailsSettings.this);

                String url = "http://service.example/service/ptaservice.svc/web/SetTempUserDetails?" +
                        "tempUserId=" + tempUserId +
                        "&tempUserName=" + tempUserName +
                        "&tempUserEmail=" + tempUserEmail;

                HttpClient  Client = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(url);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // BasicResponseHandler throws for an HTTP status of 300 or above, which lands in
                // the catch below.
                String resultJson = Client.execute(httpget, responseHandler);

                Gson gson = new Gson();
                retVal = gson.fromJson(resultJson, SetTempDetailsResponse.class);

                // Runs whenever the request and parse did not throw, even if the reply has Success
                // false. The raw, unencoded values are the ones stored.
                AndroidSystemUtil.storeTempUserName(TempDetailsSettings.this, params[0]);
                AndroidSystemUtil.storeTempUserEmail(TempDetailsSettings.this, params[1]);
            }
            catch (Exception ex)
            {
                // Any exception becomes Success false with the exception text. onDetailsSaved
                // shows its own fixed toast rather than this text.
                retVal.Success = false;
                retVal.ErrorMessage = ex.toString();
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(SetTempDetailsResponse result)
        {
            // The dialog is dismissed before the callback, because that callback may finish the
            // activity.
            progress.dismiss();
            onDetailsSaved(result);
        }
    }

}
