package org.lanvolor.utils;

import java.io.InputStream;
import java.util.Properties;

public class Utils {

	private static Properties sysConfig = null;

	/**
	 * Returns the settings, loaded once from the classpath resource sysconfig.properties.
	 * Without that resource the settings are empty, and every caller uses its own default.
	 */
	public static synchronized Properties getSysConfig() {
		if (sysConfig == null) {
			sysConfig = new Properties();
			try (InputStream in = Utils.class.getClassLoader().getResourceAsStream("sysconfig.properties")) {
				if (in != null) {
					sysConfig.load(in);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sysConfig;
	}
}
