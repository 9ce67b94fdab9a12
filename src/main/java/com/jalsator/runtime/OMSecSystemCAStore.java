/*
 * Walks the Android CA key store and passes each non-system certificate's encoded bytes to native
 * code through nativeReturnCertificate, with the caller's context pointer. Aliases starting with
 * "system:" are skipped; "user:" and unrecognised aliases are both returned.
 */
package com.jalsator.runtime;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class OMSecSystemCAStore {
	public static native void nativeReturnCertificate(long contextPtr, byte[] encoded);
	
	private final static String PREFIX_USER = "user:";
	private final static String PREFIX_SYSTEM = "system:";
	
	private static final boolean isUser(String alias) {
		return alias.startsWith(PREFIX_USER);
	}
	private static final boolean isSystem(String alias) {
		return alias.startsWith(PREFIX_SYSTEM);
	}	
	public static boolean iterateUserCerts(long ctxPtr) {
		boolean success = false;
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			if (ks != null) {
				ks.load(null);
				Enumeration<String> aliases = ks.aliases();
				while(aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					if(isSystem(alias)) {
						// System is addressed separately.
						continue;
					}
					if (!isUser(alias)) {
						Log.w("jalsator", "loading certs with unknown alias: "
								+ alias);
					}
					// handle both user and unknown aliases
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
					{
							// A certificate that fails to encode or be delivered is logged, and
							// iteration moves on to the next alias.
							try
							{
								byte[] encodedBytes = cert.getEncoded();
								nativeReturnCertificate(ctxPtr, encodedBytes);
							}
							catch(Exception ee)
							{
								Log.w("jalsator", "Error for cert " + alias + " "
										+ ee.toString());
							}
					}
				}
				// Success means every alias was visited, even if some certificates failed; a
				// failure to get or load the store returns false.
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

}
