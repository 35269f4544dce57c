/*
 * Runs a supplier search against the web service in the background and returns one page of results
 * to the SupplierResult activity, with a "Buscando" progress dialog shown meanwhile. Execute takes
 * nine strings in fixed order: group, state, city, district, subdistrict, page, page size, user id
 * and temporary user id. The JSON response is parsed into a SuppliersResult. On failure, a result
 * is built that carries the requested page and the exception text, so the activity receives an
 * object rather than null.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.businessentities.SuppliersResult;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ATGetSupplierResult extends AsyncTask<String, String, SuppliersResult> {

    SupplierResult supplierResultActivity;
    private ProgressDialog progress;

    public ATGetSupplierResult(SupplierResult supplierResultActivity){
        this.supplierResultActivity = supplierResultActivity;
        this.progress = new ProgressDialog(supplierResultActivity);
        this.progress.setMessage("Buscando");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progress.show();
    }

    @Override
    protected SuppliersResult doInBackground(String... params) {

        SuppliersResult retVal = null;

        try {

            String groupId = params[0];
            String stateId = params[1];
            String cityId = params[2];
            String districtId = params[3];
            String subdistrictId = params[4];
            String page = params[5];
            String pageSize = params[6];
            String userId = params[7];
            String tempUserId = params[8];

            // Every value is appended without encoding, so an empty argument sends an empty query
            // value, such as "&cityId=&".
            String url = "http://api.example/service/ptaservice.svc/web/GetSuppliers?userId="+userId+"&tempUserId="+tempUserId+"&groupId=" + groupId
                    + "&stateId=" + stateId + "&cityId=" + cityId + "&districtId=" + districtId
                    + "&subdistrictId=" + subdistrictId + "&_page=" + page + "&_pageSize=" + pageSize;

            HttpClient Client = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String suppliersJson = Client.execute(httpget, responseHandler);

            Gson gson = new Gson();
            retVal = gson.fromJson(suppliersJson, SuppliersResult.class);

        } catch (Exception ex) {
            // A failed request comes back as a failed result for the page that was asked.
            retVal = new SuppliersResult();
            // The page argument must be numeric. Otherwise parseInt throws inside this catch
            // block, and that exception leaves doInBackground.
            retVal.page = Integer.parseInt(params[5]);
            retVal.errorMessage = ex.toString();
        }
        return  retVal;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(SuppliersResult result) {
        this.supplierResultActivity.atGetSupplierResultReturned(result);
        // Dismissing after the callback keeps the dialog visible while the activity handles the
        // page.
        this.progress.dismiss();
    }
}
