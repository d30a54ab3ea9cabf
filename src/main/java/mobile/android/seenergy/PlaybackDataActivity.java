/*
 * Lets the user drill down through the recorded footage of one channel, from a month to its days,
 * hours, minutes and seconds, and returns the chosen second as the activity result.
 * calendarSegmentSelect holds the start of the range shown, and m_nCurSegmentRange holds its
 * level. Every level change updates the range button and calls requestPlaybackData. The connector
 * answers later through nVRMsgEvent with one flag character per segment, which buildSegmentData
 * turns into list rows. Clicking a flagged row narrows the range, the back button widens it, and
 * at month level the back button opens a date picker that restarts at the chosen month.
 */
package mobile.android.seenergy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;

import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgEvent;
import mobile.android.seenergy.core.NVRMsgListener;

public class PlaybackDataActivity extends Activity
    implements NVRMsgListener, OnItemClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * Result code sent both when a time is chosen and when the user backs out; only the "value"
	 * extra differs.
	 */
	public static final int RESPONSE_NVR_PLAYBACK_TIME_CODE = 1;

	/**
	 * Intent extra key for the channel number; a missing extra gives channel 0.
	 */
	public static String PARAM_CHANNEL= "Channel";
	private NVRConnector m_objConnector=null;
	private ListView lvPlaybackData=null;
	private String[] m_arraySegStrings=null;
	/**
	 * Start time of each row, built only at level 3, where clicking a row returns one of these
	 * times; it is null at the other levels.
	 */
	private Date[] m_arraySegDate=null;
	private ArrayAdapter<String> m_aaSegmentData;
	/**
	 * Drill-down level: 0 lists the days of a month, 1 the hours of a day, 2 the minutes of an
	 * hour and 3 the seconds of a minute.
	 */
	private int m_nCurSegmentRange=0;
	private Calendar calendarSegmentSelect;
	/**
	 * Last segment string from the connector, one character per segment; '1' marks a segment that
	 * has data.
	 */
	private String m_strCurPlaybackData;
	private int m_nChannel;
	
    private void initUI()
    {
    	lvPlaybackData=(ListView) this.findViewById(R.id.listViewPlaybackData);
    	lvPlaybackData.setOnItemClickListener(this);
    	// Reads calendarSegmentSelect, so onCreate must set that calendar up before calling
    	// initUI.
    	setRangeSelectButtonText();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playbackdataactivity);

        m_nChannel=this.getIntent().getIntExtra(PARAM_CHANNEL, 0);
        m_objConnector=NVRConnector.Instance();
        m_objConnector.addMessageListener(this);
        calendarSegmentSelect=Calendar.getInstance();
        calendarSegmentSelect.setTime(new Date());
        // Starts at 00:00:00 on the first of the current month at level 0, so the first request
        // covers the whole month.
        calendarSegmentSelect.set(calendarSegmentSelect.get(Calendar.YEAR),
        		                  calendarSegmentSelect.get(Calendar.MONTH), 1, 0, 0, 0);
        
        initUI();
        requestPlaybackData();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addMessageListener in onCreate.
		m_objConnector.remMessageListener(this);
	}

	@Override
	public void onBackPressed() {
		// Backing out still reports the result code, with value 0 in place of a playback time.
		Intent intent = new Intent();
		intent.putExtra("value", 0);
		setResult(RESPONSE_NVR_PLAYBACK_TIME_CODE, intent);
		finish();
	}
    
    @Override
    public void onConfigurationChanged (Configuration newConfig)
	{
    	m_objConnector.setVideoDisp(null); //suspend video
		super.onConfigurationChanged(newConfig);				
		// Rebinds the list view and rebuilds the rows from the cached segment string, without
		// sending a new request.
		initUI();
		buildSegmentData();
	}

    @Override
	public void nVRMsgEvent(NVRMsgEvent e) {
		if(e.getMessageID()==NVRMsgEvent.MessageID.NVR_MSG_PLAYBACK_DATA.ordinal())
        {
        	NVRMsgEvent.PlaybackData arg=(NVRMsgEvent.PlaybackData)e.getData();
        	// Stored before building, because buildSegmentData and every row view read this field.
        	m_strCurPlaybackData=arg.getSegData();
        	buildSegmentData();
        }
		else if(e.getMessageID()==NVRMsgEvent.MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal())
    	{
    		NVRMsgEvent.ConnectionArg arg=(NVRMsgEvent.ConnectionArg)e.getData();
    		if(arg.getStatus()==0) //disconnected
    		{
    			this.finish();
    		}
    	}		
	}
	private void requestPlaybackData()
	{
		int nSegCount=0;
		Calendar calendarEnd=Calendar.getInstance();
		if(m_nCurSegmentRange==0) //show segments in month
		{
			// getActualMaximum is the length of the selected month; buildSegmentData must use the
			// same count.
			nSegCount=calendarSegmentSelect.getActualMaximum(Calendar.DAY_OF_MONTH);
			// The range ends at the last second of the month's last day; for example, a 29-day
			// February gives 29 segments and ends on day 29 at 23:59:59.
			calendarEnd.set(calendarSegmentSelect.get(Calendar.YEAR),
			                calendarSegmentSelect.get(Calendar.MONTH), nSegCount, 23, 59, 59);
		}
		else if(m_nCurSegmentRange==1) //show segments in day
		{
			nSegCount=24;
			calendarEnd.set(calendarSegmentSelect.get(Calendar.YEAR),
                calendarSegmentSelect.get(Calendar.MONTH),
                calendarSegmentSelect.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
		}
		else if(m_nCurSegmentRange==2) //show segments in hour
		{
			nSegCount=60;
			calendarEnd.set(calendarSegmentSelect.get(Calendar.YEAR),
                calendarSegmentSelect.get(Calendar.MONTH),
                calendarSegmentSelect.get(Calendar.DAY_OF_MONTH),
                calendarSegmentSelect.get(Calendar.HOUR_OF_DAY),
                59, 59);
		}
		else if(m_nCurSegmentRange==3) //show segments in a minute
		{
			nSegCount=60;
			// The minute level ends exactly one minute after its start rather than at :59, for
			// example 10:15:00 to 10:16:00, split into 60 one-second segments.
			calendarEnd=(Calendar)calendarSegmentSelect.clone();
			calendarEnd.add(Calendar.MINUTE, 1);
		}
		// Both bounds become Unix seconds, cast to int, for the connector request.
		int tmStart=(int)(calendarSegmentSelect.getTime().getTime()/1000);
		int tmEnd=(int)(calendarEnd.getTime().getTime()/1000);
		m_objConnector.RequestPlaybackData(m_nChannel, tmStart, tmEnd, nSegCount);
	}
	private void buildSegmentData() {
    	int nSegs;
		int nLoopCount;
		
		// This count must equal the one used in requestPlaybackData; levels 2 and 3 both use 60.
		if(m_nCurSegmentRange==0) nSegs=calendarSegmentSelect.getActualMaximum(Calendar.DAY_OF_MONTH); //month
		else if(m_nCurSegmentRange==1) nSegs=24; //day
		else nSegs=60; //hour
		m_arraySegStrings=new String[nSegs];		
		// A reply of any other length, such as one meant for the previous level, is ignored and
		// the old list stays in place.
		if(m_strCurPlaybackData!=null && m_strCurPlaybackData.length()==nSegs) {
			int i=0;
			nLoopCount=nSegs;
			m_arraySegDate=null;
			// Days are numbered from 1, so the loop runs from 1 to nSegs and stores at i-1; a
			// 31-day month fills indices 0 to 30 with days 1 to 31.
			if(m_nCurSegmentRange==0) {
				i=1;
				nLoopCount++;
			}
			else if(m_nCurSegmentRange==3)
			{
				m_arraySegDate=new Date[nLoopCount];			
			}
			for(;i<nLoopCount;i++) {
				String strSeg;				
				if(m_nCurSegmentRange==0) {
					// Cloned so that building each row label leaves the shared start calendar
					// unchanged.
					Calendar day= (Calendar) calendarSegmentSelect.clone();
		    		day.set(Calendar.DATE, i); //Day from 1
					strSeg=String.format("%d/%02d/%02d",
							day.get(Calendar.YEAR),
							day.get(Calendar.MONTH)+1,
							day.get(Calendar.DAY_OF_MONTH));		    		
				}
				else if(m_nCurSegmentRange==1) //show hours of the day
				{
		    		Calendar hour= (Calendar) calendarSegmentSelect.clone();
		    		hour.set(Calendar.HOUR_OF_DAY, i);
		    		strSeg=String.format("%d/%02d/%02d %02d:00",
		    				hour.get(Calendar.YEAR),
		    				hour.get(Calendar.MONTH)+1,
		    				hour.get(Calendar.DAY_OF_MONTH),
		    				hour.get(Calendar.HOUR_OF_DAY));						
				}
				else if(m_nCurSegmentRange==2)
				{
		    		Calendar min= (Calendar) calendarSegmentSelect.clone();
		    		min.set(Calendar.MINUTE, i);	    		
		    		strSeg=String.format("%d/%02d/%02d %02d:%02d",
		    				min.get(Calendar.YEAR),
		    				min.get(Calendar.MONTH)+1,
		    				min.get(Calendar.DAY_OF_MONTH),
		    				min.get(Calendar.HOUR_OF_DAY),
		    				min.get(Calendar.MINUTE));
				}
				else if(m_nCurSegmentRange==3)
				{
					Calendar sec= (Calendar) calendarSegmentSelect.clone();
		    		sec.set(Calendar.SECOND, i);	    		
		    		strSeg=String.format("%d/%02d/%02d %02d:%02d:%02d",
		    				sec.get(Calendar.YEAR),
		    				sec.get(Calendar.MONTH)+1,
		    				sec.get(Calendar.DAY_OF_MONTH),
		    				sec.get(Calendar.HOUR_OF_DAY),
		    				sec.get(Calendar.MINUTE),
		    				sec.get(Calendar.SECOND));
		    		m_arraySegDate[i]=sec.getTime();
				}
				else strSeg="";
				if(m_nCurSegmentRange==0) m_arraySegStrings[i-1]=strSeg;
				else m_arraySegStrings[i]=strSeg;
			}
	        m_aaSegmentData=new ArrayAdapter<String>(this,
	        		android.R.layout.simple_list_item_1, m_arraySegStrings) {
	        	 @Override
	             public View getView(int position, View convertView, ViewGroup parent) {
	                 View rowView = super.getView(position, convertView, parent);

	                 // The row position indexes the same flag string, whose length matched the row
	                 // count when the list was built.
	                 char flag=m_strCurPlaybackData.charAt(position);
	                 
		                if (flag=='1') {
		                    rowView.setBackgroundColor(Color.DKGRAY);		                  
		                }
		                else {
		                	rowView.setBackgroundColor(Color.WHITE);
		                }
	                 
	                 return rowView;
	             }
	        };
	        lvPlaybackData.setAdapter(m_aaSegmentData);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long row) {
		if(m_strCurPlaybackData!=null) {
			// ArrayAdapter uses the position as the row id, so row is the segment index; clicks on
			// segments without data do nothing.
			if(m_strCurPlaybackData.charAt((int)row)=='1') { //Data exists
				 if(m_nCurSegmentRange==0) {
					// Row r is day r+1, because the month list puts day 1 at index 0.
					calendarSegmentSelect.set(Calendar.DATE, (int)row+1); //Day from 1				
					m_nCurSegmentRange=1;
				}
				 else if(m_nCurSegmentRange==1) {
					 calendarSegmentSelect.set(Calendar.HOUR_OF_DAY, (int)row);
					 m_nCurSegmentRange=2;
				}
				else if(m_nCurSegmentRange==2) {
					 calendarSegmentSelect.set(Calendar.MINUTE, (int)row);
					 m_nCurSegmentRange=3;
				}
				// Until the seconds arrive, the list still shows minutes and has no row times.
				else if(m_nCurSegmentRange==3 && m_arraySegDate!=null) {
					Intent intent = new Intent();
					// Returns the chosen second as Unix seconds in "value", then finishes without
					// sending another request.
					intent.putExtra("value", (int)(m_arraySegDate[(int)row].getTime()/1000));
					setResult(RESPONSE_NVR_PLAYBACK_TIME_CODE, intent);
					finish();
					return;
				}
	    		// Reached only after a level change; shows the new range and asks the connector
	    		// for its segments.
	    		setRangeSelectButtonText(); //request data
	    		requestPlaybackData();
	    	}
		}
	}

	/**
	 * Labels the button with the start of the current range, down to the precision of the level,
	 * such as year/month at level 0 or year/month/day hour:00 at level 2.
	 */
	private void setRangeSelectButtonText() {	
		Button button=(Button) this.findViewById(R.id.buttonPlaybackSegmentSelect);
		switch(m_nCurSegmentRange)
		{
		case 0:
			button.setText(String.format("%d/%d",					
				calendarSegmentSelect.get(Calendar.YEAR),
    			calendarSegmentSelect.get(Calendar.MONTH)+1));
			break;
		case 1:
			button.setText(String.format("%d/%d/%d",					
				calendarSegmentSelect.get(Calendar.YEAR),
    			calendarSegmentSelect.get(Calendar.MONTH)+1,
    			calendarSegmentSelect.get(Calendar.DATE)));
			break;
		case 2:
			button.setText(String.format("%d/%d/%d %d:00",					
				calendarSegmentSelect.get(Calendar.YEAR),
    			calendarSegmentSelect.get(Calendar.MONTH)+1,
    			calendarSegmentSelect.get(Calendar.DATE),
    			calendarSegmentSelect.get(Calendar.HOUR_OF_DAY)));
			break;
		case 3:
			button.setText(String.format("%d/%d/%d %d:%02d",					
				calendarSegmentSelect.get(Calendar.YEAR),
    			calendarSegmentSelect.get(Calendar.MONTH)+1,
    			calendarSegmentSelect.get(Calendar.DATE),
    			calendarSegmentSelect.get(Calendar.HOUR_OF_DAY),
    			calendarSegmentSelect.get(Calendar.MINUTE)));
			break;
		}
	}
	
	//----Button Events----
	public void onClick_SegmentBackSelect(View view)
	{
		// Month level has no wider range, so a date picker chooses another month and onDateSet
		// requests it; the lines after this branch also request the current month again right
		// away.
		if(m_nCurSegmentRange==0) {
			DatePickerDialog dialogDatePicker=new DatePickerDialog(this, this,
				calendarSegmentSelect.get(Calendar.YEAR), calendarSegmentSelect.get(Calendar.MONTH), 1);
			dialogDatePicker.show();
		}
		else if(m_nCurSegmentRange==1)
		{
			// Going up a level resets the field that the lower level had set, so the start points
			// at the beginning of the wider range.
			calendarSegmentSelect.set(Calendar.DATE, 1);
			m_nCurSegmentRange=0;
		}
		else if(m_nCurSegmentRange==2)
		{
			calendarSegmentSelect.set(Calendar.HOUR_OF_DAY, 0);
			m_nCurSegmentRange=1;
		}
		else if(m_nCurSegmentRange==3)
		{
			calendarSegmentSelect.set(Calendar.MINUTE, 0);
			m_nCurSegmentRange=2;
		}
		setRangeSelectButtonText(); //request data
		requestPlaybackData();
	}
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The day is forced to 1 whatever day was picked, because level 0 always starts on the
		// first of the month.
		calendarSegmentSelect.set(Calendar.YEAR, year);
		calendarSegmentSelect.set(Calendar.MONTH, monthOfYear);
		calendarSegmentSelect.set(Calendar.DAY_OF_MONTH, 1);
		m_nCurSegmentRange=0;
		
		setRangeSelectButtonText(); //request
		requestPlaybackData();	
	}
}
