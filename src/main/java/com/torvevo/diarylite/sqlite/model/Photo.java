/*
 * Holds a photo's id, uri and owning entry_id.
 */
package com.torvevo.diarylite.sqlite.model;

public class Photo {

	public long id;
	public String uri;
	public long entry_id;
}
