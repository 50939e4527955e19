/*
 * Holds one request: a namespace, an id, a finished flag and parameters keyed by name, each kept
 * as a string with a type tag. Adding a parameter under an existing name replaces the old one. The
 * typed getters look a name up and parse its string, and they throw when the name is missing. The
 * Optional variants return the given default on any exception instead.
 */
package com.cyrerio.snb;

import java.util.HashMap;

public class SNBRequest
{

	protected String						 namespace;
	protected HashMap<String,SNBRequestParameter> parameters;
	protected String						 requestId;
	/**
	 * Starts false, and SNB sets it once the request has been delivered.
	 */
	protected Boolean						 finished;

	public SNBRequest(String namespace)
	{
		this(namespace, null, null);
	}

	public SNBRequest(String namespace, HashMap<String,SNBRequestParameter> parameters)
	{
		this(namespace, parameters, null);
	}

	public SNBRequest(String namespace, HashMap<String,SNBRequestParameter> parameters, String requestId)
	{
		// Every constructor reaches here, so a new request always has a map, though setParameters
		// can later replace it with null.
		if(parameters == null) parameters = new HashMap();

		this.namespace = namespace;
		this.parameters = parameters;

		this.requestId = requestId;
		finished = false;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public void setRequestId(String requestId)
	{
		this.requestId = requestId;
	}

	public Boolean getFinished()
	{
		return finished;
	}

	public void setFinished(Boolean finished)
	{
		this.finished = finished;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	public void setParameters(HashMap<String,SNBRequestParameter> parameters)
	{
		this.parameters = parameters;
	}

	public HashMap<String,SNBRequestParameter> getParameters()
	{
		return parameters;
	}


	/**
	 * Returns the raw stored string whatever the tag, so a number stored as "2.5" comes back as
	 * "2.5".
	 */
	public String getStringParameter(String name) throws Exception {
		if(parameters.containsKey(name))
		{
			return parameters.get(name).getStringValue();
		}
		throw new Exception("String parameter '"+name+"' does not exist.");
	}

	public String getStringParameterOptional(String name, String optional){
		try {
			optional = getStringParameter(name);
		}catch (Exception e)
		{
		}

		return optional;
	}


	/**
	 * Parses with Double.parseDouble, so a non-numeric value throws NumberFormatException rather
	 * than the missing-name exception.
	 */
	public double getNumberParameter(String name) throws Exception {
		if(parameters.containsKey(name))
		{
			return parameters.get(name).getDoubleValue();
		}
		throw new Exception("Number parameter '"+name+"' does not exist.");
	}

	public double getNumberParameterOptional(String name, double optional){
		try {
			optional = getNumberParameter(name);
		}catch (Exception e)
		{
		}

		return optional;
	}

	/**
	 * True only when the stored string is exactly "1"; "true" gives false.
	 */
	public boolean getBooleanParameter(String name) throws Exception {
		if(parameters.containsKey(name))
		{
			return parameters.get(name).getBooleanValue();
		}
		throw new Exception("Boolean parameter '"+name+"' does not exist.");
	}

	public boolean getBooleanParameterOptional(String name, boolean optional){
		try {
			optional = getBooleanParameter(name);
		}catch (Exception e)
		{
		}

		return optional;
	}


	public void addParameter(SNBRequestParameter p)
	{
		this.parameters.put(p.getName(), p);
	}
	public void removeParameter(String sParameter)
	{
		this.parameters.remove(sParameter);
	}
	public void removeParameter(SNBRequestParameter p)
	{
		this.parameters.remove(p.getName());
	}

	public void addParameter(String name, String value)
	{
		this.addParameter(new SNBRequestParameter(name, "s", value));
	}

	public void addParameter(String name, Boolean value)
	{
		this.addParameter(new SNBRequestParameter(name, "b", value));
	}

	public void addParameter(String name, float value)
	{
		this.addParameter(new SNBRequestParameter(name, "n", value));
	}

	public void addParameter(String name, double value) throws Exception {
		this.addParameter(new SNBRequestParameter(name, "n", value));
	}

	public void addParameter(String name, int value)
	{
		this.addParameter(new SNBRequestParameter(name, "n", value));
	}

	/**
	 * The value is stored verbatim, so ("x", "n", "2.50") keeps "2.50". A tag other than s, n or b
	 * adds nothing, and a null type throws NullPointerException.
	 */
	public void addTypedParameter(String name, String type, String value)
	{
		if(type.equals("s")) addParameter(new SNBRequestParameter(name, "s", value));
		if(type.equals("n")) addParameter(new SNBRequestParameter(name, "n", value));
		if(type.equals("b")) addParameter(new SNBRequestParameter(name, "b", value));
	}

}
