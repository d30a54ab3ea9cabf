/*
 * Lets the user choose channels and a start date and time for an event search, and hands them back
 * to NVREventActivity. The list is built from the static s_arrayChannels, which must be set before
 * this activity starts, and every channel starts checked. The menu item checks or unchecks all
 * rows, and its title tracks whether any row is unchecked. Done stores the checked channel numbers
 * in the static s_arraySelectedChannels and returns the start time in seconds under "value". The
 * screen also listens to NVRConnector and closes when the connection status becomes 0.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;

public class NVREventSearchActivity extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, NVRMsgListener,AdapterView.OnItemClickListener
{
  /**
   * Result code that NVREventActivity.onActivityResult matches to start a forward query.
   */
  public static final int RESPONSE_NVR_EVENT_SEARCH_CONDITION_CODE = 1;
  /**
   * Row i of the list shows element i of this array, so row positions index it directly.
   */
  public static NVRMsgEvent.ChannelSettings.ChannelInfo []s_arrayChannels = null;

  private Calendar calendarEventSearch;
  private Button buttonDateSelect;
  private Button buttonTimeSelect;
  private NVRConnector           m_objConnector        = null;

  private final int MENU_ITEM_SELECT_ALL = Menu.FIRST;
  private MenuItem menuItemSelectAll = null;
  private ListView lvChannels = null;
  /**
   * Written by onClick_Done and read by NVREventActivity for the first query and for every Load
   * More query; it keeps the value from the last Done.
   */
  public static int[]s_arraySelectedChannels = null;



  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.nvreventsearchactivity);

    lvChannels = (ListView)findViewById(R.id.listViewEventSearchChannels);
    ArrayList<String> alChannels = new ArrayList<String>();

    for(int i = 0; i < s_arrayChannels.length; i++)
    {
        // Same title format as the rows of NVREventActivity, for example "CH #3 Door".
        String str = String.format("CH #%d %s",s_arrayChannels[i].m_nChannel, s_arrayChannels[i].m_strName);
        alChannels.add(str);
    }

    ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_multiple_choice,
        alChannels);

    lvChannels.setAdapter(aa);
    lvChannels.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    // Every channel starts checked.
    for(int i = 0; i < s_arrayChannels.length; i++)
    {
      lvChannels.setItemChecked(i, true);
    }

    lvChannels.setOnItemClickListener(this);

    // Defaults to the current time; the pickers change only date, hour and minute fields of this
    // calendar.
    calendarEventSearch  = Calendar.getInstance();
    calendarEventSearch.setTime(new Date());

    buttonDateSelect   = (Button)findViewById(R.id.buttonEventSearchDateSel);
    buttonTimeSelect   = (Button)findViewById(R.id.buttonEventSearchTimeSel);

    m_objConnector = NVRConnector.Instance();
    this.m_objConnector.addMessageListener(this);

    setButtonDisplay();
 }

  protected void onDestroy()
  {
    super.onDestroy();
    this.m_objConnector.remMessageListener(this);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    menuItemSelectAll = menu.add(1, MENU_ITEM_SELECT_ALL, 1, android.R.string.selectAll);

    // Shows Select All if any row is unchecked, otherwise Deselect All.
    if( selectAllQuestion() )
      menuItemSelectAll.setTitle(android.R.string.selectAll);
    else
      menuItemSelectAll.setTitle(R.string.DeselectAll);

      return true;
  }

  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    switch (item.getItemId())
    {

      case MENU_ITEM_SELECT_ALL :
      {
        if(selectAllQuestion())
        {
          for(int i = 0; i < s_arrayChannels.length; i++)
          {
            lvChannels.setItemChecked(i, true);
          }
          menuItemSelectAll.setTitle(R.string.DeselectAll);
        }
        else
        {
          for(int i = 0; i < s_arrayChannels.length; i++)
          {
            lvChannels.setItemChecked(i, false);
          }
          menuItemSelectAll.setTitle(android.R.string.selectAll);
        }
      }
      break;
    }
    return true;
  }


  /**
   * True when at least one row is unchecked, which means the menu action should check everything;
   * an empty channel list gives false.
   */
  private boolean selectAllQuestion()
  {
    boolean bSelectAll = false;

    for(int i = 0 ; i < s_arrayChannels.length; i++)
    {
      if(!lvChannels.isItemChecked(i))
      {
        bSelectAll = true;
        break;
      }
    }
    return bSelectAll;
  }

  public void onClick_PickDate(View view)
  {
    // Opens on the calendar's current date, and onDateSet receives the choice.
    DatePickerDialog dialogDatePicker = new DatePickerDialog(
      this,
      this,
      calendarEventSearch.get(Calendar.YEAR),
      calendarEventSearch.get(Calendar.MONTH),
      calendarEventSearch.get(Calendar.DAY_OF_MONTH)
    );
    dialogDatePicker.show();
  }


  public void onClick_PickTime(View view)
  {
    // The final true selects 24-hour input, matching the HOUR_OF_DAY field it edits.
    TimePickerDialog dialogTimePicker = new TimePickerDialog(
      this,
      this,
      calendarEventSearch.get(Calendar.HOUR_OF_DAY),
      calendarEventSearch.get(Calendar.MINUTE),
      true
    );
    dialogTimePicker.show();
  }

  public void onClick_Done(View view)
  {
    int nCount = 0;

    for (int i = 0; i < s_arrayChannels.length; i++)
    {
      if (lvChannels.isItemChecked(i))
        nCount++;
    }

    // With no channel checked, Done does nothing and the screen stays open.
    if (nCount > 0)
    {
      // Put result informations to return intent.....
      s_arraySelectedChannels = new int[nCount];

      for (int i = 0, j = 0; i < s_arrayChannels.length; i++)
      {
        if (lvChannels.isItemChecked(i))
          s_arraySelectedChannels[j++] = s_arrayChannels[i].m_nChannel;
      }

      // Seconds and milliseconds from creation time remain, because the pickers set only hour and
      // minute: created at 10:15:42, picking 09:00 returns 09:00:42.
      int nTime = (int) (calendarEventSearch.getTimeInMillis() / 1000);
      Intent intent = new Intent();
      intent.putExtra("value", nTime);
      setResult(RESPONSE_NVR_EVENT_SEARCH_CONDITION_CODE, intent);
      finish();
    }
  }

  public void onClick_Cancel(View view)
  {
    finish();
  }

  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {
    calendarEventSearch.set(Calendar.YEAR, year);
    // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
    calendarEventSearch.set(Calendar.MONTH, monthOfYear);
    calendarEventSearch.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    setButtonDisplay();
  }


  public void onTimeSet(TimePicker view, int hourOfDay, int minute)
  {
    calendarEventSearch.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendarEventSearch.set(Calendar.MINUTE, minute);
    setButtonDisplay();
  }


  private void setButtonDisplay()
  {
    // Calendar.MONTH is zero-based, hence the +1: January shows as 01.
    buttonDateSelect.setText(
      String.format("%d/%02d/%02d",
          calendarEventSearch.get(Calendar.YEAR),
          calendarEventSearch.get(Calendar.MONTH) + 1,
          calendarEventSearch.get(Calendar.DAY_OF_MONTH)
      )
    );

    buttonTimeSelect.setText(
      String.format("%02d:%02d",
          calendarEventSearch.get(Calendar.HOUR_OF_DAY),
          calendarEventSearch.get(Calendar.MINUTE)
      )
    );
  }

  public void nVRMsgEvent(NVRMsgEvent e)
  {
    if( e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal() )
    {
      NVRMsgEvent.ConnectionArg arg = (NVRMsgEvent.ConnectionArg)e.getData();
      // Only status 0 closes the screen; other statuses are ignored.
      if( arg.getStatus() == 0 )
      {
        finish();
      }
    }
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The menu item is null until the options menu is first created, so clicks before then only
    // toggle the row.
    if(menuItemSelectAll != null)
    {
      if (selectAllQuestion())
        menuItemSelectAll.setTitle(android.R.string.selectAll);
      else
        menuItemSelectAll.setTitle(R.string.DeselectAll);
    }
  }
}
