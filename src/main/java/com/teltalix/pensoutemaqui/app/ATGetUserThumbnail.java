/*
 * Loads one user's thumbnail bitmap in the background, first from the local image cache and, when
 * the cache has nothing, from the GetUserThumbnail web call. A downloaded image is decoded from
 * Base64 and also written to the cache, so the next request for that user is served locally. The
 * result holds the parsed user id and the bitmap, and it is handed to the receiver on the UI
 * thread.
 */
package com.teltalix.pensoutemaqui.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.appambient.PTADBHelper;

import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATGetUserThumbnail extends AsyncTask<String, String, ATGetUserThumbnail.UserThumbnailResult> {

	private Context context;
	private IUserThumbnailReceiver receiver;
	
	public interface IUserThumbnailReceiver{
		void onUserThumbnailReturned(UserThumbnailResult userAndThumb);
	}
	public ATGetUserThumbnail(Context context, IUserThumbnailReceiver receiver){
		this.context = context;
		this.receiver = receiver;
	}

	@Override
	protected UserThumbnailResult doInBackground(String... params) {
		UserThumbnailResult retVal = new UserThumbnailResult();
		try{			
			retVal.userId = Integer.valueOf(params[0]);
			PTADBHelper ptaDBHelper = new PTADBHelper(context);
			SQLiteDatabase db = ptaDBHelper.getWritableDatabase();			
			// The cache is looked up by the user id as text; only a null result leads to the
			// network download below.
			retVal.thumbnail = ptaDBHelper.getImageCacheByUserId(true, retVal.userId.toString(), db);
			if (retVal.thumbnail==null){				
				String url = "http://pta-service.example/service/ptaservice.svc/web/GetUserThumbnail?userId=" + retVal.userId;
				HttpClient Client = new DefaultHttpClient();  
				HttpGet httpget = new HttpGet(url); 			
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String resultJson = Client.execute(httpget, responseHandler);
				Gson gson = new Gson();
				// The service answers with a JSON string literal, so Gson unwraps the quotes and
				// escapes to give the raw Base64 text that is then decoded.
				String imageBase64 = gson.fromJson(resultJson,String.class);
				
				byte[]imgBytes = Base64.decode(imageBase64, Base64.DEFAULT);
				retVal.thumbnail = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
				Integer supplierId = 0;
				// The cache row keeps the Base64 text rather than the bitmap, under a fresh random
				// UUID with supplier id 0; the size is in whole kilobytes by integer division, so
				// 2500 bytes gives 2.
				ptaDBHelper.setImageCache(true, imageBase64, UUID.randomUUID().toString(), supplierId, retVal.userId, imgBytes.length/1024, db);
			}
			db.close();
			ptaDBHelper.close();
		}
		catch (Exception ex){
			ex.toString();
		}		
		return retVal;
	}

    protected void onPostExecute(UserThumbnailResult thumbnail) {
    	// The receiver is called even when thumbnail is null, so it has to handle a missing image.
    	receiver.onUserThumbnailReturned(thumbnail);
    }
    
    public class UserThumbnailResult{
    	public Integer userId;
    	public Bitmap thumbnail;    	
    }	
}
