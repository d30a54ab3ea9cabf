/*
 * Lists NVR event records and turns a tapped row into a playback request. The Recent and Search
 * menu choices each start a query through the shared NVRConnector singleton. Recent asks for 20
 * events going back from now on every channel in s_arrayChannels. Search opens
 * NVREventSearchActivity and then asks for 20 events going forward from the time it returns.
 * Replies arrive through nVRMsgEvent, are appended to m_alCurrentEvents and rendered by
 * buildEventList into m_alEvents, which backs the list adapter; a trailing Load More row continues
 * a forward search. The channel and authority arrays are static and filled from outside this
 * class.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;

public class NVREventActivity extends Activity implements NVRMsgListener, AdapterView.OnItemClickListener
{
  /**
   * Request code that onActivityResult matches to recognise the reply from the search screen.
   */
  public static final int REQUEST_CODE_EVENT_SEARCH                                         = 1;
  /**
   * Channels known to this screen; addItem and onItemClick look up a channel's name here by
   * m_nChannel, and the Search and Recent menu choices do nothing while it is null or empty.
   */
  public static       NVRMsgEvent.ChannelSettings.ChannelInfo[]        s_arrayChannels        = null;
  /**
   * Indexed by channel number minus one; a 0 entry makes onItemClick refuse playback for that
   * channel, and null skips the check.
   */
  public static       int[]                                  s_pPlaybackAuthorities = null;
  public static       int[]                                  s_pPlaybackAudioAuthorities = null;

  /**
   * A new handler is created for each query, and nVRMsgEvent cancels its pending timeout when the
   * search reply arrives.
   */
  private Handler handlerCheckTimeout = null;

  private View.OnClickListener mImgView_MenuClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      NVREventActivity.this.openOptionsMenu();
    }
  };

  /**
   * Runs 60 seconds after a query if no search reply has cancelled it; it closes the progress
   * dialog and shows the same toast as a reply with zero records.
   */
  private Runnable updateTimerCheckTimeout    = new Runnable() {
    public void run() {
      m_popupConnecting.dismiss();
      handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
      Toast.makeText(GetThis(), R.string.GotEmptyEvent, Toast.LENGTH_SHORT).show();
    }
  };

  private ProgressDialog                         m_popupConnecting;
  /**
   * Number of entries of m_alCurrentEvents already turned into rows; buildEventList resumes here
   * so earlier pages are not added twice, and each new query resets it to 0.
   */
  private int                                    m_nEventBuiltIndex = 0;
  private NVRConnector                           m_objConnector     = null;
  private SimpleAdapter                          m_adaptorEventList;
  private ListView                               lvEvent            = null;
  /**
   * Row maps read by the adapter under the keys icon, ItemTitle and ItemText; the last map may be
   * a Load More row that holds only ItemTitle.
   */
  private ArrayList<HashMap<String, Object> >    m_alEvents         = new ArrayList<HashMap<String, Object> >();
  /**
   * True only for searches started from the search screen; it enables the Load More row and the
   * follow-up query that row triggers.
   */
  private boolean                                m_bPresentMore     = false;
  /**
   * Raw records in row order, so row position i is record i, and position size() is the Load More
   * row when it exists.
   */
  private ArrayList<NVRMsgEvent.EventQueryResult.EventRecords> m_alCurrentEvents  = new ArrayList<NVRMsgEvent.EventQueryResult.EventRecords>();

  private void initUI()
  {
    setContentView(R.layout.nvreventactivity);
    lvEvent = (ListView)findViewById(R.id.listViewEvents);

    // The key array and the view id array are paired by position, so icon fills ItemImage,
    // ItemTitle fills ItemTitle and so on.
    m_adaptorEventList = new SimpleAdapter(
            this,
            m_alEvents,
            R.layout.main_item_image_two_line_row,
            new String[] {"icon", "ItemTitle", "ItemText"},
            new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText}
    );

    lvEvent.setAdapter(m_adaptorEventList);
	lvEvent.setOnItemClickListener(this);
  }


  /** Called when the activity is first created. */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    m_objConnector = NVRConnector.Instance();
    this.m_objConnector.addMessageListener(this);

    initUI();

  	LinearLayout llayListTitle = (LinearLayout)findViewById(R.id.acEventListTitleBar);
  	final ImageView mImgView_Menu = (ImageView)llayListTitle.findViewById(R.id.imgviewEventListMenu);
  	mImgView_Menu.setOnClickListener( mImgView_MenuClickListener );

	// Opens the options menu 500 ms after creation so the Recent, Search and Return choices appear
	// without a tap.
	Handler handler = new Handler();
	handler.postDelayed(new Runnable() {
		public void run() {
			 NVREventActivity.this.openOptionsMenu();
		}
	}, 500); //1000 = 1 second
  }

  /** Unregisters from the shared connector, which would otherwise keep calling this screen. */
  protected void onDestroy()
  {
    super.onDestroy();
    m_objConnector.remMessageListener(this);
  }

  /**
   * Rebuilds the layout for the new configuration. The new adapter wraps the same m_alEvents, so
   * the rows already shown survive, and the new menu icon gets the listener again.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    this.initUI();
    findViewById(R.id.imgviewEventListMenu).setOnClickListener( mImgView_MenuClickListener );
    this.m_adaptorEventList.notifyDataSetChanged();
  }


  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      case REQUEST_CODE_EVENT_SEARCH:
      {
        switch(resultCode)
        {
          case NVREventSearchActivity.RESPONSE_NVR_EVENT_SEARCH_CONDITION_CODE :
          {
            // Search start in seconds since the epoch, as written under "value" by the search
            // screen; 0 if the extra is absent.
            int tmSearchStart = data.getIntExtra("value", 0);

            // The channels come from the static field that the search screen fills in
            // onClick_Done, not from the intent; both lists were already cleared when Search was
            // picked from the menu.
            m_objConnector.QueryEvents(
              NVREventSearchActivity.s_arraySelectedChannels,
              tmSearchStart,
              20,
              NVRConnector.EVENT_SEARCH_DIR.FORWARD.ordinal(),
              NVRConnector.EVENT_SEARCH_ORDER.ASCEDING.ordinal()
            );

            // Restarts rendering at the first record of the new result.
            m_nEventBuiltIndex = 0;

            m_popupConnecting = ProgressDialog.show(
              this,
              this.getString(R.string.EventSearch),
              this.getString(R.string.Search),
              true
            );

            handlerCheckTimeout = new Handler();
            // 60000 ms, so updateTimerCheckTimeout fires after one minute unless nVRMsgEvent
            // removes it first.
            handlerCheckTimeout.postDelayed(updateTimerCheckTimeout, 60000);
          }
          break;
        }
      }
      break;

    }
  }

  /**
   * Menu item ids added in onCreateOptionsMenu and matched in onMenuItemSelected.
   */
  private static final int ITEMID_RECENT = Menu.FIRST;
  private static final int ITEMID_SEARCH = Menu.FIRST + 1;
  private static final int ITEMID_RETURN = Menu.FIRST + 2;

  public boolean onCreateOptionsMenu(Menu menu)
  {
    menu.add(1, ITEMID_RECENT, 1, R.string.RecentEvent);
    menu.add(1, ITEMID_SEARCH, 2, R.string.Search);
    menu.add(1, ITEMID_RETURN, 3, R.string.Return);
    return true;
  }


  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    // Every selection, including Return, empties both lists before acting, so each new query
    // starts from an empty screen.
    m_alEvents.clear();
    m_alCurrentEvents.clear();
    m_adaptorEventList.notifyDataSetChanged();

    switch (item.getItemId())
    {

      case ITEMID_SEARCH :
      {
        // Without channels neither the search screen nor a query starts, yet true is returned so
        // the selection still counts as handled.
        if( s_arrayChannels == null || s_arrayChannels.length == 0 )
          return true;
        NVREventSearchActivity.s_arrayChannels = s_arrayChannels;
        Intent intent = new Intent(this, NVREventSearchActivity.class);
        startActivityForResult(intent, REQUEST_CODE_EVENT_SEARCH);

        // Set before the search reply arrives, so the first forward page can already show Load
        // More.
        m_bPresentMore = true;
      }
      break;

      case ITEMID_RECENT :
      {
        if( s_arrayChannels == null || s_arrayChannels.length == 0 )
          return true;

        // Recent covers every known channel rather than a user selection.
        int [] pChannels = new int[s_arrayChannels.length];
        for( int i = 0; i <  pChannels.length; i++ )
        {
          pChannels[i] = s_arrayChannels[i].m_nChannel;
        }

        // Current time in whole seconds since the epoch, the unit QueryEvents takes here.
        int nTime = (int)(System.currentTimeMillis()/1000);

        m_popupConnecting = ProgressDialog.show(
            this,
            this.getString(R.string.EventSearch),
            this.getString(R.string.Search),
            true
        );

        // Backward with descending order yields the 20 latest events before now, newest first.
        m_objConnector.QueryEvents(
                pChannels,
                nTime,
                20,
                NVRConnector.EVENT_SEARCH_DIR.BACKWARD.ordinal(),
                NVRConnector.EVENT_SEARCH_ORDER.DECEDING.ordinal()
        );

        m_nEventBuiltIndex = 0;
        // Recent results never show a Load More row.
        m_bPresentMore = false;

        handlerCheckTimeout = new Handler();
        handlerCheckTimeout.postDelayed(updateTimerCheckTimeout, 60000);
      }
      break;

      case ITEMID_RETURN:
        finish();
        break;

      default :
        // Returning false leaves unknown item ids to other handling.
        return false;
    }
    return true;
  }


  /**
   * Gives the anonymous Runnable this activity as a Context for its toast.
   */
  private Context GetThis()
  {
    return this;
  }

  /**
   * Renders only the records from m_nEventBuiltIndex onward, so after a Load More only the new
   * page is added.
   */
  private void buildEventList()
  {
    for(int i = m_nEventBuiltIndex; i < m_alCurrentEvents.size(); i++)
    {
      NVRMsgEvent.EventQueryResult.EventRecords r = m_alCurrentEvents.get(i);
      addItem(r.m_nType, r.m_nChannel, r.m_dateTime);
      m_nEventBuiltIndex++;
    }

    // A Load More row is appended when the total is a positive multiple of 20 and m_bPresentMore
    // is set: totals of 20 or 40 show it, while 33 does not, since a page shorter than 20 ends the
    // sequence.
    if( m_alCurrentEvents.size() > 0 &&
            m_alCurrentEvents.size()%20 == 0 &&
            m_bPresentMore 
            )
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("ItemTitle", this.getApplicationContext().getResources().getString(R.string.LoadMore));
        m_alEvents.add(item);
        m_adaptorEventList.notifyDataSetChanged();
    }
  }


  public void nVRMsgEvent(NVRMsgEvent e)
  {
    // Any search reply closes the progress dialog and cancels the timeout before its records are
    // read.
    if( e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_SEARCH_EVENT.ordinal() )
    {
      handlerCheckTimeout.removeCallbacks(updateTimerCheckTimeout);
      m_popupConnecting.dismiss();

      NVRMsgEvent.EventQueryResult arg = (NVRMsgEvent.EventQueryResult)e.getData();
      // With zero records only a toast is shown and existing rows stay.
      if( arg.getCount() != 0)
      {
        // Records are appended rather than replacing the list, so Load More pages accumulate after
        // the earlier ones.
        for(int i = 0; i < arg.getCount(); i++)
          m_alCurrentEvents.add(arg.getRecords()[i]);

        buildEventList();
      }
      else
        Toast.makeText(this, R.string.GotEmptyEvent, Toast.LENGTH_SHORT).show();
    }
    else if( e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal() )
    {
      NVRMsgEvent.ConnectionArg arg = (NVRMsgEvent.ConnectionArg)e.getData();
      arg.getStatus();
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The Load More row sits at index size() of m_alCurrentEvents and exists only when
    // m_bPresentMore is set; every other position is a record.
    if( position == m_alCurrentEvents.size() && m_bPresentMore)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(m_alCurrentEvents.get(m_alCurrentEvents.size()-1).m_dateTime);

        // The next page starts one second after the last record shown, so that record is not
        // fetched again: a last event at 1000 s gives a start of 1001 s.
        int tmSearchStart = (int)(c.getTimeInMillis()/1000 )+ 1;

        // Removes the Load More row before the query; buildEventList adds it back if the new total
        // is again a multiple of 20.
        m_alEvents.remove(m_alEvents.size()-1);

        m_adaptorEventList.notifyDataSetChanged();

        m_objConnector.QueryEvents(
            NVREventSearchActivity.s_arraySelectedChannels,
            tmSearchStart,
            20,
            NVRConnector.EVENT_SEARCH_DIR.FORWARD.ordinal(),
            NVRConnector.EVENT_SEARCH_ORDER.ASCEDING.ordinal()
        );
    }
    else
    {
      int nChannel = m_alCurrentEvents.get(position).m_nChannel;
	   // Channel 1 uses index 0, channel 2 index 1, and so on.
	   if (s_pPlaybackAuthorities != null && s_pPlaybackAuthorities[nChannel -1] == 0)
	   {
            // The OK handler is empty, so the button only closes the dialog and no playback
            // starts.
            new AlertDialog.Builder(this)
            .setTitle(R.string.NoPlaybakPrivilege)
	     .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
		 }
	     })
	    .show();
			return;
	   }

      Intent intent = new Intent(this, NVRChannelVideoActivity.class);
      intent.putExtra(NVRChannelVideoActivity.PARAM_CHANNEL, nChannel);

      // The name extra is added only when a known channel matches; otherwise the intent carries
      // just the number.
      for (int i = 0; i < s_arrayChannels.length; i++)
      {
        if (s_arrayChannels[i].m_nChannel == m_alCurrentEvents.get(position).m_nChannel)
        {
          intent.putExtra(NVRChannelVideoActivity.PARAM_NAME, s_arrayChannels[i].m_strName);
          break;
        }
      }
      
	Calendar c = Calendar.getInstance();
	c.setTime(m_alCurrentEvents.get(position).m_dateTime);
							
      // Start time in seconds since the epoch, 3 seconds before the event: an event at 1000 s
      // starts playback at 997 s.
      intent.putExtra(NVRChannelVideoActivity.PARAM_START_PLAYBACK_TIME, (int) (c.getTimeInMillis() / 1000)- 3); //start -3 sec of the event

      startActivity(intent);

    }
  }

  /**
   * Same row as the Date overload, but the text is shown exactly as given and unknown types get
   * event_blank.
   */
  private void addItem(int nEventID, int nChannel, String sEvent)
  {
    HashMap<String, Object> item = new HashMap<String, Object>();

    String strTitle;
    String strText;

    String strChannelName = new String();

    for (int i = 0; i < s_arrayChannels.length; i++)
    {
      if (s_arrayChannels[i].m_nChannel == nChannel)
      {
        strChannelName = s_arrayChannels[i].m_strName;
        break;
      }
    }
    // Channel 3 named Door gives "CH #3 Door"; with no match the name stays empty and the title
    // ends in a space.
    strTitle = String.format("CH #%d %s", nChannel, strChannelName);
    strText = sEvent;

    // Each listed type code picks its drawable; any other code falls to the default icon.
    switch(nEventID)
    {
      case 1:
        item.put("icon", R.drawable.event_di_open);
        break;

      case 2:
        item.put("icon", R.drawable.event_di_close);
        break;

      case 3:
        item.put("icon", R.drawable.event_di_change);
        break;

      case 2001:
        item.put("icon", R.drawable.event_md);
        break;

      case 2002:
        item.put("icon", R.drawable.event_attack);
        break;

      case 2003:
        item.put("icon", R.drawable.event_objectloss);
        break;

      case 2004:
        item.put("icon", R.drawable.event_overline);
        break;

      case 2005:
        item.put("icon", R.drawable.event_attack_set);
        break;

      case 2006:
        item.put("icon", R.drawable.event_objectloss_set);
        break;

      case 2007:
        item.put("icon", R.drawable.event_counting);
        break;

      case 2008:
        item.put("icon", R.drawable.event_foreign);
        break;

      case 2009:
        item.put("icon", R.drawable.event_foreign_set);
        break;

      case 2011:
        item.put("icon", R.drawable.event_face);
        break;

      case 4001:
    	item.put("icon", R.drawable.event_manualrec);
    	break;
 
      default:
        item.put("icon", R.drawable.event_blank);
    }

    item.put("ItemTitle", strTitle);
    item.put("ItemText", strText);

    m_alEvents.add(item);
    m_adaptorEventList.notifyDataSetChanged();
  }

  /**
   * Used by buildEventList; the row text is Date.toLocaleString, so its format follows the device
   * locale.
   */
  private void addItem(int nEventID, int nChannel, Date dtEvent)
  {
    HashMap<String, Object> item = new HashMap<String, Object>();

    String strTitle;
    String strText;

    String strChannelName = new String();

    for (int i = 0; i < s_arrayChannels.length; i++)
    {
      if (s_arrayChannels[i].m_nChannel == nChannel)
      {
        strChannelName = s_arrayChannels[i].m_strName;
        break;
      }
    }

    strTitle = String.format("CH #%d %s", nChannel, strChannelName);
    strText = dtEvent.toLocaleString();

    switch(nEventID)
    {
      case 1:
        item.put("icon", R.drawable.event_di_open);
        break;
      case 2:
        item.put("icon", R.drawable.event_di_close);
        break;

      case 3:
        item.put("icon", R.drawable.event_di_change);
        break;

      case 2001:
        item.put("icon", R.drawable.event_md);
        break;

      case 2002:
        item.put("icon", R.drawable.event_attack);
        break;

      case 2003:
        item.put("icon", R.drawable.event_objectloss);
        break;

      case 2004:
        item.put("icon", R.drawable.event_overline);
        break;

      case 2005:
        item.put("icon", R.drawable.event_attack_set);
        break;

      case 2006:
        item.put("icon", R.drawable.event_objectloss_set);
        break;

      case 2007:
        item.put("icon", R.drawable.event_counting);
        break;

      case 2008:
        item.put("icon", R.drawable.event_foreign);
        break;

      case 2009:
        item.put("icon", R.drawable.event_foreign_set);
        break;

      case 2011:
        item.put("icon", R.drawable.event_face);
        break;
        
      case 4001:
    	item.put("icon", R.drawable.event_manualrec);
    	break;
      
      default:
        // Unknown type codes get event_customer here, not event_blank as in the String overload.
        item.put("icon", R.drawable.event_customer);
        
    }

    item.put("ItemTitle", strTitle);
    item.put("ItemText", strText);

    m_alEvents.add(item);
    m_adaptorEventList.notifyDataSetChanged();
  }

}
