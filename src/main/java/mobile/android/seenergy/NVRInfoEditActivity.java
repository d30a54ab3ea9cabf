/*
 * Edits or creates one NVR entry, with fields filled from intent extras when an editing row is
 * given, or from a device picked in SearchNVRActivity. Save asks the shared NVRConnector to detect
 * the device at the typed address with the typed credentials. It then shows a progress dialog and
 * arms a one-minute timeout. The connector's detect reply arrives in nVRMsgEvent, which cancels
 * both and then either reports failure or stores the entry in the NVRList loaded at creation.
 * After storing, it writes that list back to its private file and finishes. The listener
 * registered in onCreate is removed in onDestroy.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgEvent.DetectNVRArg;
import mobile.android.seenergy.core.NVRMsgEvent.SearchResultArg.DeviceInfo;
import mobile.android.seenergy.core.NVRMsgListener;

public class NVRInfoEditActivity extends Activity implements NVRMsgListener {

	private NVRConnector					m_rNVRConnector				= null;

	private ProgressDialog					m_popupDetecting			= null;

	private EditText						m_edittextServerName, m_edittextServerIP, m_edittextServerPort;
	private EditText						m_edittextServerUsername, m_edittextServerPassword;
	private CheckBox						m_checkboxAutoLogin;

	private NVRList							m_objNVRList;
	/**
	 * -1 means a new entry is being added; any other value is the index in m_objNVRList that a
	 * successful detection overwrites.
	 */
	private int								m_nEditingRow				= -1;

	/**
	 * Intent extra keys that a caller fills to open the editor on an existing entry.
	 */
	public static final String				PARAM_SERVER_NAME			= "Name";
	public static final String				PARAM_SERVER_IP				= "IP";
	public static final String				PARAM_SERVER_PORT			= "Port";
	public static final String				PARAM_SERVER_AUTOLOGIN		= "Auto Login";
	public static final String				PARAM_USERNAME				= "User";
	public static final String				PARAM_PASSWORD				= "Password";
	public static final String				PARAM_EDITING_ROW			= "Editing Row";

	private static final int				ITEMID_SAVE					= 1;
	private static final int				ITEMID_SEARCH				= 2;
	private static final int				ITEMID_RETURN				= 3;

	/**
	 * Request code for SearchNVRActivity; RESPONSE_NVR_ADDED_CODE is what this activity returns
	 * after a successful save.
	 */
	public static final int					REQUEST_SEARCH_NVR_CODE		= 1;
	public static final int					RESPONSE_NVR_ADDED_CODE		= 2;
	public static final int					RESPONSE_NVR_EDITED_CODE	= 3;

	/**
	 * Created anew on each save and null until the first one, which is why onDestroy checks it
	 * before removing callbacks.
	 */
	private Handler							handlerCheckTimeout			= null;

	// Closes the detecting dialog when no detect reply arrives in time
	private Runnable						updateTimerCheckTimeout		= new Runnable() {
																			// Runs on the UI thread that created the handler,
																			// 60000 ms after a save, unless a detect reply
																			// removed it first.
																			public void run() {
																				m_popupDetecting.dismiss();
																				handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
																				// GetThis is needed because inside the anonymous
																				// Runnable, this names the Runnable rather than the
																				// activity.
																				Toast toast = Toast.makeText(GetThis(), R.string.ConnectTimeout, Toast.LENGTH_SHORT);
																				toast.setGravity(Gravity.CENTER, 0, 0);
																				toast.show();
																			}
																		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.nvrinfoeditactivity);

		m_edittextServerName = (EditText) findViewById(R.id.editTextServerName);
		m_edittextServerIP = (EditText) findViewById(R.id.editTextServerIP);
		m_edittextServerPort = (EditText) findViewById(R.id.editTextServerPort);
		m_edittextServerUsername = (EditText) findViewById(R.id.editTextUsername);
		m_edittextServerPassword = (EditText) findViewById(R.id.editTextPassword);
		m_checkboxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);

		String strServerName = getIntent().getStringExtra(PARAM_SERVER_NAME);
		String strServerIP = getIntent().getStringExtra(PARAM_SERVER_IP);
		// A missing port extra becomes 0 and a missing row becomes -1, which selects add mode.
		int nServerPort = getIntent().getIntExtra(PARAM_SERVER_PORT, 0);
		boolean bAutoLogin = getIntent().getBooleanExtra(PARAM_SERVER_AUTOLOGIN, false);
		String strUsername = getIntent().getStringExtra(PARAM_USERNAME);
		String strPassword = getIntent().getStringExtra(PARAM_PASSWORD);
		m_nEditingRow = getIntent().getIntExtra(PARAM_EDITING_ROW, -1);

		LinearLayout mMenu_LinearLayoutContainer = (LinearLayout) findViewById(R.id.activityNVRSearchloTitle);
		ImageView mImgView_Menu = (ImageView) mMenu_LinearLayoutContainer.findViewById(R.id.imgviewMenu);

		mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);

		// In add mode the fields keep their layout contents; the extras are applied only when
		// editing.
		if (m_nEditingRow != -1) {
			m_edittextServerName.setText(strServerName);
			m_edittextServerIP.setText(strServerIP);
			m_edittextServerPort.setText(String.valueOf(nServerPort));
			m_edittextServerUsername.setText(strUsername);
			m_edittextServerPassword.setText(strPassword);
			m_checkboxAutoLogin.setChecked(bAutoLogin);
		}

		// Registering here lets nVRMsgEvent receive the detect reply that a save triggers.
		m_rNVRConnector = NVRConnector.Instance();
		m_rNVRConnector.addMessageListener(this);

		// Load the saved NVR list, or start an empty one
		try {
			// If anything throws here, for example because the file does not exist yet on first
			// run, the catch starts an empty list so adding still works.
			InputStream is = openFileInput(NVRList.NVRLIST_FILENAME);
			m_objNVRList = new NVRList(is);
			is.close();
			Log.v("NVR info editor", String.format("current list has %d element(s)", m_objNVRList.getNVRs().size()));
		} catch (Exception e) {
			m_objNVRList = new NVRList();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_rNVRConnector.remMessageListener(this);
		// The timeout exists only after a save; it must not outlive this activity.
		if (handlerCheckTimeout != null) {
			handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.FIRST, ITEMID_SAVE, 1, R.string.Save);
		menu.add(Menu.FIRST, ITEMID_SEARCH, 2, R.string.Search);
		menu.add(Menu.FIRST, ITEMID_RETURN, 3, R.string.Return);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case ITEMID_SAVE: {
			try {
				// parseInt throws on an empty or non-numeric port such as "80a". The catch then
				// shows the failure toast and breaks before the dialog and timeout are created.
				m_rNVRConnector.DetectNVR(	m_edittextServerIP.getText().toString(), Integer.parseInt(m_edittextServerPort.getText().toString()),
											m_edittextServerUsername.getText().toString(), m_edittextServerPassword.getText().toString());
			} catch (Exception e) {
				Toast toast = Toast.makeText(this, R.string.AccountFail4Detect, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
			// Reached only when DetectNVR returned normally; later, either the reply or the
			// timeout dismisses this dialog.
			m_popupDetecting = ProgressDialog.show(this, getString(R.string.Save), getString(R.string.AutoDetecting), true);
			handlerCheckTimeout = new Handler();
			// 60000 ms gives the detect reply one minute before the runnable reports
			// ConnectTimeout.
			handlerCheckTimeout.postDelayed(updateTimerCheckTimeout, 60000);
		}
			break;
		case ITEMID_SEARCH: {
			// The chosen row comes back through onActivityResult under REQUEST_SEARCH_NVR_CODE.
			Intent intent = new Intent(this, SearchNVRActivity.class);
			startActivityForResult(intent, REQUEST_SEARCH_NVR_CODE);
		}
			break;
		case ITEMID_RETURN: {
			finish();
		}
			break;

		default:
			return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_SEARCH_NVR_CODE: {
			switch (resultCode) {
			case SearchNVRActivity.RESPONSE_NVR_ROW_CODE: {
				if (SearchNVRActivity.s_rSearchResult != null) {
					// The search activity passes the chosen index under "value" and keeps its
					// results in the static s_rSearchResult, which is read directly; only name, IP
					// and port are filled, and the typed credentials stay as they are.
					int row = data.getIntExtra("value", 0);
					DeviceInfo rDeviceInfo = SearchNVRActivity.s_rSearchResult.getDevices()[row];
					Log.v(	"NVR info editor",
							String.format(	"Selected NVR : %s:%d", rDeviceInfo.m_strIP, rDeviceInfo.m_nPort));
					m_edittextServerName.setText(rDeviceInfo.m_strDeviceName);
					m_edittextServerIP.setText(rDeviceInfo.m_strIP);
					m_edittextServerPort.setText(String.valueOf(rDeviceInfo.m_nPort));
				}
			}
			default: {
				break;
			}
			}

		}
		default:
			break;
		}
	}

	@Override
	public void nVRMsgEvent(NVRMsgEvent e) {

		// Only detect replies are handled; other connector messages are ignored here.
		if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_DETECT_NVR.ordinal()) {
			// Dismissing the dialog and removing the pending runnable first keeps the timeout
			// toast from appearing after a reply.
			m_popupDetecting.dismiss();
			handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);

			DetectNVRArg arg = (DetectNVRArg) e.getData();

			Log.v("NVR edit", String.format("NVR type = %d", arg.getType()));
			// A negative type marks a failed detection; the form stays open so the user can
			// correct it and save again.
			if (arg.getType() < 0) {
				Toast toast = Toast.makeText(this, R.string.AccountFail4Detect, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				if (m_nEditingRow == -1) {
					// The address, port, streaming port and type stored are those reported by the
					// detection, not the typed text; name, credentials and auto-login come from
					// the form.
					m_objNVRList.addNVR(m_edittextServerName.getText().toString(), arg.getIP(), arg.getPort(), arg.getStreamingPort(),
										m_edittextServerUsername.getText().toString(), m_edittextServerPassword.getText().toString(),
										m_checkboxAutoLogin.isChecked(), arg.getType());
				} else {
					m_objNVRList.editNVR(	m_nEditingRow, m_edittextServerName.getText().toString(), arg.getIP(), arg.getPort(),
											arg.getStreamingPort(), m_edittextServerUsername.getText().toString(),
											m_edittextServerPassword.getText().toString(), m_checkboxAutoLogin.isChecked(), arg.getType());
				}

				try {
					// MODE_PRIVATE replaces the whole file with the full in-memory list; the
					// activity finishes whether or not this write succeeds.
					OutputStream os = openFileOutput(NVRList.NVRLIST_FILENAME, Context.MODE_PRIVATE);
					m_objNVRList.writeList(os);
					os.close();
				} catch (Exception e1) {
				}

				Intent intent = new Intent();
				// The caller gets an empty result intent; the saved entry itself is only in the
				// file.
				setResult(RESPONSE_NVR_ADDED_CODE, intent);
				// Close current activity here
				finish();

			}
		}
	}

	/**
	 * Lets the title-bar image open the options menu built in onCreateOptionsMenu.
	 */
	private OnClickListener	mImgView_MenuClickListener	= new OnClickListener() {

															@Override
															public void onClick(View v) {
																openOptionsMenu();
															}
														};
	
	private Context GetThis() {
		return this;
	}

}
