/*
 * Carries typed name-value requests between Java and native code in both directions through one
 * shared instance. Outgoing, createRequest allocates an id and announces it natively, addParameter
 * sends each value as a type tag ("s", "b" or "n") plus a string, and sendRequest closes it.
 * Incoming, native code calls receiveCreateRequest, receiveAddParameter and receiveSendRequest in
 * that order. The request waits in receivedRequests under its id until it is sent, then goes to
 * the listener for its namespace and is dropped.
 */
package com.cyrerio.snb;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SNB
{
	/**
	 * Only grows, so the first id is snb_request_java_1, then snb_request_java_2, and so on.
	 */
	public		 int nRequestCounter = 0;
	public		 String sDefaultNamespace = "default";

	/**
	 * Null until the first addReceivedRequest, and keyed by request id. Holds requests whose
	 * receiveSendRequest has not arrived yet.
	 */
	protected	 HashMap<String, SNBRequest> receivedRequests;
	/**
	 * Null until the first addListener, and keyed by namespace, so each namespace has at most one
	 * listener.
	 */
	protected	 HashMap<String, SNBListenerInterface> listeners;

	private static final boolean DEBUG = false;
	public final static String LOG_TAG = "SNB-JAVA";

	private static SNB instance = null;

	private SNB()
	{

	}

	public static SNB getInstance() {
		if(instance == null)
		{
			instance = new SNB();
		}
		return instance;
	}

	public String getNewRequestId()
	{
		nRequestCounter++;
		return "snb_request_java_"+nRequestCounter;
	}

	public String createRequest(String namespace)
	{
		// The id is passed to the native side and returned, so later addParameter and sendRequest
		// calls can name the same request.
		String sRequestId = getNewRequestId();
		if(namespace == null) namespace = sDefaultNamespace;

		this.createRequestCallback(namespace, sRequestId);

		return sRequestId;
	}

	public native void createRequestCallback(String namespace, String requestID);


	public void addStringParameter(String requestID, String name, String value) throws Exception {
		addParameter(requestID, name, "s", value);
	}

	public void addBooleanParameter(String requestID, String name, Boolean value) throws Exception {
		// Booleans travel as "1" or "0", and a null Boolean throws NullPointerException on
		// unboxing.
		if(value) addParameter(requestID, name, "b", "1");
		else	  addParameter(requestID, name, "b", "0");
	}

	public void addNumberParameter(String requestID, String name, float value) throws Exception {
		addParameter(requestID, name, "n", Float.toString(value));
	}
	public void addNumberParameter(String requestID, String name, double value) throws Exception {
		getInstance().log("Warning: ShiVa may not handle double numbers properly due to its number type (float) limitations.");
		addParameter(requestID, name, "n", Double.toString(value));
	}

	public void addNumberParameter(String requestID, String name, int value) throws Exception {
		addParameter(requestID, name, "n", Integer.toString(value));
	}

	/**
	 * Only requestID, name and type are checked, so a null value or an empty name still reaches
	 * the native side.
	 */
	protected void addParameter(String requestID, String name, String type, String value) throws Exception
	{
		if(requestID == null)
		{
			throw new Exception("SNB.addParameter() - 'requestId' is missing.");
		}
		if(name == null)
		{
			throw new Exception("SNB.addParameter() - 'name' is missing.");
		}
		if(type == null || type.length() == 0)
		{
			throw new Exception("SNB.addParameter() - 'type' is missing.");
		}

		addParameterCallback(requestID, name, type, value);
	}

	public native void addParameterCallback(String requestID, String name, String type, String value);

	public void sendRequest(String requestID) throws Exception {
		if(requestID == null)
		{
			throw new Exception("SNB.sendRequest() - 'requestId' is missing.");
		}
		sendRequestCallback(requestID);
	}

	public native void sendRequestCallback(String requestID);


	public void sendRequest(SNBRequest request) throws Exception
	{
		// A fresh id replaces any id the request already had.
		String sRequestID = createRequest(request.getNamespace());
		request.setRequestId(sRequestID);

		if(request.getParameters() != null && request.getParameters().size() > 0)
		{
			Iterator<Map.Entry<String, SNBRequestParameter>> it = request.getParameters().entrySet().iterator();
			while(it.hasNext())
			{
				SNBRequestParameter parameter = it.next().getValue();

				// Parameters with any other type tag are skipped without error.
				if(parameter.getType().equals("s")) addStringParameter(request.getRequestId(), parameter.getName(), parameter.getStringValue());
				if(parameter.getType().equals("b")) addBooleanParameter(request.getRequestId(), parameter.getName(), parameter.getBooleanValue());
				// Numbers are re-parsed as float, so the float overload is used, and a stored
				// "0.1000000001" is sent as "0.1".
				if(parameter.getType().equals("n")) addNumberParameter(request.getRequestId(), parameter.getName(), parameter.getNumberValue());
			}
		}

		sendRequest(request.getRequestId());

	}

	public static void receiveCreateRequest(String namespace, String requestID)
	{
		getInstance().log("receiveCreateRequest('" + namespace + "','" + requestID + "')");

		// Starts with an empty parameter map, which receiveAddParameter fills before
		// receiveSendRequest finishes it.
		SNBRequest request = new SNBRequest(namespace, null, requestID);
		getInstance().addReceivedRequest(request);
	}

	public static void receiveAddParameter(String requestID, String name, String type, String value) throws Exception
	{
		getInstance().log("receiveAddParameter('" + requestID + "','" + name + "','" + type + "','" + value + "')");

		// Requires receiveCreateRequest for this id first; otherwise the map or the request is
		// null and this throws NullPointerException.
		SNBRequest r = getInstance().receivedRequests.get(requestID);
		r.addTypedParameter(name, type, value);
	}

	public static void receiveSendRequest(String requestID) throws Exception
	{
		getInstance().log("receiveSendRequest('" + requestID + "')");

		// An unknown id gives null, and finishReceivedRequest then throws NullPointerException
		// while building its log text.
		SNBRequest r = getInstance().receivedRequests.get(requestID);
		getInstance().finishReceivedRequest(r);
	}

	public void log(String s)
	{
		if(DEBUG) Log.i(LOG_TAG, s);
	}

	public void logE(String s)
	{
		// Unlike log, this is not gated by DEBUG, so the listener-replacement warning is always
		// written.
		Log.e(LOG_TAG, s);
	}


	public void addReceivedRequest(SNBRequest r)
	{
		if(receivedRequests == null) receivedRequests = new HashMap();
		receivedRequests.put(r.getRequestId(), r);
	}


	public void removeReceivedRequest(SNBRequest r)
	{
		if(receivedRequests != null) receivedRequests.remove(r.getRequestId());
	}


	public void addListener(String namespace, SNBListenerInterface listener)
	{
		if(listeners == null) listeners = new HashMap();

		if(listeners.containsKey(namespace))
		{
			logE("Each namespace can only have one listener at the same time. Listener '"+listeners.get(namespace)+"' will be replaced.");
		}

		listeners.put(namespace, listener);
	}

	public void removeListener(String namespace)
	{
		if(listeners != null) listeners.remove(namespace);
	}

	public void finishReceivedRequest(SNBRequest request)
	{
		log("finishReceivedRequest('" + request.getRequestId() + "')");

		// Returning here skips marking and removal, so with no listeners the request stays in
		// receivedRequests.
		if(listeners == null || listeners.size() == 0) return;

		Iterator<Map.Entry<String, SNBListenerInterface>> it = listeners.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, SNBListenerInterface> item = it.next();

			// A null namespace never matches, and an already finished request is not delivered
			// again.
			if(item.getKey().equals(request.getNamespace()) && ! request.getFinished())
			{
				item.getValue().receiveSNBRequest(request);
			}
		}
		// The request is marked and removed even when no listener matched its namespace.
		request.setFinished(true);
		removeReceivedRequest(request);
	}

}
