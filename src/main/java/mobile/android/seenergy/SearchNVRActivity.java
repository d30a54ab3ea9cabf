/*
 * Lists the NVR devices found by a network search and returns the chosen row to the calling
 * activity. On create it registers with the shared NVRConnector, binds the list to an adapter over
 * m_alNVRs, and 600 ms later either rebuilds rows from the static s_rSearchResult of an earlier
 * search or starts a new search. Search results arrive through nVRMsgEvent, which stores them,
 * fills the list, adds the search-again menu item and closes the progress dialog. Picking a row
 * sets result code RESPONSE_NVR_ROW_CODE with the row id under "value" and finishes.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;

public class SearchNVRActivity extends Activity implements NVRMsgListener,AdapterView.OnItemClickListener {
    
	public  static final int RESPONSE_NVR_ROW_CODE = 2;
	/**
	 * Static, so the last result outlives this activity and a later instance shows it without
	 * searching again; null or a zero-device result means a new search must run.
	 */
	public static NVRMsgEvent.SearchResultArg s_rSearchResult = null;
	
	private static final int ITEMID_SEARCH_AGAIN = Menu.FIRST;
	private static final int ITEMID_SEARCH_RETURN = Menu.FIRST + 1;
	private SimpleAdapter m_adaptorNVRList;
	private View.OnClickListener mImgView_MenuClickListener = new View.OnClickListener()
	{

		public void onClick(View v) {
			SearchNVRActivity.this.openOptionsMenu();
		}
		
	};
	
	/**
	 * Posted once from onCreate and never reposted, so it decides only once per activity between
	 * reusing the old result and starting a search.
	 */
	private Runnable updateTimer = new Runnable()
	{
		public void run()
		{	
			if(s_rSearchResult!=null)
			{
				if(s_rSearchResult.getDeviceCount()!=0)
					buildNVRList(s_rSearchResult);
				else
					m_objConnector.SearchStart();    
			}
			else
				m_objConnector.SearchStart();		
		}
	};
    
	private ListView lvNVR = null;
    private NVRConnector m_objConnector = null;
    private ArrayList<HashMap<String, String>> m_alNVRs= new  ArrayList<HashMap<String, String>>();
    private ProgressDialog m_popupSearching=null;
    private Menu m_menu=null;
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchnvractivity);
		
		lvNVR = (ListView)this.findViewById(R.id.listViewSearchedNVRs);  
		m_objConnector = NVRConnector.Instance();		
		m_objConnector.addMessageListener(this); 
		m_adaptorNVRList = new SimpleAdapter(this, m_alNVRs, R.layout.main_item_two_line_row,
				new String[] {"line1", "line2" },
				new int[] { R.id.text1, R.id.text2 });

		lvNVR.setAdapter(m_adaptorNVRList);
		
		lvNVR.setOnItemClickListener(this);
		
		// Same condition under which updateTimer calls SearchStart, so the dialog only appears
		// when a search will run and nVRMsgEvent will later dismiss it.
		if(s_rSearchResult==null||s_rSearchResult.getDeviceCount()==0)
		    m_popupSearching= ProgressDialog.show(this, getString(R.string.Search),getString(R.string.SearchingNVRs), true);

        // The Handler is created in onCreate, so updateTimer runs on the main thread, where the
        // list adapter may be changed.
        Handler handler = new Handler();
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 600);

        LinearLayout loTitle = (LinearLayout)findViewById(R.id.activityNVRSearchloTitle);
		ImageView mImgView_Menu = (ImageView)loTitle.findViewById(R.id.actSearch_imgViewMenu);
		mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	m_menu = menu;
    	// Items are added only when a result already exists; otherwise nVRMsgEvent adds Search
    	// Again once results arrive, and Return is never added in that case.
    	if(s_rSearchResult!=null)
    	{
        menu.add(1, ITEMID_SEARCH_AGAIN, 1, R.string.SearchAgain);
        menu.add(1, ITEMID_SEARCH_RETURN, 1, R.string.Return);
    	}
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case ITEMID_SEARCH_AGAIN:
            	// The old result and rows are cleared before SearchStart, so the new rows do not
            	// mix with the old ones; the menu item is removed here and re-added by
            	// nVRMsgEvent.
            	s_rSearchResult=null;
            	if(m_menu!=null)
                m_menu.removeItem(ITEMID_SEARCH_AGAIN);
            	m_alNVRs.clear();
            	m_adaptorNVRList.notifyDataSetChanged();
                m_popupSearching= ProgressDialog.show(this, getString(R.string.Search),getString(R.string.SearchAgain), true);       
                m_objConnector.SearchStart();
                return true;       
            case ITEMID_SEARCH_RETURN:
                finish();
                return true;
        }
        
        return false;
    }   
    
    @Override
    protected void onDestroy() {
        super.onDestroy();  
        // The connector is a process-wide instance, so without this its queue would keep calling
        // into the destroyed activity.
        m_objConnector.remMessageListener(this);
    }
   	
	public void nVRMsgEvent(NVRMsgEvent e) {
		// Only search callbacks are handled; every other message id, such as video data, is
		// ignored.
		if(e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_SEARCH_CALLBACK.ordinal())
		{
			NVRMsgEvent.SearchResultArg arg = (NVRMsgEvent.SearchResultArg)e.getData();
			s_rSearchResult = arg;
			// buildNVRList appends and does not clear m_alNVRs, so earlier rows stay unless Search
			// Again cleared them first.
			buildNVRList(arg);
			if(m_menu!=null)
			    m_menu.add(1, ITEMID_SEARCH_AGAIN, 1, R.string.SearchAgain);
			m_popupSearching.dismiss();
		}
	}
	
    private void buildNVRList(NVRMsgEvent.SearchResultArg arg) {
		for(int i=0;i<arg.getDeviceCount();i++) 
		{
			addItem( String.format("[%s:%d]%s",arg.getDevices()[i].m_strIP,arg.getDevices()[i].m_nPort,arg.getDevices()[i].m_strDeviceName),
					arg.getDevices()[i].m_strModel);
		}
	}
    
    /**
     * The keys "line1" and "line2" must match the from-array given to the SimpleAdapter in
     * onCreate, or the row texts stay empty.
     */
    private void addItem(String strLine1,String strLine2) {

		HashMap<String, String> item = new HashMap<String, String>();
		item.put( "line1", strLine1);
		item.put( "line2", strLine2);
		

		m_alNVRs.add(item);
		m_adaptorNVRList.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos,long row) 
    {
 	  Intent result = new Intent();
 	  // For a SimpleAdapter the row id equals the list position, so the caller receives the index
 	  // of the device in the search result.
 	  result.putExtra("value", (int)row);
	  setResult(RESPONSE_NVR_ROW_CODE, result);
 	  finish();
    } 

}
