/*
 * Login screen for one saved recorder server. It reads the server address, ports, type and
 * optional saved credentials from the launching intent and shows them. On login it checks the IP
 * with GeneralFunction.CheckIP, asks the shared NVRConnector to connect, shows a progress dialog
 * and arms a 60-second timeout. Results come back through nVRMsgEvent, because onCreate registers
 * the activity as a listener and onDestroy removes it. Success opens the channel state screen;
 * failure, timeout or a bad IP dismisses the progress dialog, and the login button is enabled
 * again on a bad IP, on timeout, or when the failure dialog's OK is pressed.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobile.android.seenergy.core.GeneralFunction;
import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;

public class NVRLoginActivity extends Activity 
	implements NVRMsgListener 
{
	/**
	 * Intent extra keys.
	 */
	static final public String PARAM_SERVER_NAME		= "Name";
	static final public String PARAM_SERVER_IP			= "IP";
	static final public String PARAM_SERVER_PORT		= "Port";
	static final public String PARAM_SERVER_STREAMING_PORT		= "Streaming Port";
	static final public String PARAM_SERVER_TYPE		= "Type";
	/**
	 * When true in the intent, onCreate fills the user and password fields from PARAM_USERNAME and
	 * PARAM_PASSWORD and starts the login itself.
	 */
	static final public String PARAM_SERVER_AUTOLOGIN	= "Auto Login";
	static final public String PARAM_USERNAME  			= "User";
	static final public String PARAM_PASSWORD			= "Password";
	
	private static final int ITEMID_RETURN	= 1;
	
	/**
	 * Process-wide connector from NVRConnector.Instance(). Connection results reach this activity
	 * only while it is registered as a listener.
	 */
	private NVRConnector 			m_objConnector;
	private String					m_strServerIP;
	private int						m_nServerPort;
	/**
	 * Only one of the two ports is used per attempt: type 0 connects on this streaming port, and
	 * any other type uses m_nServerPort.
	 */
	private int						m_nServerStreamingPort;
	private int 					m_nServerType;
	/**
	 * Case -12 of nVRMsgEvent replaces this field with a new dialog, so later dismiss calls act on
	 * whichever dialog it holds at that moment.
	 */
	private	ProgressDialog 			m_popupConnecting;
	
	private View.OnClickListener mImgView_MenuClickListener= new View.OnClickListener(){
    	public void onClick(View v){
        	openOptionsMenu();
    	}
    };    
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(getResources().getConfiguration().orientation);
		setContentView(R.layout.nvrloginactivity);
		
		textviewServerInfo = (TextView)findViewById(R.id.textViewNVRInfo);
		edittextUserName = (EditText)findViewById(R.id.editTextLoginUserName);
		edittextPassword = (EditText)findViewById(R.id.editTextLoginPassword);
		buttonLogin = (Button)findViewById(R.id.buttonLogin);
		
		
		m_objConnector = NVRConnector.Instance();
		m_objConnector.addMessageListener(this);
		
		// get the server info passed by the caller.
		m_strServerIP = getIntent().getStringExtra(PARAM_SERVER_IP);
		// A missing extra yields 0 for each port and for the type, and a type of 0 selects the
		// streaming port in onClick_Login.
		m_nServerPort = getIntent().getIntExtra(PARAM_SERVER_PORT,0);
		m_nServerStreamingPort = getIntent().getIntExtra(PARAM_SERVER_STREAMING_PORT,0);
		m_nServerType = getIntent().getIntExtra(PARAM_SERVER_TYPE,0);
		Log.v("NVRLoginActivity", "[INFO] m_nServerType :" + m_nServerType);
		
		setServerInfo(getIntent().getStringExtra(PARAM_SERVER_NAME), m_strServerIP, m_nServerPort);
		
		LinearLayout mLinearLayout_Title = (LinearLayout)findViewById(R.id.acLoginTitleBar);
		
		ImageView mImgView_Menu = (ImageView)mLinearLayout_Title.findViewById(R.id.imageViewLoginMenu);
		mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);
		
		// check the auto login information
		boolean bAutoLogin = getIntent().getBooleanExtra(PARAM_SERVER_AUTOLOGIN, false);
		if (bAutoLogin) {
			String strUserName = getIntent().getStringExtra(PARAM_USERNAME);
			String strPassword = getIntent().getStringExtra(PARAM_PASSWORD);
			
			setLoginInfo(strUserName, strPassword);

			Handler handler = new Handler();
			// Posting to the main thread's queue runs the login after onCreate returns. The null
			// view is harmless because onClick_Login never reads its argument.
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					onClick_Login(null);
				}
				
			}, 300);
		}
	}

	private Menu menu = null;
	
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Only one item, Return, is added. Selecting it finishes without calling DisconnectNVR,
		// unlike the Back key.
		menu.add(Menu.FIRST, ITEMID_RETURN, Menu.FIRST + 4, R.string.Return);
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ITEMID_RETURN:
			finish();
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_objConnector.remMessageListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// The timeout handler exists only after a connect attempt. Removing its callback first
		// stops a later run from dismissing and disconnecting again after this activity is gone.
		if(handlerCheckTimeout!=null)
		{
			handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
		}
		
		m_objConnector.DisconnectNVR();
		finish();
	}
	
	private TextView textviewServerInfo = null;
	private EditText edittextUserName = null;
	private EditText edittextPassword = null;
	private Button buttonLogin = null;
	
	/**
	 * Serves as the login button handler and as the auto-login entry. The view is not used.
	 */
	public void onClick_Login(View view) 
	{
		GeneralFunction gf = new GeneralFunction();

		InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittextUserName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edittextPassword.getWindowToken(), 0);

		// Stays disabled while an attempt is pending, which blocks a second ConnectNVR. It is
		// enabled again on a bad IP, on timeout, or by OK in the failure dialog.
		buttonLogin.setEnabled(false);
		
		m_popupConnecting = ProgressDialog.show(this, getString(R.string.Login), getString(R.string.Connecting), true);
		
		// A null result means the address is rejected. A non-null result, not m_strServerIP
		// itself, is the address handed to ConnectNVR.
		String sRet = gf.CheckIP(m_strServerIP);
		if (sRet != null) 
		{
			Log.v("NVRLoginActivity", String.format("connect IP: %s",sRet));
			
			// type 0 connects through the streaming port
			m_objConnector.ConnectNVR(
					m_nServerType, 
					sRet, 
					m_nServerType==0?m_nServerStreamingPort:m_nServerPort,
					edittextUserName.getText().toString(),
					edittextPassword.getText().toString());
			// A fresh handler is made per attempt; 60000 ms gives the connector 60 seconds to
			// report status 9 before the timeout gives up.
			handlerCheckTimeout = new Handler();
			handlerCheckTimeout.postDelayed(updateTimerCheckTimeout, 60000);
		}
		else
		{
			//IP format error.
			m_popupConnecting.dismiss();
			buttonLogin.setEnabled(true);

			Toast toast;
			
			toast = Toast.makeText(this, R.string.IP_Format_Error, Toast.LENGTH_SHORT);
			toast.show();		
		}
	}
	
	private Handler handlerCheckTimeout=null;
	// gives up the connection attempt when no result arrives in time
	private Runnable updateTimerCheckTimeout = new Runnable()
	{
		public void run()
		{
			// No message is shown on timeout; the user only sees the progress dialog close and the
			// button come back.
			m_popupConnecting.dismiss();
			m_objConnector.DisconnectNVR();
			buttonLogin.setEnabled(true);
		}
	};
	
	
	public void setServerInfo(String strName, String strIP, int nPort)
	{
		textviewServerInfo.setText(String.format("%s [%s:%d]", strName, strIP, nPort));
	}
	
	public void setLoginInfo(String strUserName, String strPassword)
	{
		edittextUserName.setText(strUserName);
		edittextPassword.setText(strPassword);
	}
	
	@Override
	public void nVRMsgEvent(NVRMsgEvent e) 
	{
		// Only connection-change messages are handled; all other message IDs are ignored.
		if(e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal())
		{
			NVRMsgEvent.ConnectionArg arg = (NVRMsgEvent.ConnectionArg)e.getData();
			
			Log.v("[INFO] get status",Integer.toString(arg.getStatus()));
			
			// Status 9 opens the channel screen. Statuses 8 and 16 only update the progress text.
			// Statuses -10, -11 and 0 show the failure dialog. Status -12 replaces the progress
			// dialog with one that has an OK button. Any other status is only logged.
			switch (arg.getStatus()) 
			{
				case 9:
					// The pending timeout is cancelled before leaving, so it cannot fire against a
					// finished activity.
					handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
					Log.v("LOGIN","Connected");
					m_popupConnecting.dismiss();
					
					Intent intent = new Intent(this, NVRChannelStateActivity.class);
					startActivity(intent);
					// Finishing removes the login screen from the back stack, so Back from the
					// channel screen does not return here.
					finish();
					break;
					
				case 8:
					m_popupConnecting.setMessage(getString(R.string.Connecting));
					break;
					
				case 16:
					m_popupConnecting.setMessage(getString(R.string.Authenticating));
					break;
					
				case -10:
					ConnectFailProcess(arg.getStatus());

					break;
					
				case -11:
					ConnectFailProcess(arg.getStatus());
					
					break;
					
				case -12:
					// A button added to a dialog already shown would not appear, so the message
					// and its OK button come in a new dialog, shown after both are set.
					m_popupConnecting.dismiss();
					m_popupConnecting = new ProgressDialog(this);
					m_popupConnecting.setCancelable(false);
					m_popupConnecting.setTitle(getString(R.string.Login));
					m_popupConnecting.setMessage(getString(R.string.DisconnectNVR));
					// OK only closes this dialog; the login button and the pending timeout are
					// left as they are.
					m_popupConnecting.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)
						{						
							m_popupConnecting.dismiss();
						}
					});
					m_popupConnecting.show();
					break;
					
				case 0:
					ConnectFailProcess(arg.getStatus());
					
					break;
			}
		}
	}
	
	/**
	 * Shows a login failure dialog whose text depends on the status. The connection is dropped
	 * only when OK is pressed, which also cancels the timeout and re-enables the login button.
	 */
	private void ConnectFailProcess(int ConnectStatus)
	{
		m_popupConnecting.dismiss();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.Login));
		switch (ConnectStatus) 
		{
			case -10:
				alert.setMessage(getString(R.string.AuthenticateFail));
				break;
			case -12:
				alert.setMessage(getString(R.string.DeviceNotSupports));
				break;
			case 0:
				alert.setMessage(getString(R.string.DisconnectNVR));
				break;
			case -11:
				alert.setMessage(getString(R.string.RejectRemoteConnect));
				break;
		}
		
		alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{				
				handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
				buttonLogin.setEnabled(true);
				m_objConnector.DisconnectNVR();
			}
		});
		
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
}
