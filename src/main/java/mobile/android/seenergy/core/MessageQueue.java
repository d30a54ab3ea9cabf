/*
 * Polls the native connector on the thread that built it and hands each result to every registered
 * listener. updateTimer drains all queued native messages every 20 ms, wrapping each in an
 * NVRMsgEvent; updateVideoTimer reads at most one video frame every 10 ms. Both runnables repost
 * themselves, so polling continues for as long as the handler's thread runs.
 */
package mobile.android.seenergy.core;

import android.os.Handler;
import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class MessageQueue {
	private Runnable updateTimer = new Runnable()
	{
		public void run()
		{	
			
			// drain all queued messages, then poll again later
			while (true) 
			{
				NVRMessageItem item = m_rConnector.GetQueuedMessage(); 
				if (item==null) 
					break;
				
				// A failing message is logged and skipped, so the loop goes on draining and the
				// runnable still reposts itself.
				try{
				NVRMsgEvent e = new NVRMsgEvent(this,item.getMessageID(),item.getData());
				notifyEvent(e);
				}
				catch(NVRMsgEvent.MessageParseErrorException me)
				{
					Log.w("MessageQueue","parsing event failed, ignore");
				}
				catch(Exception exc)
				{
					Log.w("NVRViewer",exc.toString());
				}
			}
			
			handler.postDelayed(this, 20);
		}
	};
	
	private Runnable updateVideoTimer = new Runnable()
	{
		public void run()
		{	
			// ReadVideo fills these three values, which are passed in order to the event
			// constructor together with the frame.
			int[] rect=new int[3];
			byte[] pVideoFrame = m_rConnector.ReadVideo(rect);
			if(pVideoFrame!=null)
			{				
				NVRMsgEvent e = new NVRMsgEvent(this,NVRMsgEvent.MessageID.NVR_MSG_VIDEO_DATA.ordinal(),pVideoFrame,rect[0],rect[1],rect[2]);
				notifyEvent(e);
			}
			
			handler.postDelayed(this, 10);
		}
	};
	
	private Vector<NVRMsgListener> repository = new Vector<NVRMsgListener>();
	/**
	 * Handlers bind to the Looper of the constructing thread, so the queue must be built on a
	 * thread that has one, and every listener is called on that thread.
	 */
	private Handler handler = new Handler();
	private Handler handlerVideoFrames = new Handler();
	private NVRConnector m_rConnector = null;
	
	public MessageQueue(NVRConnector rConnector)
	{
		m_rConnector = rConnector;
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 20);
        
        handlerVideoFrames.removeCallbacks(updateVideoTimer);
        handlerVideoFrames.postDelayed(updateVideoTimer, 10);
	}
	
    public void init() 
    {
    }
    
	/**
	 * Adding the same listener twice makes notifyEvent call it twice per event.
	 */
	public synchronized void addNVRMsgEventListener(NVRMsgListener l) {
		repository.add(l);
	}
	
	public synchronized void remNVRMsgEventListener(NVRMsgListener l) {
		repository.remove(l);
	}
	
	private void notifyEvent(NVRMsgEvent e)
	{
		// Listeners are called one after another in registration order; one that throws stops the
		// rest for that event.
		Enumeration<NVRMsgListener> enumListener = repository.elements();
		while(enumListener.hasMoreElements())
		{
			NVRMsgListener l = enumListener.nextElement();
			l.nVRMsgEvent(e);
		}
	}

}
