package org.lanvolor.webtools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.lanvolor.utils.Utils;

/***
 * This object limits how often any user may access the server.
 * 
 * If the requesting user has gone over the limit, they are blocked for a specific amount of time, BLACKLIST_DURATION
 * 
 * Specifically, if the user exceeds MAX_ACCESS_COUNT_PER_INTERVAL hits in a specific MAX_ACCESS_COUNT_INTERVAL period,
 * or connects from more than MAX_REMOTE_ADDR_PER_USER_PER_INTERVAL remote addresses, they will be blocked.
 * Example:
 *    if MAX_ACCESS_COUNT_PER_INTERVAL is set to 3, and MAX_ACCESS_COUNT_INTERVAL is 1000 
 *    then if the user has hit our servers more than 3 times in the last second, it will be rejected, and the limiter will blacklist them for BLACKLIST_DURATION
 *
 * Trusted referrers, trusted logins and administrators are never limited.
 *
 */
public class ConnectionAccessLimiter {

	// any one user can only be associated with this many remote addresses
	// calculated at the user connection level
	private static final int MAX_REMOTE_ADDR_PER_USER_PER_INTERVAL = Integer.parseInt(Optional.ofNullable(Utils.getSysConfig().getProperty("MAX_REMOTE_ADDR_PER_USER_PER_INTERVAL")).orElse("10"));
	
	// any one user can only make this many requests over MAX_ACCESS_COUNT_INTERVAL milliseconds
	// this is calculated at the user connection level
	private static final int MAX_ACCESS_COUNT_PER_INTERVAL = Integer.parseInt( Optional.ofNullable( Utils.getSysConfig().getProperty("MAX_ACCESS_COUNT_PER_INTERVAL")).orElse("15") );

	
	// this cleans up old hits
	private static final long MAX_ACCESS_COUNT_INTERVAL = Long.parseLong( Optional.ofNullable( Utils.getSysConfig().getProperty("MAX_ACCESS_COUNT_INTERVAL")).orElse(Long.toString( 1000 * 60 )) );
	
	// how long a blocked user stays blocked
	private static final long BLACKLIST_DURATION = Long.parseLong( Optional.ofNullable( Utils.getSysConfig().getProperty("BLACKLIST_DURATION")).orElse(Long.toString( 1000 * 60 * 2)) );  	
	
	
	
 	// requests from these referrers or logins are never limited
 	private static final Set<String> TRUSTED_REFERRERS = new HashSet<String>( Arrays.asList( Utils.getSysConfig().getProperty("TRUSTED_REFERRERS") == null ? new String[0] : ( Utils.getSysConfig().getProperty("TRUSTED_REFERRERS").split("\\|") ) ) );
 	private static final Set<String> TRUSTED_LOGINS = new HashSet<String>( Arrays.asList( Utils.getSysConfig().getProperty("TRUSTED_LOGINS") == null ? new String[0] : ( Utils.getSysConfig().getProperty("TRUSTED_LOGINS").split("\\|") ) ) );
	// pipe delimited list of demo account ids
	public static final Set<Integer> DEMO_ACCOUNTS = new HashSet<Integer>( Utils.getSysConfig().getProperty("DEMO_ACCOUNTS") == null ? 
			Arrays.asList(new Integer[0]) : 
			Arrays.asList( Utils.getSysConfig().getProperty("DEMO_ACCOUNTS").split("\\|") ).stream().map(r->Integer.valueOf(r)).collect(Collectors.toList())
		);
 	
    
    private static Logger logger = Logger.getLogger(ConnectionAccessLimiter.class);

    
    private Map<String,UserConnection> userConnections = new ConcurrentHashMap<String,UserConnection>();
    
