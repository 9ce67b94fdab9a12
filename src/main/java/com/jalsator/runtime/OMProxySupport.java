/*
 * Reads the device's default HTTP proxy into a map keyed by the public key constants, or returns
 * null when none is set or the lookup fails. From API level 23 it asks ConnectivityManager for the
 * default ProxyInfo; earlier releases use the http.proxyHost and http.proxyPort system properties.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class OMProxySupport {
	// These are the keys for OMProxySupport.getHTTPProxyInfo
	public static final String HOST_KEY = "httpProxyHost";
	public static final String PORT_KEY = "httpProxyPort";
	public static final String EXCLUSIONLIST_KEY = "httpProxyExclusionList";
	
	public static HashMap<String, Object> getHTTPProxyInfo() {
		HashMap<String, Object> proxy = null;
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Context applicationContext = OMApplication.getApplicationContext();
				if(applicationContext == null)
				{
					Log.e("jalsator", "Could not get application context");
				}
				else
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
					{
						if(proxyInfo != null)
						{
							proxy = new HashMap<String, Object>();
							proxy.put(HOST_KEY, proxyInfo.getHost());
							proxy.put(PORT_KEY, new Integer(proxyInfo.getPort()));
							proxy.put(EXCLUSIONLIST_KEY, proxyInfo.getExclusionList());
						}
					}
				}
			}
			else
			{
				String host = System.getProperty("http.proxyHost");
	            String portStr = System.getProperty("http.proxyPort");
				// Both properties must be present; only host and port are stored, so maps built on
				// this path lack the exclusion list key.
				if((host != null) && (portStr != null))
				{
					int port = Integer.parseInt(portStr);
					proxy = new HashMap<String, Object>();
					proxy.put(HOST_KEY, host);
					proxy.put(PORT_KEY, new Integer(port));
				}
			}
		}
		catch(Exception error)
		{
			// Any exception, for instance a non-numeric port rejected by Integer.parseInt, is
			// logged and yields null, the same result as no proxy.
			Log.e("jalsator", "could not get proxy host error " + error.toString());
			proxy = null;
		}
        return proxy;
	}
}
