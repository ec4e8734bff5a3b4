package org.lanvolor.xml;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * The metadata of an XML object: its state, keys, timestamps, status and status mask
 */
public class XMLMetaData implements java.io.Serializable {

	char objectState;

	/** keys and timestamps by their key constant */
	HashMap<Integer, String> keys = new HashMap<Integer, String>();
	HashMap<Integer, Timestamp> timeStamps = new HashMap<Integer, Timestamp>();

	String status = null;

	/** one option character a bit, bit 0 first */
	StringBuilder statusMask = new StringBuilder();

	public char getObjectState() {
		return objectState;
	}

	public void setObjectState(char value) {
		objectState = value;
	}

	public String getKey(int keyConstant) {
		return keys.get(keyConstant);
	}

	public void setKey(int keyConstant, String value) {
		keys.put(keyConstant, value);
	}

	public Timestamp getTimeStamp(int keyConstant) {
		return timeStamps.get(keyConstant);
	}

	public void setTimeStamp(int keyConstant, Timestamp value) {
		timeStamps.put(keyConstant, value);
	}

	public String getStatus() {
		return status;
	}

	public long getStatusLong() {
		return Long.parseLong(status);
	}

	public void setStatus(String sm) {
		status = sm;
	}

	public String getStatusMask() {
		return statusMask.toString();
	}

	/**
	 * Puts option at the bit; bits below it that were never set are blank
	 */
	public void setStatusMaskBit(int bit, char option) {
		while (statusMask.length() <= bit) {
			statusMask.append(' ');
		}
		statusMask.setCharAt(bit, option);
	}

	/**
	 * Puts option at each bit set in mask
	 */
	public void setStatusMask(long mask, char option) {
		for (int bit = 0; bit < 64; bit++) {
			if ((mask & (1L << bit)) != 0) {
				setStatusMaskBit(bit, option);
			}
		}
	}
}
