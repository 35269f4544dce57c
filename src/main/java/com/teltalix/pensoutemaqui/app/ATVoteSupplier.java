/*
 * Sends a supplier vote to the SetSupplierReputation web call in the background and passes the
 * parsed reply to SupplierDetails.onSupplierVoted on the UI thread. params are the user id, temp
 * user id, supplier id and vote code, placed in the query string as given.
 */
package com.teltalix.pensoutemaqui.app;

import android.os.AsyncTask;

import com.google.gson.Gson;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATVoteSupplier extends AsyncTask<String, String, ATVoteSupplier.SetSupplierReputationResponse>{
	SupplierDetails view;
	public ATVoteSupplier(SupplierDetails view){
		this.view = view;
	}
	@Override
	protected SetSupplierReputationResponse doInBackground(String... params) {
		// Created up front so the catch block has an object to fill; on success it is replaced by
		// the Gson result.
		SetSupplierReputationResponse retVal = new SetSupplierReputationResponse();
		try{
			String userId = params[0];
			String tempUserid = params[1];
			String supplierId = params[2];
			String vote = params[3];
			
			String url = "http://pta-service.example/service/ptaservice.svc/web/SetSupplierReputation?userId="+userId+"&tempUserId="+tempUserid+"&supplierId="+supplierId+"&voteCode="+vote;
			HttpClient Client = new DefaultHttpClient(); 			
			HttpGet httpget = new HttpGet(url); 			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String resultJson = Client.execute(httpget, responseHandler);
			Gson gson = new Gson();
			// Success and ErrorMessage come from the JSON reply, matched to the field names.
			retVal = gson.fromJson(resultJson,SetSupplierReputationResponse.class);
			
		}
		catch (Exception ex){
			// Any failure before the parse finishes reports Success false with the exception text
			// on the default instance.
			retVal.Success = false;
			retVal.ErrorMessage = ex.toString();
		}
		
		return retVal;
	}
	
	protected void onPostExecute(SetSupplierReputationResponse responseResult) {
		view.onSupplierVoted(responseResult);
    }
	public class SetSupplierReputationResponse{
		public boolean Success;
		public String ErrorMessage;		
	}

}
