/*
 * Sends one text to several registered and temporary contacts at once. Each non-blank recipient
 * gets its own local message row, with a fresh UUID, and its contact name is saved. A single
 * NewMessageToMany request then carries the comma-separated recipient lists together with matching
 * lists of those UUIDs. After the reply, every row created here gets the one creation date the
 * server returns. The result, or an error response, goes to the TalkToMany screen through
 * onMessageSent.
 */
package com.teltalix.pensoutemaqui.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;
import com.teltalix.pensoutemaqui.businessentities.Message;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATSendMessageToMany extends AsyncTask<String, String, ATSendMessageToMany.NewMessageToManyResponse>{
	private TalkToMany view;
		
	public ATSendMessageToMany(TalkToMany view){
		this.view = view;
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        
    }

	@Override
	protected NewMessageToManyResponse doInBackground(String... params) {
		NewMessageToManyResponse errorResult = null;
		try{		
			String fromUser = params[0];
			String fromTempUser = params[1];
			String toUserIdsStr = params[2];
			String toTempUserIdsStr = params[3];
			String text = params[4];
			String contactsUserNamesStr = params[5];
			String contactsTempUserNamesStr = params[6];
			// Ids are split with the default limit, which drops trailing empty entries, while
			// names use -1 and keep them. Index i of a names array must therefore match index i of
			// its ids array: "5,,7" with "Ann,,Bob" pairs 5 with Ann and 7 with Bob. A names list
			// shorter than its ids list throws and ends in the error response.
			String[] toUserIdsArr = toUserIdsStr.split(",");
			String[] toTempUserIdsArr = toTempUserIdsStr.split(",");
			String[] contactsUserNamesArr = contactsUserNamesStr.split(",", -1);
			String[] contactsTempUserNamesArr = contactsTempUserNamesStr.split(",", -1);
			List<String> toUserMsgUniqueIdsList = new ArrayList<String>();
			List<String> toTempUserMsgUniqueIdsList = new ArrayList<String>();
			String toUserMsgUniqueIdsStr = "";
			String toTempUserMsgUniqueIdsStr = "";
			
			PTADBHelper ptaDBHelper = new PTADBHelper(view);
			SQLiteDatabase db = ptaDBHelper.getReadableDatabase();

			for (int i=0;i<toUserIdsArr.length;i++){
				// Blank ids are skipped but keep their index, so names still line up by position;
				// an empty id string splits to [""] and creates no rows.
				if (!toUserIdsArr[i].trim().isEmpty()){
					Message message = new Message();
					message.fromUser = fromUser;
					message.fromTempUser = fromTempUser;
					message.toUser = toUserIdsArr[i];
					message.toTempUser = "";
					message.text = text;
					message.id = UUID.randomUUID().toString();
					toUserMsgUniqueIdsList.add(message.id);
					// The UUIDs are joined in recipient order with a trailing comma, for example
					// "a,b," for two recipients, and the server receives them this way.
					toUserMsgUniqueIdsStr+=message.id+",";
					
		            ptaDBHelper.insertMessage(message, db);
		        	ptaDBHelper.updateUserName(message.toUser, contactsUserNamesArr[i], db);
				}
			}
			

			// Temp recipients follow the same per-recipient steps, with toUser left empty and the
			// name saved through updateTempUsername.
			for (int i=0;i<toTempUserIdsArr.length;i++){
				if (!toTempUserIdsArr[i].trim().isEmpty()){
					Message message = new Message();
					message.fromUser = fromUser;
					message.fromTempUser = fromTempUser;
					message.toUser = "";
					message.toTempUser = toTempUserIdsArr[i];
					message.text = text;
					message.id = UUID.randomUUID().toString();
					toTempUserMsgUniqueIdsList.add(message.id);
					toTempUserMsgUniqueIdsStr+=message.id+",";
					
		        	ptaDBHelper.insertMessage(message, db);
		        	ptaDBHelper.updateTempUsername(message.toTempUser, contactsTempUserNamesArr[i], db);
				}
			}      

			String encodedMsgText = URLEncoder.encode(text,"utf-8");
			// The raw id strings are sent, blanks included, so the server sees the same positions
			// as the local split.
			String encodedToUserIds = URLEncoder.encode(toUserIdsStr,"utf-8");
			String encodedToTempUserIds = URLEncoder.encode(toTempUserIdsStr,"utf-8");
			String encodedUserUniqueIds = URLEncoder.encode(toUserMsgUniqueIdsStr,"utf-8");
			String encodedTempUserUniqueIds = URLEncoder.encode(toTempUserMsgUniqueIdsStr,"utf-8");
			String url = "http://pta-service.example/service/ptaservice.svc/web/NewMessageToMany"+
						 "?fromUserId="+fromUser+"&fromTempUserId="+fromTempUser+"&toUserIds="+encodedToUserIds+"&toTempUserIds="+encodedToTempUserIds+
						 "&text="+encodedMsgText+"&toUserUniqueIds="+encodedUserUniqueIds+"&toTempUserUniqueIds="+encodedTempUserUniqueIds;
			
			HttpClient Client = new DefaultHttpClient();  
			HttpGet httpget = new HttpGet(url); 			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String resultJson = Client.execute(httpget, responseHandler);
					
					
			Gson gson = new Gson();
			NewMessageToManyResponse response = gson.fromJson(resultJson, NewMessageToManyResponse.class);
		
			// Every local row, registered or temp, gets the single NewMessagesDateCreate value;
			// NewMessagesIds from the reply is not read here.
			for (int i=0;i<toUserMsgUniqueIdsList.size();i++)
				ptaDBHelper.updateMessageDate(toUserMsgUniqueIdsList.get(i),response.NewMessagesDateCreate, db);
			for (int i=0;i<toTempUserMsgUniqueIdsList.size();i++)
				ptaDBHelper.updateMessageDate(toTempUserMsgUniqueIdsList.get(i),response.NewMessagesDateCreate, db);
			db.close();
			ptaDBHelper.close();
			
	        return response;
		}
		catch (Exception ex){			
			// Any failure before or after the inserts returns Success false with the exception
			// text, and rows already inserted stay in the database.
			errorResult = new NewMessageToManyResponse();
			errorResult.Success = false;
			errorResult.ErrorMessage = ex.toString();
		}
		
		return errorResult;
	}

    protected void onProgressUpdate(String... args) {
       super.onProgressUpdate(args);
       
    }

    protected void onPostExecute(NewMessageToManyResponse result) {
    	view.onMessageSent(result);
    }
    
    public class NewMessageToManyResponse{
    	public boolean Success;
    	public String ErrorMessage;
    	public String NewMessagesDateCreate;    
    	public String NewMessagesIds[];
    }
}
