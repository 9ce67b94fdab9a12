package com.jalsator.runtime;

import com.jalsator.runtime.security.ISecService;
import com.jalsator.runtime.security.SecurityResult;

import java.util.HashMap;

public class OMSecServiceHelper {

	private static ISecService sSecService = null;

	// Lock used for synchronized waiting on the sec service.
	private static Object sLock = new Object();

	// Wait until the secService exists.
	private static ISecService getSecService()
	{
		// Blocks until a non-null service is set. Interrupts are swallowed and the wait goes on.
		synchronized (sLock)
		{
			while(sSecService == null)
			{
				try
				{
					sLock.wait();
				}
				catch(InterruptedException error)
				{
				}
			}
			return sSecService;
		}
	}

	/**
	 * Called by the root application to communicate that we have
	 * successfully bound to the sec service.
	 * @param service The new service instance for sec service requests.
	 */
	public static void set(ISecService service) {
		// Setting null wakes no one, and later requests block until a non-null service arrives.
		synchronized (sLock)
		{
			// We want the caller to be able to set it back to null
			sSecService = service;

			// Only notify if non-null
			if(sSecService != null)
			{
				sLock.notifyAll();
			}
		}
	}

	// Currently methods are going to block until the sec service is available
	// or forever if it is not.

	public static Object add(HashMap<String, Object> properties)
	{
		return getSecService().addItem(properties);
	}

	public static Object copyMatching(HashMap<String, Object> query)
	{
		return getSecService().copyMatching(query);
	}

	/**
	 * Update security items.
	 * @param query A query dictionary that describes type and matching criteria.
	 * @param updateProperties The properties to be updated. The types must be consistent with the schema defined.
	 */
	public static SecurityResult update(HashMap<String, Object> query, HashMap<String, Object> updateProperties)
	{
		return getSecService().update(query, updateProperties);
	}

	/**
	 * Delete security items.
	 * @param query A query dictionary that describes type and matching criteria.
	 */
	public static SecurityResult delete(HashMap<String, Object> query)
	{
		return getSecService().delete(query);
	}
}
