/*
 * Holds the id and name of a specialty.
 */
package com.evdevan.data;

public class Specialty {
	public String id;
	public String name;
}
