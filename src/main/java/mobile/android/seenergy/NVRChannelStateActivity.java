/*
 * Lists the NVR channels the signed-in user may view live and keeps each row's status icon current
 * from messages sent by the shared connector. onCreate registers as listener and asks for user
 * authority. The authority reply stores the per-channel permission arrays, shares the playback
 * ones with the video and event screens, then asks for channel settings. The settings reply keeps
 * only live-authorized channels, clears unpermitted PTZ and audio-in flags, fills the list and
 * then asks for state notifications, which later swap row icons. The settings handler indexes the
 * authority arrays, so the authority reply must arrive first.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;

public class NVRChannelStateActivity extends Activity implements NVRMsgListener, AdapterView.OnItemClickListener {
    /**
     * Used as both the group id and the item id of the single Return entry.
     */
    private static final int ITEMID_RETURN = Menu.FIRST;
    // list for all channels
    private SimpleAdapter m_adaptorChannelList;
    /**
     * Shared connector from NVRConnector.Instance(); this activity adds itself as a listener in
     * onCreate and removes itself in onDestroy.
     */
    private NVRConnector m_objConnector;
    /**
     * Lets the title-bar menu image open the same options menu as the device menu key.
     */
    private View.OnClickListener mImgView_MenuClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            openOptionsMenu();
        }
    };
    private ProgressDialog dialog;
    private Menu menu = null;
    /**
     * Set only when the user confirms logout from the back dialog, so the connection-change
     * handler can tell a requested disconnect from any other.
     */
    private boolean bLogoutOnDemand = false;
    private Button buttonEvent = null;
    private ListView lvChannel = null;
    /**
     * Rows backing the adapter, each keyed by icon, ItemTitle and ItemText. Row i describes
     * m_arrayChannels[i] because both are filled in the same order, and modState depends on that
     * alignment.
     */
    private ArrayList<HashMap<String, Object>> m_alChannels = new ArrayList<HashMap<String, Object>>();
    /**
     * Authority arrays are indexed by channel number minus one, so channel 1 is index 0; a nonzero
     * entry grants the permission.
     */
    private int[] m_pLiveAuthorities = null;
    private int[] m_pLiveAudioAuthorities = null;
    private int[] m_pPTZAuthorities = null;
    private int[] m_pPlaybackAuthorities = null;
    private int[] m_pPlaybackAudioAuthorities = null;
    /**
     * Only the live-authorized channels, in list-row order; stays null until channel settings
     * arrive.
     */
    private NVRMsgEvent.ChannelSettings.ChannelInfo[] m_arrayChannels = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nvrchannelstateactivity);
        // Reset these objects
        NVRChannelVideoActivity.s_pPlaybackAudioAuthorities = null;
        NVRChannelVideoActivity.s_pPlaybackAuthorities = null;
        NVREventActivity.s_pPlaybackAuthorities = null;
        NVREventActivity.s_pPlaybackAudioAuthorities = null;
        NVREventActivity.s_arrayChannels = null;

        m_objConnector = NVRConnector.Instance();
        // register message listener
        m_objConnector.addMessageListener(this);
        // request user authority
        m_objConnector.GetUserAuthority();
        // get list view
        lvChannel = (ListView) this.findViewById(R.id.listViewChannels);
        // No adapter is set yet, so the count is zero here and the progress dialog is always
        // shown. It is dismissed when the channel settings arrive.
        if (lvChannel.getCount() == 0) {
            dialog = ProgressDialog.show(NVRChannelStateActivity.this, getResources().getText(R.string.ChannelList),
                    getResources().getText(R.string.AutoDetecting), true);
        }

        // Binds the icon, ItemTitle and ItemText map keys to the row layout's image, title and
        // text views.
        m_adaptorChannelList = new SimpleAdapter(this, m_alChannels, R.layout.main_item_image_two_line_row, new String[]{"icon", "ItemTitle", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText});
        lvChannel.setAdapter(m_adaptorChannelList);
        lvChannel.setOnItemClickListener(this);
        // process menu button
        LinearLayout mLayout_Menu = (LinearLayout) findViewById(R.id.acCHListTitle);
        ImageView mImgView_Menu = (ImageView) mLayout_Menu.findViewById(R.id.imageViewCHListMenu);
        mImgView_Menu.setOnClickListener(mImgView_MenuClickListener);
        buttonEvent = (Button) this.findViewById(R.id.buttonEvent);
        // Stays disabled until at least one authorized channel has been listed.
        buttonEvent.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        menu = m;
        // add return item to menu
        m.add(Menu.FIRST, ITEMID_RETURN, 5, R.string.Return);
        return true;
    }

    /**
     * Return disconnects from the NVR and closes the screen; any other item id returns false.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
            case ITEMID_RETURN:
                m_objConnector.DisconnectNVR();
                finish();
                bRet = true;
                break;
        }
        return bRet;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_objConnector.remMessageListener(this);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation; OK disconnects and finishes, Cancel only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.LogoutNow).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                bLogoutOnDemand = true;
                Log.v("NVRChannelStateActivity", "[INFO] onConfigurationChanged DisconnectNVR! ");
                m_objConnector.DisconnectNVR();
                finish();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void nVRMsgEvent(NVRMsgEvent e) {
        // channel setting received
        if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CHANNEL_SETTINGS.ordinal()) {
            NVRMsgEvent.ChannelSettings objSettings = (NVRMsgEvent.ChannelSettings) e.getData();
            // First pass counts live-authorized channels to size the kept array exactly; for
            // example, channels 1 to 4 with live authority {1,0,1,0} give nCount 2.
            int nCount = 0;
            for (int i = 0; i < objSettings.getChannels().length; i++) {
                // Precondition: the authority reply has already filled m_pLiveAuthorities, and
                // channel numbers are one-based.
                if (m_pLiveAuthorities[objSettings.getChannels()[i].m_nChannel - 1] != 0) {
                    nCount++;
                }
            }
            // With no authorized channel, the progress dialog closes on an empty list, the event
            // button stays disabled and no state notifications are requested.
            if (nCount == 0) {
                dialog.dismiss();
                return;
            }
            NVRMsgEvent.ChannelSettings.ChannelInfo[] pChannels = new NVRMsgEvent.ChannelSettings.ChannelInfo[nCount];
            // j advances only on authorized channels, so in the example channel 1 lands at
            // pChannels[0] and channel 3 at pChannels[1], matching the list rows added by addItem.
            for (int i = 0, j = 0; i < objSettings.getChannels().length; i++) {
                if (m_pLiveAuthorities[objSettings.getChannels()[i].m_nChannel - 1] != 0) {
                    // add channels into list
                    String strLine1 = String.format("CH #%d %s", objSettings.getChannels()[i].m_nChannel, objSettings.getChannels()[i].m_strName);
                    String strLine2 = String.format("%s:%d", objSettings.getChannels()[i].m_strIP, objSettings.getChannels()[i].m_nPort);
                    addItem(strLine1, strLine2);
                    // remove un-authed PTZ
                    if (m_pPTZAuthorities[objSettings.getChannels()[i].m_nChannel - 1] == 0) {
                        // The ChannelInfo objects are changed in place, so the array later handed
                        // to the video screen carries these cleared flags too.
                        objSettings.getChannels()[i].m_nPTZ = 0;
                    }
                    // remove un-authed AudioIn
                    if (m_pLiveAudioAuthorities[objSettings.getChannels()[i].m_nChannel - 1] == 0) {
                        objSettings.getChannels()[i].m_nAudioIn = 0;
                    }
                    // save channel info
                    pChannels[j++] = objSettings.getChannels()[i];
                }
            }
            dialog.dismiss();
            m_arrayChannels = pChannels;
            // use current channels for search
            NVREventActivity.s_arrayChannels = m_arrayChannels;
            if (m_arrayChannels.length > 0) {
                buttonEvent.setEnabled(true);
            }
            // request channel state notifications
            m_objConnector.GetChannelStatesNotify();
            // The video screen receives the full settings array, including channels that were not
            // live-authorized; only the kept entries had PTZ and audio-in cleared.
            NVRChannelVideoActivity.s_pChannelInfo = objSettings.getChannels();
        } else {
            // channel status change
            if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CHANNEL_STATE_CHANGE.ordinal()) {
                NVRMsgEvent.ChannelStateChange mcsc = (NVRMsgEvent.ChannelStateChange) e.getData();
                modState(mcsc.getChannel(), mcsc.getState());
            } else {
                // User authority received
                if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_USER_AUTHORITY.ordinal()) {
                    // save authority into list
                    NVRMsgEvent.UserAuthority auth = (NVRMsgEvent.UserAuthority) e.getData();
                    // These arrays must be stored before GetChannelSettings is sent, since its
                    // reply indexes them.
                    m_pLiveAuthorities = auth.getLiveAuthority();
                    m_pLiveAudioAuthorities = auth.getAudioAuthority();
                    m_pPTZAuthorities = auth.getPTZAuthority();
                    m_pPlaybackAuthorities = auth.getPlaybackAuthority();
                    m_pPlaybackAudioAuthorities = auth.getPlaybackAudioAuthority();
                    // register user authority for search and playback
                    NVRChannelVideoActivity.s_pPlaybackAudioAuthorities = m_pPlaybackAudioAuthorities;
                    NVRChannelVideoActivity.s_pPlaybackAuthorities = m_pPlaybackAuthorities;
                    NVREventActivity.s_pPlaybackAuthorities = m_pPlaybackAuthorities;
                    NVREventActivity.s_pPlaybackAudioAuthorities = m_pPlaybackAudioAuthorities;
                    // request channel information
                    m_objConnector.GetChannelSettings();
                } else {
                    // if connection is terminated (abnormal)
                    if (e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal()) {
                        NVRMsgEvent.ConnectionArg mcc = (NVRMsgEvent.ConnectionArg) e.getData();
                        // A drop the user did not request (status 0) is only logged; the screen
                        // stays open.
                        if (mcc.getStatus() == 0 && bLogoutOnDemand == false) {
                            Log.v("NVRChannelStateActivity", "[INFO] nVRMsgEvent DisconnectNVR!");
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens event search, which reads the channel list and playback authorities published into
     * NVREventActivity's statics.
     */
    public void onClick_EventSearch(View v) {
        Intent res = new Intent(NVRChannelStateActivity.this, NVREventActivity.class);
        startActivity(res);
    }

    private void addItem(final String strLine1, final String strLine2) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        // New rows show the disconnected icon until a state-change message updates them.
        item.put("icon", R.drawable.disconnected);
        item.put("ItemTitle", strLine1);
        item.put("ItemText", strLine2);
        m_alChannels.add(item);
        m_adaptorChannelList.notifyDataSetChanged();
    }

    /**
     * Finds the channel's index in m_arrayChannels and rebuilds that same list row, relying on the
     * alignment of the two lists; unknown channel numbers change nothing.
     */
    private void modState(int nChannel, int nState) {
        for (int i = 0; i < m_arrayChannels.length; i++) {
            if (m_arrayChannels[i].m_nChannel == nChannel) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                // add icon
                if (nState >= NVRConnector.PCM_CHSTATUS_InRecord) {
                    item.put("icon", R.drawable.inrecord);
                } else {
                    if (nState >= NVRConnector.PCM_CHSTATUS_Connect) {
                        item.put("icon", R.drawable.connected);
                    } else {
                        item.put("icon", R.drawable.disconnected);
                    }
                }
                // add channels into list
                item.put("ItemTitle", String.format("CH #%d %s", m_arrayChannels[i].m_nChannel, m_arrayChannels[i].m_strName));
                item.put("ItemText", String.format("%s:%d", m_arrayChannels[i].m_strIP, m_arrayChannels[i].m_nPort));
                // Removing then inserting at i replaces the row in place with a freshly built map.
                m_alChannels.remove(i);
                m_alChannels.add(i, item);
                m_adaptorChannelList.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
        // SimpleAdapter reports each row's id as its position, so row indexes m_arrayChannels;
        // clicks before channels arrive or out of range are ignored.
        if ((m_arrayChannels != null) && (row >= 0 && row < m_arrayChannels.length)) {
            Intent intentChannelInfo = new Intent(NVRChannelStateActivity.this, NVRChannelVideoActivity.class);
            // Passes the channel number and name to the video screen as extras.
            intentChannelInfo.putExtra(NVRChannelVideoActivity.PARAM_CHANNEL, m_arrayChannels[(int) row].m_nChannel);
            intentChannelInfo.putExtra(NVRChannelVideoActivity.PARAM_NAME, m_arrayChannels[(int) row].m_strName);
            startActivity(intentChannelInfo);
        }
    }
}
