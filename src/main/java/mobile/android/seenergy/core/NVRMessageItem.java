/*
 * Carries one queued native message, a numeric id with string fields, as returned by
 * GetQueuedMessage and wrapped by MessageQueue.
 */
package mobile.android.seenergy.core;

public class NVRMessageItem {
	private int m_nMessage;
	private String[] m_vecData;
	
	public void init()
	{
	}
	
	public int getMessageID() 
	{
		return m_nMessage;
	}
	
	public String[] getData() 
	{
		return m_vecData;
	}
}
