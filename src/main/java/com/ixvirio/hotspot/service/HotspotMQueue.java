package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

/**
 * Hotspot message queue implementation.
 * 
 */
public class HotspotMQueue {

	/**
	 * Hotspot message queue message class.
	 */
	public static class HotspotMQueueMsg {
		int what;
		Object obj;
		int arg1;
		
		@Override
		public String toString()
		{
			return "... what="+what+" obj="+obj+" "+arg1;
		}
	}
	/**
	 * Tracking tag.
	 */    
	@SuppressWarnings("hiding")
	private static final String TAG="HotspotMQueue";
	
	/**
	 * Queued messages.
	 */
	ArrayList<HotspotMQueueMsg> mQueue = new ArrayList<HotspotMQueueMsg>();

	/**
	 * Dequeue message, waiting if the queue is empty.
	 * 
	 * @param timeoutMSecs wait timeout, -1 to wait indefinitely
	 * 
	 * @return msg
	 */
	public HotspotMQueueMsg dequeue(long timeoutMSecs)
	{
		HotspotMQueueMsg msg = null;
		
		synchronized(mQueue)
		{
			// There is a single wait, not a loop. A timeout or an early wakeup with the queue
			// still empty returns null.
			if (mQueue.size() < 1)
			{
				try
				{
					// -1 waits until notified. Note that wait(0) also waits indefinitely.
					if (timeoutMSecs == -1)
						mQueue.wait();
					else
						mQueue.wait(timeoutMSecs);
				}
				catch(InterruptedException e)
				{
					Hotspot.hotspotLog(TAG, "msgDequeue: interrupted... "+e);
					// Interruption returns null instead of a message.
					return(null);
				}
			}
			if (mQueue.size() > 0)
			{
				msg = mQueue.get(0);
				mQueue.remove(0);
			}
		}
		 
		Hotspot.hotspotLog(TAG, "Dequeued message "+msg);

		return(msg);
	}

	/**
	 * Enqueue message.
	 * 
	 * @param m
	 */
	public void enqueue(HotspotMQueueMsg m)
	{
		synchronized(mQueue) 
		{
			mQueue.add(m);
			// notify wakes one waiter, matching the one message added.
			mQueue.notify();
		}
	}
}
