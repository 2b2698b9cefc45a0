/*
 * Coordinates and address for an entry; new instances have id -1.
 */
package com.torvevo.diarylite.sqlite.model;

public class Location {

	public long id;
	public double latitude;
	public double longitude;
	public String address;

	public Location() {
		id = -1;
	}
}
