/*
 * Start screen that lists the saved recorder servers and opens the screens that use them.
 * loadNVRList reads the list from a private file, or starts an empty one if reading fails,
 * rebuilds one two-line row per entry and binds a new NVRListAdapter. Tapping a row's text starts
 * a login, the edit button opens NVRInfoEditActivity, and the delete button asks for confirmation
 * and then rewrites the file. Row position i always stands for entry i of m_objNVRList.getNVRs(),
 * because rows are added in list order. Returning from the add or edit screen reloads the list.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.android.seenergy.core.NVRConnector;

public class NVRViewerActivity extends Activity
{	
	/**
	 * Used for both adding and editing, so either screen's return reloads the list.
	 */
	public static final int REQUEST_CODE_ADD_NVR = 1;
	private static final int ITEMID_VERSION	= 1;
	private static final int ITEMID_ADD		= 2;

	private View.OnClickListener mImgView_MenuClickListener= new View.OnClickListener(){
    	public void onClick(View v){
        	openOptionsMenu();
    	}
    };        
    
    private SimpleAdapter m_adaptorNVRList;

    NVRConnector		m_objConnector = null;
    NVRList				m_objNVRList;
    private ListView	m_lvNVR = null;
    /**
     * Backing data for the adapter. Each map holds keys "line1" and "line2", which match the
     * adapter's from array.
     */
    private ArrayList<HashMap<String, String>> m_alNVRs = new ArrayList<HashMap<String,String>>();
    
    /**
     * Row waiting for delete confirmation, or -1 when none. It is static, so it is shared by every
     * instance of this activity.
     */
    static int			m_nCurDelete = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		m_lvNVR = (ListView)findViewById(R.id.listViewNVRList);
        
        m_objConnector = NVRConnector.Instance();        
        loadNVRList();
        
        LinearLayout mLinearLayout_Title = (LinearLayout)findViewById(R.id.actNVRListTitleLayout);
		ImageView mImgView_Menu = (ImageView)mLinearLayout_Title.findViewById(R.id.imgNvrListMenuBtn);
		mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);
    }

	private void loadNVRList() 
	{
		try 
    	{
    		// On first run the file does not exist; that exception, like any read or parse error,
    		// falls to the catch and gives an empty list.
    		InputStream is = openFileInput(NVRList.NVRLIST_FILENAME);
    		m_objNVRList = new NVRList(is);
    		is.close();
    	}
    	catch (Exception e) 
    	{
    		m_objNVRList = new NVRList();
    	}
    	
    	m_alNVRs.clear();    
    	// A new adapter is built on each reload over the same cleared list, so no old rows remain.
    	m_adaptorNVRList = new NVRListAdapter(this, m_alNVRs,  
                 R.layout.nvrlistview_item, 
                 new String[] {"line1","line2" },
                 new int[] {R.id.text1, R.id.text2});
    	m_lvNVR.setAdapter(m_adaptorNVRList);
    	
    	// Adding rows in list order keeps row position equal to list index, which loginServer,
    	// editServer and remServer depend on.
    	for(Iterator<NVRList.NVRInfo> iterator = m_objNVRList.getNVRs().iterator(); iterator.hasNext();)
    	{
    		NVRList.NVRInfo rInfo = iterator.next();
            addItem(rInfo.m_strName, String.format("%s:%d", rInfo.m_strIP, rInfo.m_nPort));    		
    	}
	}
    
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.FIRST,		ITEMID_VERSION,		Menu.FIRST, R.string.version);		
		menu.add(Menu.FIRST,		ITEMID_ADD,			Menu.FIRST + 1, R.string.Add);
		
		return true;
	}

	/**
	 * Shows a plain message dialog with the app icon and an OK button that only closes it.
	 */
	private void proMessageBox(String sTitle, String sMsg, int iButton)
	{
		AlertDialog.Builder msgBuilder= new AlertDialog.Builder(this);
		msgBuilder.setIcon(R.drawable.icon);
		msgBuilder.setTitle(sTitle);
		msgBuilder.setMessage(sMsg);
		DialogInterface.OnClickListener onClick= new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		};
		msgBuilder.setNeutralButton(getResources().getString(R.string.OK), onClick);
    	msgBuilder.show();
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
			case ITEMID_VERSION:
				try{
					PackageManager manager= getPackageManager(); 
					PackageInfo info= manager.getPackageInfo(getPackageName(), 0); 
					// The dialog shows the app name and "version: " followed by the package
					// versionName. If the package lookup throws, no dialog appears.
					proMessageBox(getResources().getString(R.string.app_name),
							getResources().getString(R.string.version) + ": " + info.versionName, 0);
				}
				catch(Exception ex){
				}
				return true;

		case ITEMID_ADD:
			{
				Intent intent = new Intent(this, NVRInfoEditActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADD_NVR);
			}
			return true;
		}

		return false;
	}
	
    private void addItem(String strLine1, String strLine2) 
    {
        HashMap<String, String> item = new HashMap<String, String>();

        item.put("line1", strLine1);
        item.put("line2", strLine2);
        
        m_alNVRs.add(item);
		m_adaptorNVRList.notifyDataSetChanged();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so a cancelled add or edit also reloads from the file.
		switch (requestCode) {
		case REQUEST_CODE_ADD_NVR:
			loadNVRList();
			break;
		
		case 3:
			loadNVRList();
			break;
		}
	}
	
	public void loginServer(long row)
	{
		Intent intent = new Intent(this, NVRLoginActivity.class);
		
		// The row index is cast to int and used directly as the list index.
		NVRList.NVRInfo rNVRInfo = m_objNVRList.getNVRs().get((int) row);
		
		intent.putExtra(NVRLoginActivity.PARAM_SERVER_NAME, rNVRInfo.m_strName);
		intent.putExtra(NVRLoginActivity.PARAM_SERVER_IP, rNVRInfo.m_strIP);
		intent.putExtra(NVRLoginActivity.PARAM_SERVER_PORT, rNVRInfo.m_nPort);
		intent.putExtra(NVRLoginActivity.PARAM_SERVER_STREAMING_PORT, rNVRInfo.m_nStreamingPort);
		intent.putExtra(NVRLoginActivity.PARAM_SERVER_TYPE, rNVRInfo.m_nType);
		// The saved credentials and flag are passed so the login screen can fill the fields and
		// log in without user input.
		intent.putExtra(NVRLoginActivity.PARAM_SERVER_AUTOLOGIN, rNVRInfo.m_bAutoLogin);
		intent.putExtra(NVRLoginActivity.PARAM_USERNAME, rNVRInfo.m_strUserName);
		intent.putExtra(NVRLoginActivity.PARAM_PASSWORD, rNVRInfo.m_strPassword);
		
		startActivity(intent);
	}
	
	public void editServer(long row)
	{
		NVRList.NVRInfo rNVRInfo = m_objNVRList.getNVRs().get((int) row);
		
		Intent intent = new Intent(this, NVRInfoEditActivity.class);
		intent.putExtra(NVRInfoEditActivity.PARAM_SERVER_NAME, rNVRInfo.m_strName);
		intent.putExtra(NVRInfoEditActivity.PARAM_SERVER_IP, rNVRInfo.m_strIP);
		intent.putExtra(NVRInfoEditActivity.PARAM_SERVER_PORT, rNVRInfo.m_nPort);
		intent.putExtra(NVRInfoEditActivity.PARAM_SERVER_AUTOLOGIN, rNVRInfo.m_bAutoLogin);
		intent.putExtra(NVRInfoEditActivity.PARAM_USERNAME, rNVRInfo.m_strUserName);
		intent.putExtra(NVRInfoEditActivity.PARAM_PASSWORD, rNVRInfo.m_strPassword);
		
		// Tells the edit screen which entry is being changed. Its result returns under
		// REQUEST_CODE_ADD_NVR and triggers a reload.
		intent.putExtra(NVRInfoEditActivity.PARAM_EDITING_ROW, (int) row);
		
		startActivityForResult(intent, REQUEST_CODE_ADD_NVR);
	}
	
	public void remServer(long row)
	{		
		// The row is kept in a field because the confirm listener runs later. Both buttons reset
		// it to -1 once handled.
		NVRViewerActivity.m_nCurDelete = (int) row;
		new AlertDialog.Builder(this)
		.setTitle(R.string.RemoveNVR)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					if(NVRViewerActivity.m_nCurDelete != -1)
					{										
						// The entry is removed in memory, the whole list is written back to the
						// file, and the list is then read back from that file. Rows and indices
						// line up again only after this reload.
						m_objNVRList.remNVR(NVRViewerActivity.m_nCurDelete);											
						
						OutputStream os = openFileOutput(NVRList.NVRLIST_FILENAME, Context.MODE_PRIVATE);
						m_objNVRList.writeList(os);
						os.close();
						
						loadNVRList();
				    	
						NVRViewerActivity.m_nCurDelete = -1;
					}
				}
				catch (Exception e)
				{					
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				NVRViewerActivity.m_nCurDelete = -1;
			}
		})
		.show();
	}
	
	/**
	 * SimpleAdapter that also wires the row's text and button clicks to login, edit and remove.
	 */
	private class NVRListAdapter extends SimpleAdapter
	{		
		public NVRListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, 
				String[] from, int[] to) 
		{
			super(context, data, resource, from, to);						
		}
		
		private View.OnClickListener mTextViewClickListener= new View.OnClickListener(){
	    	public void onClick(View v){
	    		// Finds the row that holds the tapped text view and uses that position as the list
	    		// index.
	    		int pos = m_lvNVR.getPositionForView(v);
	    		loginServer(pos);
	    	}
	    };
 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // The base class fills text1 and text2 and may reuse an older row view. Listeners look
	        // up the position at click time with getPositionForView, so a reused view keeps no
	        // stale position.
	        View view = super.getView(position, convertView, parent);

	        Button btnEdit = (Button)view.findViewById(R.id.buttonEditNVR);
	        btnEdit.setOnClickListener(new View.OnClickListener(){
		    	public void onClick(View v){
		    		int pos=m_lvNVR.getPositionForView(v);
					editServer(pos);
		    	}
		    });	
	        
	        Button btnDelete = (Button)view.findViewById(R.id.buttonRemoveNVR);
	        btnDelete.setOnClickListener(new View.OnClickListener(){
		    	public void onClick(View v){
		    		int pos=m_lvNVR.getPositionForView(v);
					remServer(pos);
		    	}
		    });
	        
	        TextView text1 = (TextView)view.findViewById(R.id.text1);
	        TextView text2 = (TextView)view.findViewById(R.id.text2);
	        text1.setOnClickListener(mTextViewClickListener);
	        text2.setOnClickListener(mTextViewClickListener);
	        return view;
	    }
 
	}
}
