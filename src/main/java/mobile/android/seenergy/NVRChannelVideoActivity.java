/*
 * Shows one NVR channel's video full screen, live or as recorded playback, and lets the user
 * switch between the two, toggle audio, aspect ratio and digital zoom, take snapshots, and steer a
 * PTZ camera by gestures. onCreate reads the channel and an optional playback start time from the
 * intent, takes per-channel capabilities from static arrays the caller fills beforehand, then
 * either connects live video or asks the shared NVRConnector for a playback group. The connector
 * answers through nVRMsgEvent, and a group ID above zero moves the screen into playback.
 * m_nPlaybackGroupID is the state nearly every method checks, with 0 meaning live. Playback
 * buttons send control commands and mirror speed and direction in the overlay, while a
 * self-reposting timer refreshes the clock and fps text.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;
import mobile.android.seenergy.core.VideoDisp;

public class NVRChannelVideoActivity extends Activity implements
		NVRMsgListener, GestureDetector.OnGestureListener {

	/**
	 * Request code for the playback selection screen, matched again in onActivityResult.
	 */
	public static final int REQUEST_PLAYBACK_SELECT_CODE = 1;
	/**
	 * Intent extra keys. A nonzero start time opens the screen straight into playback at that time
	 * instead of live video.
	 */
	public static String PARAM_CHANNEL = "Channel";
	public static String PARAM_NAME = "Name";
	public static String PARAM_START_PLAYBACK_TIME = "Playback Start";

	/**
	 * Minimum fling distance in pixels along one axis before a pan or tilt command is sent.
	 */
	static final int MIN_DISTANCE = 120;

	/**
	 * Filled by the caller before launch and searched by channel number in onCreate. When it is
	 * null or holds no match, the channel counts as having neither PTZ nor audio in.
	 */
	public static NVRMsgEvent.ChannelSettings.ChannelInfo[] s_pChannelInfo = null;
	/**
	 * Indexed by channel number minus one, where an entry of 1 grants the permission. When
	 * non-null, each array must hold at least m_nChannel entries.
	 */
	public static int[] s_pPlaybackAuthorities = null;
	public static int[] s_pPlaybackAudioAuthorities = null;

	/**
	 * Menu item IDs, dispatched in onMenuItemSelected.
	 */
	private static final int ITEMID_KEEPRATIO = 1;
	private static final int ITEMID_AUDIO = 2;
	private static final int ITEMID_PLAYBACK = 3;
	private static final int ITEMID_DIGITALPTZ = 4;
	private static final int ITEMID_SNAPSHOT = 5;
	private static final int ITEMID_RETURN = 6;

	private boolean m_bKeepRatio;
	private int m_nChannel;
	private String m_strChannelName;

	private boolean m_bAudioOn = false;
	private NVRConnector m_objConnector = null;
	private VideoDisp rVideoDisp = null;
	private TextView textViewChannelStatusOSD = null;
	private TextView textViewVideoTime = null;
	private ImageView imageViewDigitalPTZ = null;
	private ImageView imageViewPlaybackState = null;
	private ImageView imageViewAudio = null;
	private TextView textViewPlaybackSpeed = null;
	private int m_nPlaybackStartTime = 0;
	private int m_nPlaybackGroupID = 0;// set to 0 for live video
	private Menu menu = null;
	private MenuItem menuItemPlaybackMode = null;
	private GestureDetector gestureDetector = null;
	/**
	 * -1 means no pinch is in progress.
	 */
	protected float dist_pre = -1.0f;	//pre distance of two fingers
	// DigiPTZ mode on/off.
	private boolean m_bDigiPtzMode = false;
	// Digital PTZ zooming scale (0~4).
	private int m_nDigiZoomScale = 0;
	/**
	 * 0 while paused, 1 for normal play, and 2 to 32 for fast play, as shown in the overlay.
	 */
	private int m_nPlaybackSpeed = 1;
	private int m_nPlaybackDirection = 1;// 1: fast forward, -1: fast backward
	/**
	 * Capability flags, fixed in onCreate and not changed afterwards.
	 */
	private boolean m_bChannelWithPTZ = false;
	private boolean m_bChannelWithAudio = false;
	private boolean m_bChannelPlaybackAuth = false;
	private boolean m_bPlaybackAudioAuth = false;
	private LinearLayout linearLayoutPlayback = null;

	/*
	 * open option menu
	 */
	
	private View.OnClickListener mImgView_MenuClickListener = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
        	NVRChannelVideoActivity.this.openOptionsMenu();
        }
	};
	
	/**
	 * Inflates the layout and binds every view. Runs from onCreate and again after a configuration
	 * change, because setContentView replaces all views. Keep-ratio is reset to true on each call.
	 * The playback panel comes back only when a group is active, and the connector is given the
	 * new VideoDisp last.
	 */
	private void initialUI() {
        setContentView(R.layout.nvrchannelvideoactivity);
		
		gestureDetector = new GestureDetector(this);
		m_bKeepRatio = true;
		rVideoDisp = (VideoDisp) findViewById(R.id.videoDispChannel);
		rVideoDisp.setKeepRatio(m_bKeepRatio);
		textViewChannelStatusOSD = (TextView) findViewById(R.id.textViewVideoStatusOSD);
		textViewVideoTime = (TextView) findViewById(R.id.textViewTimeDisplay);
		imageViewDigitalPTZ = (ImageView) findViewById(R.id.imageViewDigiPTZ);
		imageViewDigitalPTZ.setVisibility(m_bDigiPtzMode ? ImageView.VISIBLE
				: ImageView.GONE);
		imageViewAudio = (ImageView) findViewById(R.id.imageViewAudio);
		imageViewAudio.setVisibility(m_bAudioOn ? ImageView.VISIBLE
				: ImageView.GONE);
		linearLayoutPlayback = (LinearLayout) findViewById(R.id.linearLayoutPlaybackPanel);
		imageViewPlaybackState = (ImageView) findViewById(R.id.imageViewPlayState);
		textViewPlaybackSpeed = (TextView) findViewById(R.id.textViewPlaySpeed);
		linearLayoutPlayback.setVisibility(LinearLayout.GONE);
		Log.v("NVRChannelVideoActivity", String.format(
				"[INFO] playback group ID: %d!", m_nPlaybackGroupID));
		if (m_nPlaybackGroupID > 0) {
			imageViewPlaybackState.setVisibility(ImageView.VISIBLE);
			textViewPlaybackSpeed.setVisibility(TextView.VISIBLE);
			linearLayoutPlayback.setVisibility(LinearLayout.VISIBLE);
			changePlaybackState();
		}
		// From here on the connector draws frames into this view.
		m_objConnector.setVideoDisp(rVideoDisp);
		
		// set channel title
		
		textViewChannelStatusOSD.setText(String.format("CH #%d %s", m_nChannel,
				m_strChannelName));		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The connector is a shared singleton. The listener registered here receives playback
		// group and connection messages, and onDestroy removes it again.
		m_objConnector = NVRConnector.Instance();
		m_objConnector.addMessageListener(this);
		// Missing extras read as 0 or null.
		m_nChannel = getIntent().getIntExtra(PARAM_CHANNEL, 0);
		m_strChannelName = getIntent().getStringExtra(PARAM_NAME);
		m_nPlaybackStartTime = getIntent().getIntExtra(
				PARAM_START_PLAYBACK_TIME, 0);
		Log.v("NVRChannelVideoActivity",
				"[INFO] Playback start time : "
						+ Integer.toString(m_nPlaybackStartTime));
		// Stops at the first entry whose channel matches.
		if (s_pChannelInfo != null) {
			for (NVRMsgEvent.ChannelSettings.ChannelInfo rChInfo : s_pChannelInfo) {
				if (rChInfo.m_nChannel == m_nChannel) {
					m_bChannelWithPTZ = rChInfo.m_nPTZ > 0;
					m_bChannelWithAudio = rChInfo.m_nAudioIn > 0;
					break;
				}
			}
		}
		if (s_pPlaybackAuthorities != null) {
			// Channel numbers are 1-based here, so channel 1 reads index 0.
			m_bChannelPlaybackAuth = s_pPlaybackAuthorities[m_nChannel - 1] == 1;
		}
		if (s_pPlaybackAudioAuthorities != null) {
			m_bPlaybackAudioAuth = s_pPlaybackAudioAuthorities[m_nChannel - 1] == 1;
		}
		// Must run before toggleDigitalPTZ, which uses the display and icon bound here.
		initialUI();
		// Digital PTZ starts on only for channels without mechanical PTZ, so their gestures zoom
		// and pan the picture instead of sending camera commands.
		toggleDigitalPTZ(!m_bChannelWithPTZ);
		if (m_nPlaybackStartTime == 0) {
			m_objConnector.ConnectVideo(m_nChannel, 0);
		} else {
			// No video is connected yet in this branch. nVRMsgEvent connects it once the NVR
			// returns a group ID.
			m_objConnector.RequestPlayback();
		}
		
		// set UI
		ImageView mImgView_Menu = (ImageView)findViewById(R.id.actVideoDisplayTitleLayout).findViewById(R.id.imgVideoDisplayMenuBtn);
 		mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);
 		
		// updateTimer reposts itself until the activity is destroyed, so the clock and fps overlay
		// refresh about once a second.
		Handler handler = new Handler();
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 1000);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("NVRChannelVideoActivity", "[INFO] start configuration change function!");
		// Detaches the old display before initialUI inflates a new layout and attaches its fresh
		// VideoDisp.
		m_objConnector.setVideoDisp(null);	//StopRefresh
		super.onConfigurationChanged(newConfig);
		initialUI();
		
		// set UI
		ImageView mImgView_Menu = (ImageView)findViewById(R.id.actVideoDisplayTitleLayout).findViewById(R.id.imgVideoDisplayMenuBtn);
 		// The newly inflated button needs its listener again.
 		mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Audio goes off first, while the group ID is still current, then video is disconnected
		// and any playback group removed.
		toggleAudio(false);
		m_objConnector.DisconnectVideo(m_nChannel, m_nPlaybackGroupID);
		if (m_nPlaybackGroupID > 0) {
			m_objConnector.PlaybackRemoveGroup(m_nPlaybackGroupID);
		}
		m_objConnector.remMessageListener(this);
	}

	/**************************************************************************/
	/***************************** MENU RELATED *******************************/
	/**************************************************************************/

	// at first call
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so goLive and the playback branch can change items later.
		this.menu = menu;
		menu.add(1, ITEMID_KEEPRATIO, 1, R.string.KeepRatio);
		menu.add(1, ITEMID_AUDIO, 2, R.string.Audio);
		// The playback item exists only when the screen started live. Started in playback,
		// menuItemPlaybackMode stays null.
		if (m_nPlaybackStartTime == 0) {
			menuItemPlaybackMode = menu.add(1, ITEMID_PLAYBACK, 3, R.string.Playback);
		}
		menu.add(1, ITEMID_DIGITALPTZ, 4, R.string.DigitalPTZ);
		menu.add(1, ITEMID_SNAPSHOT, 5, R.string.Snapshot);	
		menu.add(1, ITEMID_RETURN, 5, R.string.Return);			
		return true;
	}

	/**
	 * The speed text shows only above 1, and the icon follows speed, then direction. For example,
	 * speed 4 with direction -1 shows "x 4" with the backward icon, and speed 0 shows pause
	 * whatever the direction.
	 */
	private void changePlaybackState() {
		if (m_nPlaybackSpeed > 1) {
			textViewPlaybackSpeed.setText(String.format("x %d",
					m_nPlaybackSpeed));
		} else {
			textViewPlaybackSpeed.setText("");
		}
		if (m_nPlaybackSpeed == 1) {
			imageViewPlaybackState.setImageResource(R.drawable.status_play);
		} else if (m_nPlaybackSpeed == 0) {
			imageViewPlaybackState.setImageResource(R.drawable.status_pause);
		} else if (m_nPlaybackDirection == 1) {
			imageViewPlaybackState.setImageResource(R.drawable.status_ff);
		} else if (m_nPlaybackDirection == -1) {
			imageViewPlaybackState.setImageResource(R.drawable.status_bw);
		}
	}

	/**
	 * Does nothing while already live. Otherwise it tears down audio, video and the group in that
	 * order, then reconnects live on group 0.
	 */
	private void goLive() {
		if (m_nPlaybackGroupID != 0) {
			toggleAudio(false);
			m_objConnector.DisconnectVideo(m_nChannel, m_nPlaybackGroupID);
			m_objConnector.PlaybackRemoveGroup(m_nPlaybackGroupID);
			// Cleared before ConnectVideo so the live connection and the timer both see live mode.
			m_nPlaybackGroupID = 0;
			m_objConnector.ConnectVideo(m_nChannel, 0);
			menuItemPlaybackMode.setTitle(R.string.Playback);
			imageViewPlaybackState.setVisibility(ImageView.GONE);
			textViewPlaybackSpeed.setVisibility(TextView.GONE);
			// As in onCreate, digital PTZ is on only for channels without mechanical PTZ.
			toggleDigitalPTZ(!m_bChannelWithPTZ);
			if (menu != null) {
				menu.removeGroup(2);
				if (m_bChannelWithPTZ) {
					menu.add(1, ITEMID_DIGITALPTZ, 4, R.string.DigitalPTZ);
				}
			}
			linearLayoutPlayback.setVisibility(LinearLayout.GONE);
		}
	}

	// when selecting an item from menu
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean bRet = true;
		switch (item.getItemId()) {
		case ITEMID_KEEPRATIO:
			m_bKeepRatio = !m_bKeepRatio;
			rVideoDisp.setKeepRatio(m_bKeepRatio);
			break;
		case ITEMID_AUDIO:
			// Playback audio needs the playback-audio permission, and live audio needs an audio-in
			// on the channel. Otherwise a dialog is shown and audio stays unchanged.
			if ((m_nPlaybackGroupID > 0 && !m_bPlaybackAudioAuth)
					|| (m_nPlaybackGroupID == 0 && !m_bChannelWithAudio)) {
				new AlertDialog.Builder(this).setTitle(R.string.NoAudio) 
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() { 
		         @Override 
		         public void onClick(DialogInterface dialog, int which) {
		         } 
		        }).show();				
			} else {
				toggleAudio(!m_bAudioOn);
			}
			break;
		case ITEMID_PLAYBACK:
			if (m_nPlaybackGroupID == 0) {
				if (!m_bChannelPlaybackAuth) {
					new AlertDialog.Builder(this).setTitle(R.string.NoPlaybakPrivilege) 
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			         @Override 
			         public void onClick(DialogInterface dialog, int which) {
			         } 
			        }).show();
				} else {
					// Only requests a group. The switch into playback finishes in nVRMsgEvent when
					// the NVR replies.
					m_objConnector.RequestPlayback();
					toggleAudio(false);
					if (menu != null) {
						// Digital PTZ is not offered while in playback.
						menu.removeItem(ITEMID_DIGITALPTZ);
					}
					linearLayoutPlayback.setVisibility(LinearLayout.VISIBLE);
				}
			} else {
				goLive();
			}
			break;
		case ITEMID_DIGITALPTZ:
			toggleDigitalPTZ(!m_bDigiPtzMode);
			break;
		case ITEMID_SNAPSHOT:
			// saveSnapshot reports success or failure, and either result is shown as a centered
			// toast.
			if (rVideoDisp.saveSnapshot()) {
				Toast toast1 = Toast.makeText(this, R.string.SnapshotSaved,
						Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			} else {
				Toast toast1 = Toast.makeText(this, R.string.SnapshotFailed,
						Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
			break;
		case ITEMID_RETURN:
			this.finish();
			break;
		default:
			// Unknown IDs are reported as not handled.
			bRet = false;
		}

		return bRet;
	}

	@Override
	public void nVRMsgEvent(NVRMsgEvent e) {
		// Only playback group and connection change messages are handled, and others are ignored.
		if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_PLAYBACK_GROUP
				.ordinal()) {
			NVRMsgEvent.PlaybackGroup arg = (NVRMsgEvent.PlaybackGroup) e.getData();
			// A group ID of 0 or below leaves the screen unchanged.
			if (arg.getGroupID() > 0) {
				m_nPlaybackGroupID = arg.getGroupID();
				m_objConnector
						.PlaybackAddChannel(m_nPlaybackGroupID, m_nChannel);
				// With a start time from the intent, play starts from there 600 ms after the
				// channel joins the group. Without one, the selection screen opens so the user can
				// pick a time.
				if (m_nPlaybackStartTime > 0) {
					Handler handler = new Handler();
					final Runnable delayStart = new Runnable() {
						@Override
						public void run() {
							m_objConnector.PlaybackControl(m_nPlaybackGroupID,
									NVRConnector.NCM_PLAY_PLAY_NORMAL, NVRConnector.NCM_PLAY_FORWARD, m_nPlaybackStartTime);
							linearLayoutPlayback
									.setVisibility(LinearLayout.VISIBLE);
						}
					};
					handler.removeCallbacks(delayStart);
					handler.postDelayed(delayStart, 600);
				} else {
					Intent intent = new Intent(this,
							PlaybackDataActivity.class);
					intent.putExtra(PlaybackDataActivity.PARAM_CHANNEL,
							m_nChannel);
					startActivityForResult(intent,
							NVRChannelVideoActivity.REQUEST_PLAYBACK_SELECT_CODE);
					// The live stream on group 0 is dropped while the selection screen is open.
					m_objConnector.DisconnectVideo(m_nChannel, 0);
					menuItemPlaybackMode.setTitle(R.string.Live);
				}
				imageViewPlaybackState.setVisibility(ImageView.VISIBLE);
				textViewPlaybackSpeed.setVisibility(TextView.VISIBLE);
				// Playback forces digital PTZ on, so gestures act on the picture rather than the
				// camera, and the speed display resets to normal forward play.
				toggleDigitalPTZ(true);
				m_nPlaybackSpeed = 1;
				m_nPlaybackDirection = 1;
				changePlaybackState();
				// Video reconnects to the group's stream after the local state is set.
				m_objConnector.ConnectVideo(m_nChannel, m_nPlaybackGroupID);
			}
		} else if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal()) {
			NVRMsgEvent.ConnectionArg arg = (NVRMsgEvent.ConnectionArg) e.getData();
			// A status of 0 closes the screen.
			if(arg.getStatus() == 0){
				this.finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_PLAYBACK_SELECT_CODE:
			switch (resultCode) {
			// The selection screen returns its own result code, not RESULT_OK. Other results,
			// including a cancel (0), leave playback as it is. A "value" of 0 returns to live.
			case PlaybackDataActivity.RESPONSE_NVR_PLAYBACK_TIME_CODE:
				// A "value" of 0 returns to live, and any other value replays from that time in
				// the current group.
				int tmPlaybackStart = data.getIntExtra("value", 0);
				if (tmPlaybackStart == 0) {
					goLive();
				} else {
					m_objConnector.PlaybackControl(m_nPlaybackGroupID, NVRConnector.NCM_PLAY_PLAY_NORMAL, NVRConnector.NCM_PLAY_FORWARD,
							tmPlaybackStart);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Repeated backward presses double the displayed speed through 2, 4, 8, 16 and 32, then wrap.
	 * For example, 32 doubles to 64, which exceeds 32, so the speed becomes 2. Coming from forward
	 * or pause, the speed restarts at 2.
	 */
	public void onClick_FBwd(View view) {
		m_objConnector.PlaybackControl(m_nPlaybackGroupID, NVRConnector.NCM_PLAY_PLAY_FAST, NVRConnector.NCM_PLAY_BACKWARD, 0);
		if (m_nPlaybackDirection == -1) {
			m_nPlaybackSpeed *= 2;
			if (m_nPlaybackSpeed > 32) {
				m_nPlaybackSpeed = 2;
			}
		} else {
			m_nPlaybackSpeed = 2;
		}
		m_nPlaybackDirection = -1;
		changePlaybackState();
	}

	public void onClick_Play(View view) {
		// Resumes normal forward play from the connector's current video time.
		m_objConnector.PlaybackControl(m_nPlaybackGroupID, NVRConnector.NCM_PLAY_PLAY_NORMAL, NVRConnector.NCM_PLAY_FORWARD, m_objConnector.getCurrentVideoTime());
		m_nPlaybackSpeed = 1;
		m_nPlaybackDirection = 1;
		changePlaybackState();

	}

	public void onClick_Pause(View view) {
		m_objConnector.PlaybackControl(m_nPlaybackGroupID, NVRConnector.NCM_PLAY_PAUSE, NVRConnector.NCM_PLAY_FORWARD, 0);
		m_nPlaybackSpeed = 0;
		// Direction 0 while paused makes the next fast press in either direction start at 2.
		m_nPlaybackDirection = 0;
		changePlaybackState();
	}

	/**
	 * Same doubling and wrap as onClick_FBwd, but forward.
	 */
	public void onClick_FFwd(View view) {
		m_objConnector.PlaybackControl(m_nPlaybackGroupID, NVRConnector.NCM_PLAY_PLAY_FAST, NVRConnector.NCM_PLAY_FORWARD, 0);
		if (m_nPlaybackDirection == 1) {
			m_nPlaybackSpeed *= 2;
			if (m_nPlaybackSpeed > 32) {
				m_nPlaybackSpeed = 2;
			}
		} else {
			m_nPlaybackSpeed = 2;
		}
		m_nPlaybackDirection = 1;
		changePlaybackState();
	}

	/**
	 * Refreshes the clock and fps text once a second. In playback the connector's video time is
	 * treated as seconds, so it is multiplied by 1000 for Date's milliseconds.
	 */
	private Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			// Stops the repost chain once the activity is destroyed.
			if (isDestroyed()) {
				return;
			}
			Calendar c = Calendar.getInstance();
			if (m_nPlaybackGroupID == 0) {
				c.setTime(new Date()); // live
			} else {
				c.setTime(new Date(m_objConnector.getCurrentVideoTime() * 1000L));
			}
			// Calendar months start at 0, hence the +1. For example, a date shows as "2020/03/05
			// 09:04:07".
			textViewVideoTime.setText(String.format("%d/%02d/%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
			String strStatusOSD = String.format("CH #%d %s [%.1f fps]", m_nChannel, m_strChannelName, rVideoDisp.getFPS());
			textViewChannelStatusOSD.setText(strStatusOSD);
			Handler handler = new Handler();
			handler.removeCallbacks(updateTimer);
			handler.postDelayed(updateTimer, 1000);
		}
	};

	/**
	 * Any call resets the zoom level to 0, both in the field and on the display.
	 */
	private void toggleDigitalPTZ(boolean bOnOff) {
		m_bDigiPtzMode = bOnOff;
		m_nDigiZoomScale = 0;
		rVideoDisp.setDigiZoomScale(0);
		Log.v("NVRChannelVideoActivity",
				"[INFO] Digital PTZ mode : " + (m_bDigiPtzMode ? "True" : "false"));
		imageViewDigitalPTZ.setVisibility(m_bDigiPtzMode ? ImageView.VISIBLE : ImageView.GONE);
	}

	/**
	 * Acts only on a real change, so repeated calls to turn audio off send one disconnect at most.
	 * It uses the current group ID, so callers turn audio off before that ID changes.
	 */
	private void toggleAudio(boolean bOnOff) {
		if (bOnOff != m_bAudioOn) {
			m_bAudioOn = bOnOff;
			imageViewAudio.setVisibility(m_bAudioOn ? ImageView.VISIBLE : ImageView.GONE);
			if (m_bAudioOn) {
				m_objConnector.ConnectAudio(m_nChannel, m_nPlaybackGroupID);
			} else {
				m_objConnector.DisconnectAudio(m_nChannel, m_nPlaybackGroupID);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = true;
		float dist_curr = 0f;
		if (event.getPointerCount() > 1) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				float x1 = event.getX(0);
				float y1 = event.getY(0);
				float x2 = event.getX(1);
				float y2 = event.getY(1);
				float xlen = x2 - x1;
				float ylen = y2 - y1;
				dist_pre = (float) Math.sqrt(Math.pow(xlen, 2)+Math.pow(ylen, 2));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// -1 means no start distance was recorded.
				if (dist_pre != -1.0f) {
					x1 = event.getX(0);
					y1 = event.getY(0);
					x2 = event.getX(1);
					y2 = event.getY(1);
					dist_curr = (float) Math.sqrt(Math.pow(x2-x1, 2)+Math.pow(y2-y1, 2));
					float dist_delta = dist_curr - dist_pre;
					// Cleared so each pinch counts once.
					dist_pre = -1f;
					if (m_bDigiPtzMode) {
						Log.v("NVRChannelVideoActivity", "onTouchEvent m_bDigiPtzMode:" + Boolean.toString(m_bDigiPtzMode));
						// Each pinch moves exactly one zoom step, whatever its size, clamped to 0
						// through 4. A delta of exactly 0 counts as pinching in.
						if (dist_delta > 0) {
							if (m_nDigiZoomScale < 4) {
								m_nDigiZoomScale++;	
							}
						} else {
							if (m_nDigiZoomScale > 0) {
								m_nDigiZoomScale--;
							}
						}
						rVideoDisp.setDigiZoomScale(m_nDigiZoomScale);
					} else {
						// PTZ zoom in/out for digital PTZ disabled channel.
						if (dist_delta > 0) {
							// Spreading the fingers zooms in and pinching zooms out, at a fixed speed
							// of 3.
							m_objConnector.CameraAction(m_nChannel, NVRConnector.CAM_PTZ_ZOOM, NVRConnector.CAM_ZOOM_IN, 3);
						} else {
							m_objConnector.CameraAction(m_nChannel, NVRConnector.CAM_PTZ_ZOOM, NVRConnector.CAM_ZOOM_OUT, 3);
						}
					}
				}
				break;
			}		
			
		} else {
			retVal = gestureDetector.onTouchEvent(event);
		}
		return retVal;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Start minus end, so a positive X means the finger moved left, and a positive Y means it
		// moved up.
		float fXDist = e1.getX()-e2.getX();
		float fYDist = e1.getY()-e2.getY();
		if (m_bDigiPtzMode) {
			// The digital offset is end minus start, so the picture follows the finger.
			rVideoDisp.setDigiPTZXYOffset((int)fXDist*-1, (int)fYDist*-1);
		} else {
			int nSpeed;
			if (Math.abs(fXDist) > MIN_DISTANCE) {
				// Speed is distance over one eighth of the view width, plus 1. For example, with
				// width 800 the step is 100, so a 250-pixel fling gives 2 + 1 = 3. A fling of 120
				// pixels or less sends nothing.
				nSpeed = (int)(Math.abs(fXDist)/(rVideoDisp.getWidth()/8))+1;
				if (fXDist < 0) {
					m_objConnector.CameraAction(m_nChannel, NVRConnector.CAM_PTZ_PT, NVRConnector.CAM_MOVE_DIR_LEFT, nSpeed);
				} else {
					m_objConnector.CameraAction(m_nChannel, NVRConnector.CAM_PTZ_PT, NVRConnector.CAM_MOVE_DIR_RIGHT, nSpeed);
				}
			}
			// Checked apart from the horizontal axis, so a diagonal fling can send both commands.
			if (Math.abs(fYDist) > MIN_DISTANCE) {
				nSpeed = (int)(Math.abs(fYDist)/(rVideoDisp.getHeight()/8))+1;
				if (fYDist < 0) {
					m_objConnector.CameraAction(m_nChannel, NVRConnector.CAM_PTZ_PT, NVRConnector.CAM_MOVE_DIR_UP, nSpeed);
				} else {
					m_objConnector.CameraAction(m_nChannel, NVRConnector.CAM_PTZ_PT, NVRConnector.CAM_MOVE_DIR_DOWN, nSpeed);
				}
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
			float arg2, float arg3) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return true;
	}
}
