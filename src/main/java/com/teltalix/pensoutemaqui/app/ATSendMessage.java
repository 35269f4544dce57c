/*
 * Sends one chat message: the message is stored locally, then passed to the NewMessage web call
 * with the sender, the recipient and the URL-encoded text. The creation date from the server's
 * reply is then written back to the stored message. For a first message the contact's name is also
 * saved. The server reply, or an error response built from any exception, reaches the Talk screen
 * through onMessageSent on the UI thread.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATSendMessage extends AsyncTask<String, String, ATSendMessage.NewMessageResponse>{
	private Talk view;
		
	public ATSendMessage(Talk view){
		this.view = view;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        
    }

	@Override
	protected NewMessageResponse doInBackground(String... params) {
		NewMessageResponse errorResult = null;
		try{		
			Message message = new Message();
			message.fromUser = params[0];
			message.fromTempUser = params[1];
			message.toUser = params[2];
			message.toTempUser = params[3];
			message.text = params[4];
			message.id = params[5];
			String contactName = params[6];
			boolean isFirstMessage = Boolean.parseBoolean(params[7]);
			// A registered sender id (non-blank and not "0") wins, and the temp sender id is
			// blanked so that the row and the request carry one sender identity; for example "42"
			// clears fromTempUser while "0" keeps it.
			if (message.fromUser!=null&&!message.fromUser.trim().equals("")&&!message.fromUser.trim().equals("0"))
        		message.fromTempUser = "";
            
			PTADBHelper ptaDBHelper = new PTADBHelper(view);
	        SQLiteDatabase db = ptaDBHelper.getReadableDatabase();        
			// The message is inserted before the request, so the row exists locally even when the
			// request later fails.
			ptaDBHelper.insertMessage(message, db);
			
			// Only the text is URL-encoded; the id values go into the query string as given.
			String encodedMsg = URLEncoder.encode(message.text,"utf-8");
			String url = "http://pta-service.example/service/ptaservice.svc/web/NewMessage"+
						 "?fromUserId="+message.fromUser+"&fromTempUserId="+message.fromTempUser+
						 "&toUserId="+message.toUser+"&toTempUserId="+message.toTempUser+
						 "&text="+encodedMsg+"&uniqueId="+message.id;
			
			HttpClient Client = new DefaultHttpClient();  
			HttpGet httpget = new HttpGet(url); 			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String resultJson = Client.execute(httpget, responseHandler);
			
			Gson gson = new Gson();
			NewMessageResponse response = gson.fromJson(resultJson, NewMessageResponse.class);
	        // The server's NewMessageId and creation date are passed to updateMessageDate, so the
	        // stored message takes the server's timestamp.
	        ptaDBHelper.updateMessageDate(response.NewMessageId,response.NewMessageDateCreate, db);	        
	        if (isFirstMessage){
	        	// A non-blank registered recipient takes precedence, and the contact name is saved
	        	// under the temp recipient only when toUser is blank.
	        	if (message.toUser!=null&&message.toUser.trim().length()>0)
	        		ptaDBHelper.updateUserName(message.toUser, contactName, db);
	        	else if (message.toTempUser!=null&&message.toTempUser.trim().length()>0)
	        		ptaDBHelper.updateTempUsername(message.toTempUser, contactName, db);
	        }
	        db.close();
	        ptaDBHelper.close();
	        
	        return response;
		}
		catch (Exception ex){			
			// Database, network and parse failures all end here with Success false and the
			// exception text as ErrorMessage.
			errorResult = new NewMessageResponse();
			errorResult.Success = false;
			errorResult.ErrorMessage = ex.toString();
		}
		
		return errorResult;
	}

    protected void onProgressUpdate(String... args) {
       super.onProgressUpdate(args);
       
    }

    protected void onPostExecute(NewMessageResponse result) {
    	view.onMessageSent(result);
    }
    
    /**
     * Gson fills these fields by matching the JSON keys to the field names, so the names must
     * match the service's keys.
     */
    public class NewMessageResponse{
    	public boolean Success;
    	public String ErrorMessage;
    	public String NewMessageId;
    	public String NewMessageDateCreate;
    }
}
