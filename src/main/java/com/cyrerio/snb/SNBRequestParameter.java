/*
 * Holds one named value as a string with a one-letter tag: "s" for string, "b" for boolean and "n"
 * for number. Each typed setValue formats its argument and resets the tag, and the getters parse
 * the string back. Only the String constructor keeps the type argument; the others call setValue,
 * so new SNBRequestParameter("x", "s", 3) ends with tag "n".
 */
package com.cyrerio.snb;

public class SNBRequestParameter {

	public final static String STRING = "s";
	public final static String BOOLEAN = "b";
	public final static String NUMBER = "n";

	protected String name;
	protected String type;
	protected String value;


	public SNBRequestParameter(String name, String type, String value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public SNBRequestParameter(String name, String type, Boolean value)
	{
		this.name = name;
		this.type = type;
		setValue(value);
	}

	public SNBRequestParameter(String name, String type, float value)
	{
		this.name = name;
		this.type = type;
		setValue(value);
	}
	public SNBRequestParameter(String name, String type, double value)
	{
		this.name = name;
		this.type = type;
		setValue(value);
	}

	public SNBRequestParameter(String name, String type, int value)
	{
		this.name = name;
		this.type = type;
		setValue(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStringValue() {
		return value;
	}

	/**
	 * Unlike the String constructor, this forces the tag to "s".
	 */
	public void setValue(String value) {
		type = "s";
		this.value = value;
	}

	/**
	 * Narrows to float, so "1e40" parses to Infinity.
	 */
	public float getNumberValue() {return getFloatValue();}

	public float getFloatValue() {
		return Float.parseFloat(value);
	}
	public void setValue(float value) {
		type = "n";
		this.value = Float.toString(value);
	}

	/**
	 * Parses as an int, so a value such as "2.5" throws NumberFormatException.
	 */
	public float getIntegerValue() {
		return Integer.parseInt(value);
	}
	public void setValue(int value) {
		type = "n";
		this.value = Integer.toString(value);
	}

	public double getDoubleValue() {return Double.parseDouble(value);}

	public void setValue(double value) {
		type = "n";
		this.value = Double.toString(value);
	}

	public boolean getBooleanValue() {
		return value.equals("1");
	}

	public void setValue(boolean value) {
		type = "b";
		this.value = value ? "1" : "0";
	}


}
