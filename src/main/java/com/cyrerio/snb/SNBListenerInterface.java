/*
 * Receives each finished incoming request whose namespace it was registered for with
 * SNB.addListener.
 */
package com.cyrerio.snb;

public interface SNBListenerInterface
{
	public void receiveSNBRequest(SNBRequest request);
}
