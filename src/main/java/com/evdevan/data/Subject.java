/*
 * Holds a subject's id, its name and its Specialty entries.
 */
package com.evdevan.data;

import java.util.ArrayList;

public class Subject {
	public String id;
	public String name;
	public ArrayList<Specialty> specialtyList;
}
