/*
 * Java side of the native SeenergyLibs library: one shared instance forwards commands such as
 * search, connect, playback, camera control and event queries to native methods, and owns the
 * MessageQueue that polls native messages and video frames. The constructor passes the device's
 * DNS servers to native code, calls Init, then creates the queue and registers its own listener,
 * which pushes each video frame to the attached VideoDisp and records its time. Other components
 * subscribe through addMessageListener and should unsubscribe when they finish.
 */
package mobile.android.seenergy.core;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NVRConnector {
    
    public static final int PCM_CHSTATUS_Disconnect = 0 ;
    public static final int PCM_CHSTATUS_Connect = 1;
    public static final int PCM_CHSTATUS_InRecord = 0x8 ;
    
    /**
     * Values repeat across constants (STOP and PAUSED are 0, PAUSE and FORWARD are 1), so a raw
     * int cannot tell them apart; read each by the argument it is passed in.
     */
    public static final int NCM_PLAY_BACKWARD         =  -1;	
    public static final int NCM_PLAY_PLAY_SINGLE      =  2;	
    public static final int NCM_PLAY_PLAY_FAST        =  4;
    public static final int NCM_PLAY_STOP        =  0;	
    public static final int NCM_PLAY_PAUSE       =  1;	
    public static final int NCM_PLAY_PAUSED       =  0;	
    public static final int NCM_PLAY_FORWARD          =     1;
    public static final int NCM_PLAY_PLAY_NORMAL         =   3;

    public static final int CAM_PTZ_PT = 0;
    public static final int CAM_PTZ_ZOOM = 1;

    public static final int CAM_MOVE_DIR_HOME = 0;
    public static final int CAM_MOVE_DIR_LEFT = 1;
    public static final int CAM_MOVE_DIR_RIGHT = 2;
    public static final int CAM_MOVE_DIR_UP = 3;
    public static final int CAM_MOVE_DIR_DOWN = 4;
    public static final int CAM_MOVE_DIR_UPLEFT = 5;
    public static final int CAM_MOVE_DIR_UPRIGHT = 6;
    public static final int CAM_MOVE_DIR_DOWNLEFT = 7;
    public static final int CAM_MOVE_DIR_DOWNRIGHT = 8;

    public static final int CAM_ZOOM_IN = 0;
    public static final int CAM_ZOOM_OUT = 1;
    
    public enum CAM_ZOOM_DIR
    {
    	CAM_ZOOM_DIR_IN,
    	CAM_ZOOM_DIR_OUT
    }
    
    // directions of event searching 
    public enum EVENT_SEARCH_DIR
    {
    	FORWARD,
    	BACKWARD
    }
    // ordering of event searching 
    public enum EVENT_SEARCH_ORDER
    {
    	DECEDING,
    	ASCEDING
    } 
    
    private static NVRConnector s_Instance = null;
    private MessageQueue m_messageQueue = null;
    private VideoDisp m_rVideoDisp = null;
    /**
     * Updated only by video frames that reach the internal listener while a VideoDisp is set.
     */
    private int m_nCurrentVideoTime = 0;

    public NVRConnector()
    {
    	try {
			// SystemProperties is reached by reflection, and get(String) is static, hence
			// invoke(null, ...); any failure is swallowed, and construction goes on with no DNS
			// servers added.
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
			Method method = SystemProperties.getMethod("get",String.class);
			ArrayList<String> servers = new ArrayList<String>();
  	        Log.v("[INFO]","Constructor NVR Connect!");
			for (String name : new String[] {"net.dns1", "net.dns2", "net.dns3", "net.dns4",}) {
	            String value = (String)method.invoke(null, name);
	            if (value != null && !"".equals(value) && !servers.contains(value)) {
	                servers.add(value);
	                AddDNSServers(value);
	                Log.v("[INFO]",value);
	            }
	        }
	    } catch (Exception ex) {
	        
	    } 
    	
    	
        // Native Init runs before the MessageQueue is built, because that constructor starts
        // polling GetQueuedMessage and ReadVideo.
        Init();
        m_messageQueue = new MessageQueue(this);
        m_messageQueue.addNVRMsgEventListener(nvrMsgListener);
    }
    
    /**
     * Lazily created on the first call without synchronization; that call's thread also constructs
     * the MessageQueue handlers, so it should come from a thread with a Looper.
     */
    public static NVRConnector Instance()
    {
    	if (s_Instance == null) 
			s_Instance = new NVRConnector();
    	
		return s_Instance;
	}
    
    /**
     * Passing null makes the internal listener ignore video frames, so the current video time
     * stops updating.
     */
    public void setVideoDisp(VideoDisp rVideoDisp)
    {
    	m_rVideoDisp = rVideoDisp;
    }
    
    
    public int getCurrentVideoTime()
    {
    	return m_nCurrentVideoTime;
    }
    
    public void addMessageListener(NVRMsgListener rListener)
    {
    	m_messageQueue.addNVRMsgEventListener(rListener) ;
    }

    public void remMessageListener(NVRMsgListener rListener)
    {
    	m_messageQueue.remNVRMsgEventListener(rListener);
    }
    
    static {
        // Runs when the class is first initialized, before any native method below can be called.
        System.loadLibrary("SeenergyLibs");
    }
    
    public native void DetectNVR(String szNVRIp, int nPort, String szNVRUser, String szPassword);
    public native void ConnectNVR(int nType,String szNVRIp, int nPort, String szNVRUser, String szPassword);
    public native void DisconnectNVR();
    public native void SearchStart();
    public native int GetUserAuthority();
    public native int ConnectVideo(int nChannel, int nStream);
    public native int DisconnectVideo(int nChannel, int nStream);
    public native int ConnectAudio(int nChannel, int nStream);
    public native int DisconnectAudio(int nChannel, int nStream);
    public native int GetChannelSettings();
    public native int GetChannelStatesNotify();
    public native int CameraAction(int nChannel, int nAction, int nPar1, int nPar2);
    public native int PlaybackAddChannel(int nGroup, int nChannel);
    public native int PlaybackRemoveChannel(int nGroup, int nChannel);
    public native int PlaybackRemoveGroup(int nGroup);
    public native int PlaybackControl(int nGroup, int nControl, int nDirection, int nTime);
    public native int QueryEvents(int[] arnChannels, int nTimeStart, int nNum, int nDirection, int nOrder);
    public native int RequestPlayback();
    public native int RequestPlaybackData(int nChannel, int nTimeStart, int nTimeStop, int nSegCount);
    public native void Init();
    /**
     * MessageQueue treats a null return as an empty queue and stops draining until its next poll.
     */
    public native NVRMessageItem GetQueuedMessage();
    public native byte[] ReadVideo(int[] arRect);
    public native void AddDNSServers(String szDnsServers);
    
    /**
     * Called on the MessageQueue's thread; it reads the frame size and time from the event's
     * VideoData and hands the pixels to the display.
     */
    private NVRMsgListener nvrMsgListener = new NVRMsgListener()
    {
		public void nVRMsgEvent(NVRMsgEvent e) {
			if(e.getMessageID() == NVRMsgEvent.MessageID.NVR_MSG_VIDEO_DATA.ordinal()	&& m_rVideoDisp!=null )
			{
				//update video frame
				NVRMsgEvent.VideoData arg = (NVRMsgEvent.VideoData)e.getData();
				m_rVideoDisp.setVideoData(arg.getData(), arg.getWidth(), arg.getHeight());
				m_nCurrentVideoTime = arg.getTime();				
			}
		}
    	
    };


}
