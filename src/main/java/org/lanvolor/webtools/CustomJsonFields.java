package org.lanvolor.webtools;

import java.util.Map;

/***
 * Marks objects that define a more specific JSON output content.
 * The returned map uses field names as keys, with whatever transformed data is wanted.
 *
 */
public interface CustomJsonFields {

	public abstract Map<String,Object> getJsonMap();
	
}