    private Map<String,Hit> addressConnections = new ConcurrentHashMap<String,Hit>();

    
	public boolean isTrusted(RightsAndRoles.User user, HttpServletRequest request) {
		
		// we shouldn't count access if we've logged in with unlimited access keys
		String referer = request.getHeader("Referer");
    	if (TRUSTED_REFERRERS.contains(referer)) {
    		return true;
    	}
		if (TRUSTED_LOGINS.contains(user.getUserName())) {
			return true;
			
		}

    	if (user.hasRole("Administrator")) {
    		return true;
    	}
    	if (user.hasRole("VMR Administrator")) {
    		return true;
    	}
    	
    	return false;
	}
    
	public synchronized boolean validateAccess(RightsAndRoles.User user, HttpServletRequest request, Consumer<UserConnection> blockedFunction) {
		if (isTrusted(user,request)) {
    		return true;
    	}
		UserConnection uc = userConnections.computeIfAbsent(user.getUserName(), k -> new UserConnection() );
        Hit ac = addressConnections.computeIfAbsent(request.getRemoteAddr(), k-> new Hit());
        
    	// take only recent hits
    	long flushTime = System.currentTimeMillis() - MAX_ACCESS_COUNT_INTERVAL;

        try {
            
            uc.hitTimes = uc.hitTimes.stream().filter(r->r!=null && r > flushTime).collect(Collectors.toList());
            ac.hitTimes = ac.hitTimes.stream().filter(r->r!=null && r > flushTime).collect(Collectors.toList());
            uc.remoteAddresses.values().removeIf(r -> r <= flushTime);
            
            // unblock them if the blacklist time has expired
            // this has the side effect of unblocking them, even if it turns out they still have too many hits
            if (uc.blackListUntil > 0) {
            	if (uc.blackListUntil < System.currentTimeMillis()) {// the blacklist has expired, take a blank timing object
                	uc = new UserConnection();
                	userConnections.put(user.getUserName(), uc);
                }
            } 	// only check for errors if we're not currently on blacklist
            else if (uc.hitTimes.size() > MAX_ACCESS_COUNT_PER_INTERVAL) {
            	uc.blackListUntil = System.currentTimeMillis() + BLACKLIST_DURATION;
            	uc.blackListMessage = "This user has exceeded the maximum number (" +
            			MAX_ACCESS_COUNT_PER_INTERVAL + ") of requests allowed over a " +
            			(MAX_ACCESS_COUNT_INTERVAL / 1000) + " second interval and is blacklisted until " + (new Date(uc.blackListUntil));
            			uc.blackListCode = -6;
        	}
            else if (uc.remoteAddresses.size() > MAX_REMOTE_ADDR_PER_USER_PER_INTERVAL) {
            	uc.blackListUntil = System.currentTimeMillis() + BLACKLIST_DURATION;
            	uc.blackListMessage = "This user has exceeded the maximum number (" +
            			MAX_REMOTE_ADDR_PER_USER_PER_INTERVAL + ") of different remote client addresses allowed over a " +
            			(MAX_ACCESS_COUNT_INTERVAL / 1000) + " second interval and is blacklisted until " + (new Date(uc.blackListUntil));
            			uc.blackListCode = -7;
            }
            
            if (uc.blackListUntil > 0) {
            	blockedFunction.accept(uc);
                return false;
        	}

            uc.hitTimes.add(System.currentTimeMillis());
            uc.remoteAddresses.put(request.getRemoteAddr(), System.currentTimeMillis());
            
        } catch(Exception e) {
        	logger.error("Problem checking hit limits for user" + user + "; logged info: " + uc);
        	uc = new UserConnection();
        	userConnections.put(user.getUserName(), uc);
        }
    	
        return true;
	}


    static class Hit {
    	List<Long> hitTimes = new ArrayList<Long>();
    	long blackListUntil = 0;
    	int blackListCode = 0;
    	String blackListMessage = null;
    }
    
    static class UserConnection extends Hit {

    	// each remote address with the time of its latest hit
    	Map<String,Long> remoteAddresses = new HashMap<String,Long>();
    }		
}
