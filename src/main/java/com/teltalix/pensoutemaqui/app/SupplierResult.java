/*
 * Shows a paged list of suppliers for a group and region passed in the launching intent. Each page
 * is fetched by a background task and cached by page number, so going back to a page sends no new
 * request. A successful fetch lands in atGetSupplierResultReturned, which caches the array and
 * calls showPage. showPage builds an adapter that reads the current page from the cache, then
 * starts a chain of thumbnail requests in which each reply requests the next position. Checkbox
 * choices live on the cached Supplier objects, and the cache, page, total and filter ids are
 * written to saved state and read back on re-creation.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Supplier;
import com.teltalix.pensoutemaqui.businessentities.SuppliersResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupplierResult extends Activity {
	
	// Pages size: 20 items each
	Map<Integer, Supplier[]> pages = new HashMap<Integer, Supplier[]>();
	/**
	 * Current 1-based page. Every navigation handler changes it before calling
	 * getCurrentResultPage, and the adapter and callbacks index the cache with it.
	 */
	Integer page = 1;
	Integer pageSize = 20;
	/**
	 * Total result count from the latest successful reply. 45 items with pageSize 20 gives
	 * ceil(2.25) = 3 pages. While it is 0 the page count is 0, so next and last do nothing.
	 */
	Integer totalItems = 0;
	/**
	 * Filter ids from the intent, sent in this order with every page request and kept in saved
	 * state.
	 */
	String groupId = "";
	String stateId = "";
	String cityId = "";
	String districtId = "";
	String subdistrictId = "";
	/**
	 * Index within the current page of the supplier whose thumbnail the running chain is waiting
	 * for.
	 */
	int retrieveImagePosition = 0;
	
	// Controls
	TextView tvPageFeedback;
	/**
	 * Shown only when the result has more than one page.
	 */
	RelativeLayout navigationWrapper;
	ListView lvSupplierResult;
	ImageButton btnBackPage, btnNextPage, btnFirstPage, btnLastPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supplierresult);
        
        // Bind controls
        tvPageFeedback = (TextView)findViewById(R.id.tvPageFeedback);
        navigationWrapper = (RelativeLayout)findViewById(R.id.navigationWrapper);
        btnBackPage = (ImageButton)findViewById(R.id.btnBackPage);
        btnFirstPage = (ImageButton)findViewById(R.id.btnFirstPage);
        btnLastPage = (ImageButton)findViewById(R.id.btnLastPage);
        btnNextPage = (ImageButton)findViewById(R.id.btnNextPage);
        lvSupplierResult = (ListView)findViewById(R.id.lvSupplierResult);
        initEvents();
        
        // Get parameters
        Intent i = getIntent();  
        // On re-creation these are read from the intent again and then replaced by the saved
        // values in onRestoreInstanceState.
        groupId = i.getStringExtra("groupId");
        stateId = i.getStringExtra("stateId");
        cityId = i.getStringExtra("cityId");
        districtId = i.getStringExtra("districtId");
        subdistrictId = i.getStringExtra("subdistrictId");
        String groupName = i.getStringExtra("groupName");
        String locationName = i.getStringExtra("regionName");
        
        // Trailing spaces are stripped from the group name, and the region is appended only when
        // it is not empty. "Padarias  " with "Centro" gives "Padarias - Centro", and with "" gives
        // "Padarias".
        String title = groupName.replaceAll(" +$", "") + (locationName.equals("") ? "" : " - " + locationName);
        setTitle(title);
        
        // Load suppliers from services if it is the first time the activity is running
        if(savedInstanceState == null)
        	getCurrentResultPage();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_suppliers, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
    	switch (item.getItemId()) 
    	{
    	// The toast and the send both look at checked suppliers across every cached page, not just
    	// the visible one. The chosen list goes to TalkToMany as Gson JSON in the "suppliers"
    	// extra, started for a result.
    	case R.id.action_suppliers_message:
    		if(!hasCheckedSuppliers())
    		{
    			Toast.makeText(this, "Nenhum item selecionado", Toast.LENGTH_SHORT).show();
    		}
    		else
    		{
    			String  suppliers = new Gson().toJson(getCheckedSuppliers());
    			Intent talkToManyIntent = new Intent(SupplierResult.this, TalkToMany.class);
            	talkToManyIntent.putExtra("suppliers", suppliers);
            	this.startActivityForResult(talkToManyIntent, TalkToMany.REQUEST_CODE);
    		}
    		break;
    	}
    	
    	// The base method runs for every item, including this one after it is handled.
    	return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Stops at the first checked supplier on any cached page; it is false when nothing is cached.
     */
    public boolean hasCheckedSuppliers()
    {
    	for (Map.Entry<Integer, Supplier[]> entry : pages.entrySet()) 
    	{
    	    Supplier[] suppliers = entry.getValue();
    	    for(int i = 0; i < suppliers.length; i ++)
    	    {
    	    	if(suppliers[i].isChecked)
    	    		return true;
    	    }    	    
    	}
    	
    	return false;
    }
    
    /**
     * Order follows HashMap iteration, which need not match page number. The list is empty when
     * nothing is checked.
     */
    public List<Supplier> getCheckedSuppliers()
    {
    	List<Supplier> retVal = new ArrayList<Supplier>();
    	
    	for (Map.Entry<Integer, Supplier[]> entry : pages.entrySet()) 
    	{
    	    Supplier[] suppliers = entry.getValue();
    	    for(int i = 0; i < suppliers.length; i ++)
    	    {
    	    	if(suppliers[i].isChecked)
    	    		retVal.add(suppliers[i]);
    	    }    	    
    	}
    	
    	return retVal;
    }
    
    /**
     * A cached page is shown at once; otherwise a fetch starts and the screen is updated later in
     * atGetSupplierResultReturned.
     */
    private void getCurrentResultPage()
    {    	
    	if(pages.containsKey(page))
    	{
    		// Already loaded
    		showPage(pages.get(page));
    	}
    	else 
    	{
    		// Get from webservice
    		String userId = Flags.currentLoggedUser.toString();    		
    		String tempUserId = AndroidSystemUtil.getTempUserId(this);    		
    		ATGetSupplierResult atSupplierResult = new ATGetSupplierResult(this);    		
    		// Nine string arguments in order: five filter ids, page, page size, logged user id and
    		// temporary user id.
    		atSupplierResult.execute(groupId, stateId, cityId, districtId, subdistrictId, page.toString(), pageSize.toString(), userId, tempUserId);
    	}
    }
    
    private void initEvents()
    {    	
    	// Bind events
    	lvSupplierResult.setOnItemClickListener(lvItemSelected);
    	btnNextPage.setOnClickListener(btnNextPageClick);
    	btnBackPage.setOnClickListener(btnBackPageClick);
    	btnFirstPage.setOnClickListener(btnFirstPageClick);
    	btnLastPage.setOnClickListener(btnLastPageClick);
    }
    
    public void atGetSupplierResultReturned(SuppliersResult result)
    {
    	// Ignore results for a page that is no longer the current one
    	if(result.page == page)
    	{
	    	// Only a page that arrived is cached and counted, so a failed one is fetched again on
	    	// the next visit.
	    	if(result.success && result.suppliers != null)
	    	{
	    		pages.put(result.page, result.suppliers);
	    		// The total is replaced on each successful reply, so the page count follows the
	    		// latest figure from the service.
	    		totalItems = result.totalItems;
	    		showPage(result.suppliers);
	    	}
	    	else
	    	{
	    		// Failure uses the same message view as the empty-result text.
	    		TextView txvSupplierCallbackMsg = ((TextView)findViewById(R.id.txvSupplierCallbackMsg));
				txvSupplierCallbackMsg.setText("Falha buscando resultados");
				txvSupplierCallbackMsg.setVisibility(View.VISIBLE);
	    	}
    	}
    }
    
    /**
     * Only the argument's length is used here. The adapter reads rows from the cache by current
     * page, so the page must already be cached, as both callers ensure.
     */
    private void showPage(Supplier[] suppliers)
    {
    	ListView listview = (ListView) findViewById(R.id.lvSupplierResult);
		SupplierResultAdapter adapter= new SupplierResultAdapter(SupplierResult.this);
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Show callback message
		if(suppliers.length == 0)
		{
			TextView txvSupplierCallbackMsg = ((TextView)findViewById(R.id.txvSupplierCallbackMsg));
			txvSupplierCallbackMsg.setText("Nenhum resultado encontrado");
			txvSupplierCallbackMsg.setVisibility(View.VISIBLE);
		}
		else
		{
			// Get thumbnails asynchronously
			startRetrievingThumbnails();
			
			// Pagination controls
			int totalPages = (int) Math.ceil((double) totalItems / pageSize);
			// Reads page over total, e.g. "2/3" for page 2 of 45 items.
			tvPageFeedback.setText(page.toString() + "/" + totalPages);
			navigationWrapper.setVisibility(totalPages > 1 ? View.VISIBLE : View.GONE);
		}
    }
    
    /**
     * Restarts at position 0 each time a page is shown, cached pages included. Suppliers that
     * already have a thumbnail still get a request; the reply is not stored again but still
     * advances the chain. It needs the current page cached and non-empty, which showPage checks
     * first.
     */
    private void startRetrievingThumbnails()
    {    	
    	retrieveImagePosition = 0;
    	ATGetSupplierThumbnail atGetThumb = new ATGetSupplierThumbnail(this);
    	atGetThumb.execute(pages.get(page)[0].id, pages.get(page)[0].userId);
    }
    
    public void atGetSupplierThumbnailReturned(ATGetSupplierThumbnail.SupplierThumbnailResult result)
    {
    	// Store the thumbnail on the matching supplier
    	boolean endLoop = false;
    	boolean refreshAdapter = false;
    	// Ids are searched across all pages, and the first match ends both loops. A bitmap is
    	// stored only when the supplier has none, so refreshAdapter marks a real change.
    	for (Map.Entry<Integer, Supplier[]> entry : pages.entrySet()) 
    	{
    	    Supplier[] suppliers = entry.getValue();
    	    for(int i = 0; i < suppliers.length; i ++)
    	    {
    	    	Supplier s = suppliers[i];
    	    	if(s.id == result.supplierId)
    	    	{
    	    		if(suppliers[i].thumbnail == null)
    	    		{
	    	    		suppliers[i].thumbnail = result.thumbnail;
	    	    		refreshAdapter = true;
    	    		}
	    	    	endLoop = true;
	    	    	break;
    	    	}
    	    }
    	    
    	    if(endLoop)
    	    	break;
    	}
    	
    	// The thumbnail chain continues only while the current page is loaded and the reply is for
    	// the position this chain asked for; a reply from an earlier chain ends there.
    	if(pages.containsKey(page) && pages.get(page)[retrieveImagePosition].id == result.supplierId)
    	{
    		// The list is redrawn only when a new bitmap was stored.
    		if(refreshAdapter)
    		{
    			ArrayAdapter adapter = (ArrayAdapter)lvSupplierResult.getAdapter();
    			adapter.notifyDataSetChanged();
    		}
    		
    		// Retrieve next thumbnail
    		retrieveImagePosition++;
    		
    		// For a page of 3, replies for positions 0 and 1 request 1 and 2. After the third
    		// reply the position becomes 3, which is not below 3, so the chain stops.
    		if(retrieveImagePosition < pages.get(page).length)
    		{
    			ATGetSupplierThumbnail atGetThumb = new ATGetSupplierThumbnail(this);
            	atGetThumb.execute(pages.get(page)[retrieveImagePosition].id, pages.get(page)[retrieveImagePosition].userId);
    		}
    	}    	
    }
    
    /**
     * Counts checked suppliers on the current page only, while the menu action looks at all pages.
     * It dereferences the current page, so it must only run when that page is cached.
     */
    public void refreshCheckboxesCheckedCountFeedback()
    {
    	Integer selectedItemsCount = 0;
    	for(int i = 0; i < pages.get(page).length; i ++)
    	{
    		if(pages.get(page)[i].isChecked)
        		selectedItemsCount++;
    	}
    	final TextView tvTopMessage = (TextView)findViewById(R.id.tvTopMessage);
    	ViewGroup.LayoutParams tvTopMessageLayout = tvTopMessage.getLayoutParams();

    	if(selectedItemsCount == 0)
    	{
    		// A height of 1 dip collapses the message when nothing is checked.
    		tvTopMessageLayout.height = AndroidSystemUtil.getDIP(this, 1);
    		tvTopMessage.setLayoutParams(tvTopMessageLayout);
    	}
    	else
    	{
    		tvTopMessageLayout.height = AndroidSystemUtil.getDIP(this, 50);
    		tvTopMessage.setLayoutParams(tvTopMessageLayout);
    		// One gives "1 item selecionado" and 3 gives "3 itens selecionados".
    		String msg = selectedItemsCount.toString() + (selectedItemsCount > 1 ? " itens selecionados" : " item selecionado");
    		tvTopMessage.setText(msg);
    	}
    }
	
	// List view item click event
	private AdapterView.OnItemClickListener lvItemSelected = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 	    
		{
			// Position indexes the current page's array, as the adapter's rows do. The whole
			// supplier is passed to SupplierDetails as Gson JSON.
			Supplier supplier = pages.get(page)[position];
	    	Intent getSupplierDetailsIntent = new Intent(SupplierResult.this, SupplierDetails.class);
	    	getSupplierDetailsIntent.putExtra("supplier", new Gson().toJson(supplier));
	    	startActivity(getSupplierDetailsIntent);		    	
	    }
    };
    
    private View.OnClickListener btnNextPageClick = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			int totalPages = (int) Math.ceil((double) totalItems / pageSize);
			if(page < totalPages)
			{
				page++;
				getCurrentResultPage();
			}
		}
	};
	
	private View.OnClickListener btnBackPageClick = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			// Back and first both stop at page 1.
			if(page > 1)
			{
				page--;
				getCurrentResultPage();
			}
		}
	};
	
	private View.OnClickListener btnFirstPageClick = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			if(page > 1)
			{
				page = 1;
				getCurrentResultPage();
			}
		}
	};
	
	private View.OnClickListener btnLastPageClick = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			// Total pages
			int totalPages = (int) Math.ceil((double) totalItems / pageSize);
			// Jumps straight to the last page; pages in between are not fetched.
			if(page < totalPages)
			{
				page = totalPages;
				getCurrentResultPage();
			}
		}
	};

	// Array adapter that always reads the suppliers of the current page
	public class SupplierResultAdapter extends ArrayAdapter<Supplier>
    {
		float dip_scale = 7f;
		SupplierResult activity;
		
		public SupplierResultAdapter(SupplierResult activity) 
        {
			// The base class gets the array only once at construction. getCount and getView read
			// the cache again on every call, so the rows follow page changes.
			super(activity, R.layout.supplierresultitem, pages.get(page));
			this.activity = activity;
			dip_scale = this.getContext().getResources().getDisplayMetrics().density;
        }
        
        @Override
        public int getCount()
        {
        	// A page that is still loading, or that failed, has no rows yet.
        	return pages.containsKey(page) ? pages.get(page).length : 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // Rows are recycled, so every field below is reset from the supplier, including the
            // placeholder image when no thumbnail has arrived yet.
            View itemView = convertView;
            if (itemView == null) 
                itemView = activity.getLayoutInflater().inflate(R.layout.supplierresultitem, parent, false);
            Supplier s = pages.get(page)[position];
            
            // Supplier title
            TextView txvSupplierTitle = ((TextView)itemView.findViewById(R.id.txvSupplierTitle));
            txvSupplierTitle.setText(s.title);
            
            // Description
            final TextView txvSupplierDescription = ((TextView)itemView.findViewById(R.id.txvSupplierDescription));
            txvSupplierDescription.setText(s.description);
            
            // Delivery icon
            ImageView imgDelivery = (ImageView)itemView.findViewById(R.id.imgDelivery);
            imgDelivery.setVisibility(s.delivery ? View.VISIBLE : View.INVISIBLE);
            
            // Thumbnail
            ImageView imgSupplierItem = ((ImageView)itemView.findViewById(R.id.imgSupplierItem));
            
            if(s.thumbnail != null)
            {
            	imgSupplierItem.setImageBitmap(s.thumbnail);
            }
            else 
            {
            	imgSupplierItem.setImageResource(R.drawable.no_image_available);
            }
            
            // Checkbox
            CheckBox cbxCheckSupplier = ((CheckBox)itemView.findViewById(R.id.cbxCheckSupplier));
            cbxCheckSupplier.setChecked(s.isChecked);
            cbxCheckSupplier.setOnClickListener(cbxSupplierClick);
            // The tag holds the row position so the shared click listener knows which supplier to
            // update.
            cbxCheckSupplier.setTag(position);
            
            return itemView;
        }
        
        /**
         * One listener serves every row. It writes the checkbox state back to the cached supplier,
         * which keeps choices across recycling and page changes, then updates the selection count.
         */
        private View.OnClickListener cbxSupplierClick = new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    	    {
    	  	  	final int position = (Integer)v.getTag();
    	      	Supplier supplier = pages.get(page)[position];
    			supplier.isChecked = ((CheckBox)v).isChecked();    			
    			refreshCheckboxesCheckedCountFeedback();
    	    }
    	};
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("reloading", true);
		outState.putInt("currentPage", page);
		outState.putInt("totalItems", totalItems);
		outState.putString("groupId", groupId);
		outState.putString("stateId", stateId);
		outState.putString("cityId", cityId);
		outState.putString("districtId", districtId);
		outState.putString("subdistrictId", subdistrictId);
		// Each cached page becomes a SuppliersResult holding its page number and array, all put
		// into one parcelable array.
		SuppliersResult[] pagesParcelable = new SuppliersResult[pages.size()];		
		int index = 0;
		for (Map.Entry<Integer, Supplier[]> entry : pages.entrySet()) 
    	{
    	    Supplier[] suppliers = entry.getValue();
    	    SuppliersResult supRes = new SuppliersResult();
    	    // Saved entries keep their page number, so pages skipped by "last" stay apart.
    	    supRes.page = entry.getKey();
    	    supRes.suppliers = suppliers;
    	    pagesParcelable[index] = supRes;
    	    index++;
    	}
		outState.putParcelableArray("pages", pagesParcelable);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		page = savedInstanceState.getInt("currentPage");
		totalItems = savedInstanceState.getInt("totalItems");
		groupId = savedInstanceState.getString("groupId");
		stateId = savedInstanceState.getString("stateId");
		cityId = savedInstanceState.getString("cityId");
		districtId = savedInstanceState.getString("districtId");
		subdistrictId = savedInstanceState.getString("subdistrictId");
		Parcelable[] pagesParcels = savedInstanceState.getParcelableArray("pages");
		// getParcelableArray returns a Parcelable[], which cannot be cast to SuppliersResult[];
		// copyOf builds a typed array of the same elements.
		SuppliersResult[] savedPages = Arrays.copyOf(pagesParcels, pagesParcels.length, SuppliersResult[].class);
		for(int i = 0; i < savedPages.length; i ++)
		{
			// Pages go back under their saved numbers, so a gap from jumping to the last page is
			// kept.
			pages.put(savedPages[i].page, savedPages[i].suppliers);
		}
		
		// Update screen; a page that had not arrived before the restart is fetched now
		getCurrentResultPage();
		// The count reads the current page, so it runs only when that page came back from saved
		// state.
		if(pages.containsKey(page))
			refreshCheckboxesCheckedCountFeedback();
	}
	
}
