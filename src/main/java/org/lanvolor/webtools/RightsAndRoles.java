package org.lanvolor.webtools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
 * Keeps the open sessions in memory, each under its session key, and tells which user a request
 * belongs to. Sessions are opened by the application's auth/session/open endpoint.
 *
 */
public class RightsAndRoles {

	// the request parameter that carries a session key
	public static String sessionKeyName = "sessionKey";

	private static final RightsAndRoles instance = new RightsAndRoles();

	private Map<String,User> sessions = new ConcurrentHashMap<String,User>();


	public static RightsAndRoles getInstance() {
		return instance;
	}

	// opens a session for the user and returns its key
	public String openSession(User user) {
		String key = UUID.randomUUID().toString();
		sessions.put(key, user);
		return key;
	}

	// the user of the open session that the request names, or null
	public User getCurrentUser(HttpServletRequest request, HttpServletResponse response) {
		String key = request.getParameter(sessionKeyName);
		return key == null ? null : sessions.get(key);
	}


	public static class User {
		private String userName;
		private String defaultFormat;
		private Set<String> roles;

		public User(String userName, String defaultFormat, String... roles) {
			this.userName = userName;
			this.defaultFormat = defaultFormat;
			this.roles = new HashSet<String>(Arrays.asList(roles));
		}

		public String getUserName() {
			return userName;
		}

		public String getDefaultFormat() {
			return defaultFormat;
		}

		public boolean hasRole(String role) {
			return roles.contains(role);
		}
	}
}
