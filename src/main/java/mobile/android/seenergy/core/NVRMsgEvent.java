/*
 * Carries one message from the NVR layer as a java.util.EventObject and turns its string fields
 * into a typed payload. The string-array constructor stores the message number and the fields,
 * then parseEvent builds the inner argument class whose MessageID ordinal matches that number.
 * getData returns that object, and a caller has to cast it according to getMessageID. Each
 * argument class checks its field count first and throws MessageParseErrorException on a mismatch,
 * then converts fields with Integer.parseInt; device and channel names also pass through
 * unescapeString to undo %uXXXX escapes. Video frames skip parsing and are wrapped directly in
 * VideoData by the byte-array constructor.
 */
package mobile.android.seenergy.core;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.EventObject;

public class NVRMsgEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Message number as received; parseEvent compares it against MessageID ordinals.
	 */
	private int m_nMessage;
	/**
	 * Raw fields from the string constructor; the video constructor leaves this null.
	 */
	private String []m_vecData;
	/**
	 * Parsed payload; stays null when the message number matches none of the cases in parseEvent.
	 */
	private Object m_rData = null;
	
	/**
	 * Maps one hex digit of either case to 0..15, so both 'b' and 'B' give 11.
	 */
	private static int tool_unhex(char hex)
	{
	    if( hex >= '0' && hex <= '9' )
	        return hex-'0';
	    else if( hex >= 'A' && hex <= 'F' )
	        return hex-'A'+10;
	    else
	        return hex-'a'+10;
	}

	/**
	 * Rebuilds a string in which characters were written as %uXXXX, collecting one UTF-16 code
	 * unit per input character or escape in wstr and then decoding those units as big-endian
	 * bytes.
	 */
	private static String unescapeString(String sOrg)
	{
	    char []s = new char[sOrg.length()];
	    sOrg.getChars(0, sOrg.length(), s, 0);
	    int w = 0;
	    int []wstr = new int[s.length];
	    // ii is the read position in s and lii the number of code units written to wstr, which can
	    // only be shorter than the input.
	    int ii = 0, lii = 0;
	    boolean bNoEscape = true;
	    
	    Log.v("original string", sOrg);
	    for(ii = 0; ii < s.length; ii++)
	    {
	        if(s[ii] == '%')
	        {
	            // A %u escape consumes six characters and its four hex digits form one code unit,
	            // so "%u00E9" gives 0x00E9.
	            if(ii + 1 < s.length && s[ii+1] == 'u')
	            {
	                ii++;
	                ii++;
	                if(ii < s.length)
	                    w = tool_unhex(s[ii]) << 12;
	                ii++;
	                if(ii < s.length)
	                    w += tool_unhex(s[ii]) << 8;
	                ii++;
	                if(ii < s.length)
	                    w += tool_unhex(s[ii]) << 4;
	                ii++;
	                if(ii < s.length)
	                    w += tool_unhex(s[ii]);
	            }
	            else
	                w = '%'; // a percent sign that starts no escape stays as it is
	            
	            // Each escape or lone percent sign adds exactly one code unit, and the flag makes
	            // the string get rebuilt.
	            wstr[lii++] = w;
	            bNoEscape = false;
	        }
	        else
	            wstr[lii++] = s[ii];
	    }
	    
	    // Input without any percent sign is returned as the same object, untouched.
	    if( ! bNoEscape )
	    {
	        // Each code unit becomes two bytes, high byte first: "A%u00E9" gives units 0x41 and
	        // 0xE9, and bytes 00 41 00 E9.
	        byte pBytes[] = new byte[lii * 2];
	        
	        for(int i = 0; i < lii; i++)
	        {
	        	pBytes[i*2] = (byte)(wstr[i] >> 8);
	        	pBytes[i*2+1] = (byte)(wstr[i] & 0xFF);
	        }
	        
	        // With no byte-order mark the UTF-16 decoder reads big-endian, which matches the
	        // high-byte-first layout above, so the example decodes to "Aé".
	        sOrg = new String(pBytes, Charset.forName("UTF-16"));
	    }
	    
	    return sOrg;
	}
	
	/**
	 * Thrown by every parsing argument class when the field count does not fit its layout;
	 * non-numeric fields raise NumberFormatException from Integer.parseInt instead.
	 */
	public class MessageParseErrorException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
	
	public class ConnectionArg
	{
		private int m_nStatus;
		
		/**
		 * Expects exactly one field, the numeric connection status.
		 */
		ConnectionArg(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length != 1)
				throw new MessageParseErrorException();
			
			m_nStatus = Integer.parseInt(pParseData[0]);
		}
		
		public int getStatus()
		{
			return m_nStatus;
		}
	}
	
	public class SearchResultArg
	{
		public class DeviceInfo
		{
			public String m_strIP;
			public int m_nPort;
			public String m_strDeviceName;
			public String m_strModel;
			public String m_strBrand;
		};
		
		private int m_nDeviceCount = 0;
		private DeviceInfo[] m_pDevices = null;
		
		/**
		 * Layout is a device count followed by five fields per device: IP, port, name, model and
		 * brand, so 11 fields describe 2 devices.
		 */
		SearchResultArg(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length < 1)
				throw new MessageParseErrorException();
			
			m_nDeviceCount = Integer.parseInt(pParseData[0]);
			
			// The bound on the count is tested before 5 * count is formed, so a huge count cannot
			// overflow int and wrap around to equal the field count.
			if(m_nDeviceCount < 0 || m_nDeviceCount > (pParseData.length - 1) / 5 || pParseData.length != 5 * m_nDeviceCount + 1)
				throw new MessageParseErrorException();
			
			m_pDevices = new DeviceInfo[m_nDeviceCount];
			
			for(int i = 0; i < m_nDeviceCount; i++) {
				m_pDevices[i] = new DeviceInfo();
				m_pDevices[i].m_strIP          = pParseData[5*i+1+0];
				m_pDevices[i].m_nPort          = Integer.parseInt(pParseData[5*i+1+1]);
				// Only the device name is unescaped; the other text fields are kept exactly as
				// received.
				m_pDevices[i].m_strDeviceName  = unescapeString(pParseData[5*i+1+2]);
				m_pDevices[i].m_strModel       = pParseData[5*i+1+3];
				m_pDevices[i].m_strBrand       = pParseData[5*i+1+4];
			}
		}
		
		public int getDeviceCount()
		{
			return m_nDeviceCount;
		}
		
		public DeviceInfo[] getDevices()
		{
			return m_pDevices;
		}
	}

	public class DetectNVRArg
	{
		private String m_strIP;
		private int m_nPort;
		private int m_nStreamingPort;
		private int m_nType;
		
		/**
		 * Expects exactly four fields in the order IP, port, streaming port and type.
		 */
		DetectNVRArg(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length != 4)
				throw new MessageParseErrorException();
			
			m_strIP = pParseData[0];
			m_nPort = Integer.parseInt(pParseData[1]);
			m_nStreamingPort = Integer.parseInt(pParseData[2]);
			m_nType = Integer.parseInt(pParseData[3]);
		}
		
		public String getIP()
		{
			return m_strIP;
		}
		
		public int getPort()
		{
			return m_nPort;
		}
		
		public int getStreamingPort()
		{
			return m_nStreamingPort;
		}
		
		public int getType()
		{
			return m_nType;
		}
	}
	
	public class ChannelSettings
	{
		public class ChannelInfo
		{
			public int m_nChannel;
			public String m_strName;
			public String m_strIP;
			public int m_nPort;
			public int m_nAudioIn;
			public int m_nPTZ;
		};
		
		private int m_nCount = 0;
		private ChannelInfo[] m_pChannels = null;
		
		/**
		 * Layout is a channel count followed by six fields per channel: channel number, name, IP,
		 * port, audio-in and PTZ, so 13 fields describe 2 channels; the count check mirrors the
		 * one in SearchResultArg.
		 */
		ChannelSettings(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length < 1)
				throw new MessageParseErrorException();
			
			m_nCount = Integer.parseInt(pParseData[0]);
			
			if(m_nCount < 0 || m_nCount > (pParseData.length - 1) / 6 || pParseData.length != 6 * m_nCount + 1)
				throw new MessageParseErrorException();
			
			m_pChannels = new ChannelInfo[m_nCount];
			
			for(int i = 0; i < m_nCount; i++) {
				m_pChannels[i] = new ChannelInfo();
				m_pChannels[i].m_nChannel   = Integer.parseInt(pParseData[6*i+1+0]);
				m_pChannels[i].m_strName    = unescapeString(pParseData[6*i+1+1]);
				m_pChannels[i].m_strIP      = pParseData[6*i+1+2];
				m_pChannels[i].m_nPort      = Integer.parseInt(pParseData[6*i+1+3]);
				m_pChannels[i].m_nAudioIn   = Integer.parseInt(pParseData[6*i+1+4]);
				m_pChannels[i].m_nPTZ       = Integer.parseInt(pParseData[6*i+1+5]);
			}
		}
		
		public int getCount()
		{
			return m_nCount;
		}
		
		public ChannelInfo[] getChannels()
		{
			return m_pChannels;
		}
	}
	
	public class UserAuthority
	{
		private int[] m_pLive;
		private int[] m_pAudio;
		private int[] m_pPlayback;
		private int[] m_pPlaybackAudio;
		private int[] m_pPTZ;
		
		/**
		 * Expects exactly five comma-separated lists, one each for live, audio, playback, playback
		 * audio and PTZ.
		 */
		public UserAuthority(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length != 5)
				throw new MessageParseErrorException();

			m_pLive = parseAuthorityString(pParseData[0]);
			m_pAudio = parseAuthorityString(pParseData[1]);
			m_pPlayback = parseAuthorityString(pParseData[2]);
			m_pPlaybackAudio = parseAuthorityString(pParseData[3]);
			m_pPTZ = parseAuthorityString(pParseData[4]);
		}
		
		/**
		 * Turns a list of 1-based channel numbers into 64 flags, so "1,3" sets entries 0 and 2 to
		 * 1 and leaves the rest 0.
		 */
		private int[] parseAuthorityString(String strAuthority)
		{
			int[] arrayRet = new int[64];
			
			for(int i = 0; i < arrayRet.length; i++)
				arrayRet[i] = 0;
			
			// An empty list leaves all flags zero; splitting it would yield one empty item that
			// Integer.parseInt rejects.
			if(! strAuthority.isEmpty())
			{
				String[] array = strAuthority.split(",");
	
				for(int j = 0; j < array.length; j++)
				{
					// Numbers outside 1..64 are ignored, while a non-numeric item throws
					// NumberFormatException out of the constructor.
					int nIndex = Integer.parseInt(array[j]) - 1;
					if (nIndex >= 0 && nIndex < arrayRet.length)
						arrayRet[nIndex] = 1;
				}
			}
			
			return arrayRet;
		}
		
		public int[] getLiveAuthority()
		{
			return m_pLive;
		}

		public int[] getAudioAuthority()
		{
			return m_pAudio;
		}
		
		public int[] getPlaybackAuthority()
		{
			return m_pPlayback;
		}
		
		public int[] getPlaybackAudioAuthority()
		{
			return m_pPlaybackAudio;
		}
		
		public int[] getPTZAuthority()
		{
			return m_pPTZ;
		}
	}
	
	public class EventQueryResult
	{
		public class EventRecords
		{
			public int m_nChannel;
			public Date m_dateTime;
			public int m_nType;
			public int m_nIndex;
		}
		
		private int m_nCount = 0;
		private EventRecords[] m_pEvents = null;
		
		/**
		 * Layout is an event count followed by four fields per event: channel, time in seconds,
		 * type and index, checked the same way as in SearchResultArg.
		 */
		public EventQueryResult(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length < 1)
				throw new MessageParseErrorException();
			
			m_nCount = Integer.parseInt(pParseData[0]);
			
			if(m_nCount < 0 || m_nCount > (pParseData.length - 1) / 4 || pParseData.length != 4 * m_nCount + 1)
				throw new MessageParseErrorException();

			m_pEvents = new EventRecords[m_nCount];
			
			for(int i = 0; i < m_nCount; i++) {
				m_pEvents[i] = new EventRecords();
				m_pEvents[i].m_nChannel   = Integer.parseInt(pParseData[4*i+1+0]);
				
				// Time is given in seconds since January 1, 1970
				m_pEvents[i].m_dateTime = new Date(Integer.parseInt(pParseData[4*i+1+1]) * 1000L);
				
				m_pEvents[i].m_nType = Integer.parseInt(pParseData[4*i+1+2]);
				m_pEvents[i].m_nIndex = Integer.parseInt(pParseData[4*i+1+3]);
			}
		}
		
		public int getCount()
		{
			return m_nCount;
		}
		
		public EventRecords[] getRecords()
		{
			return m_pEvents;
		}
	}
	
	public class PlaybackGroup
	{
		private int m_nGroupID;
		
		public PlaybackGroup(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length != 1)
				throw new MessageParseErrorException();

			m_nGroupID = Integer.parseInt(pParseData[0]);
		}
		
		public int getGroupID()
		{
			return m_nGroupID;
		}
	}
	
	public class PlaybackData
	{
		private int m_nChannel;
		private int m_nSegCount;
		private int m_tmFrom;
		private int m_tmTo;
		private String m_strSegData;
		
		/**
		 * Expects exactly five fields: channel, segment count, start and end times in seconds, and
		 * the segment data kept as a raw string.
		 */
		public PlaybackData(String []pParseData) throws MessageParseErrorException
		{
			if(pParseData.length != 5)
				throw new MessageParseErrorException();

			m_nChannel = Integer.parseInt(pParseData[0]);
			m_nSegCount = Integer.parseInt(pParseData[1]);
			m_tmFrom = Integer.parseInt(pParseData[2]);
			m_tmTo = Integer.parseInt(pParseData[3]);
			m_strSegData = pParseData[4];
		}
		
		public int getChannel()
		{
			return m_nChannel;
		}
		
		public int getSegCount()
		{
			return m_nSegCount;
		}
		
		/**
		 * Multiplying by 1000L widens to long first; 2,000,000,000 seconds times 1000 would
		 * overflow an int.
		 */
		public Date getFrom()
		{
			return new Date(m_tmFrom * 1000L);
		}
		
		public Date getTo()
		{
			return new Date(m_tmTo * 1000L);
		}
		
		public String getSegData()
		{
			return m_strSegData;
		}
	}

	public class ChannelStateChange {
		int		m_nChannel;
		int		m_nChStatus;
		int		m_nFps;
		
		/**
		 * Expects exactly three numeric fields: channel, channel status and frame rate.
		 */
		public ChannelStateChange(String []pParseData) throws MessageParseErrorException {
			if(pParseData.length != 3)
				throw new MessageParseErrorException();
			m_nChannel = Integer.parseInt(pParseData[0]);
			m_nChStatus = Integer.parseInt(pParseData[1]);
			m_nFps = Integer.parseInt(pParseData[2]);
		}
		
		public int getChannel() {
			return m_nChannel;
		}
		public int getState() {
			return m_nChStatus;
		}
		public int getFPS() {
			return m_nFps;
		}
	}
	
	/**
	 * Holds a decoded frame; the byte array is stored as passed, not copied.
	 */
	public class VideoData
	{
		private byte[] m_pData;
		private int m_nWidth;
		private int m_nHeight;
		private int m_nVideoTime;
		
		public VideoData(byte[] pData, int w, int h, int t) {
			m_pData = pData;
			m_nWidth = w;
			m_nHeight = h;
			m_nVideoTime = t;
		}
		
		public byte[] getData()
		{
			return m_pData;
		}
		
		public int getWidth()
		{
			return m_nWidth;
		}
		
		public int getHeight()
		{
			return m_nHeight;
		}
		public int getTime()
		{
			return m_nVideoTime;
		}
	}

	/**
	 * parseEvent matches message numbers against these ordinals, so reordering or inserting
	 * constants changes how incoming numbers are decoded.
	 */
	public enum MessageID {
		NVR_MSG_CONNECTION_CHANGE,
		NVR_MSG_SEARCH_CALLBACK,
		NVR_MSG_DETECT_NVR,
		NVR_MSG_CHANNEL_SETTINGS,
		NVR_MSG_USER_AUTHORITY,
		NVR_MSG_SEARCH_EVENT,
		NVR_MSG_PLAYBACK_GROUP,
		NVR_MSG_PLAYBACK_DATA,
		NVR_MSG_CHANNEL_STATE_CHANGE,
		NVR_MSG_VIDEO_DATA,
	};

	/**
	 * Parsing runs inside the constructor, so a malformed message throws and no event object is
	 * created.
	 */
	public NVRMsgEvent(Object source, int nMsg, String []data) throws Exception {
		super(source);
		
		m_nMessage = nMsg;
		m_vecData = data;
		parseEvent();
	}
	
	/**
	 * Video frames need no parsing; the raw buffer, size and time go straight into VideoData.
	 */
	public NVRMsgEvent(Object source, int nMsg, byte[] pData, int w, int h, int t) {
		super(source);
		
		m_nMessage = nMsg;
		m_rData = new VideoData(pData, w, h, t);
	}
	
	public int getMessageID() {
		return m_nMessage;
	}
	
	public Object getData() {
		return m_rData;
	}
	
	/**
	 * A message number with no case here, including the video-data one, leaves the payload null.
	 */
	private void parseEvent() throws MessageParseErrorException {
		if(m_nMessage == MessageID.NVR_MSG_CONNECTION_CHANGE.ordinal())
			m_rData = new ConnectionArg(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_SEARCH_CALLBACK.ordinal())
			m_rData = new SearchResultArg(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_DETECT_NVR.ordinal())
			m_rData = new DetectNVRArg(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_CHANNEL_SETTINGS.ordinal())
			m_rData = new ChannelSettings(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_USER_AUTHORITY.ordinal())
			m_rData = new UserAuthority(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_SEARCH_EVENT.ordinal())
			m_rData = new EventQueryResult(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_PLAYBACK_GROUP.ordinal())
			m_rData = new PlaybackGroup(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_PLAYBACK_DATA.ordinal())
			m_rData = new PlaybackData(m_vecData);
		else if(m_nMessage == MessageID.NVR_MSG_CHANNEL_STATE_CHANGE.ordinal())
			m_rData = new ChannelStateChange(m_vecData);
	}
}
