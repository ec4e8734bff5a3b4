package org.lanvolor.webtools;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.constraints.Pattern;

import org.apache.log4j.Logger;
import org.lanvolor.utils.Utils;
import org.lanvolor.webtools.annotation.Description;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/***
 * Object describing parameters used for API endpoint access calls.
 * The idea here is that every API endpoint call will use an associated parameter bound object to describe and validate the input
 * 
 * This class is intended to be extended, so that subclasses may describe their input parameters with instance variables.
 * These instance variables should be set to public, and should employ default values should no parameter be set.
 * They may also contain declarations and statements
 *
 */
public abstract class Parameters<B extends Parameters<?>> {
	

	public static String defaultFormat = "xml";

	static {
		try {
		    String val = Utils.getSysConfig().getProperty("APIOutputFormatDefault");
		    if (val != null) {
		    	defaultFormat = val;
		    }				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	
	// standardize the date formats for general API use here
	protected static final String dateFormat = "yyyyMMddHHmmss";
	protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);	
	static {
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	

	// limits how often, and from how many remote addresses, a user may make requests
	public static ConnectionAccessLimiter accessLimiter = new ConnectionAccessLimiter();
	


	
	// used for common data access fields
	// the user might not be present, if this is an unauthenticated page.
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	

    
    @Pattern(regexp="^(json|xml|csv|gchart)([ +].+)?$",message="Valid response formats: \"json\", \"xml\", \"csv\", or \"gchart\" (not all endpoints support gchart)")
	@Description(value="response output format (json|xml|csv|gchart)",example="json", defaultValue="specified at session open")
   	public String format = null;
    
    
    // hidden field preventing cache access
    @Description(value="internal")
    public Boolean use_cache = true;

    
    
    // this is the default error message format for all endpoints
   	protected List<APIError> errors = new ArrayList<APIError>();
    
	// return yesterday's date...useful as a default beginning date 
	protected Date yesterday = new Date( (new Date()).getTime() - (1000 * 60 * 60 * 24) ); 
	
	// describe the user associated with these parameters	
	protected RightsAndRoles.User user = null;
	
	// output formats may have additional settings to be applied, such as verbose output etc
	protected String formatExtras = null;

   	
	public static class APIError {
    	public int resultCode;
    	public String message;
    	
    	// this is the most common error code
    	public int httpResponseCode = HttpServletResponse.SC_BAD_REQUEST;
    	
    	
    	public APIError(int resultCode,String message,int httpResponseCode) {

        	PolicyFactory sanitizer = new HtmlPolicyBuilder()
			    .allowElements("a")
			    .allowUrlProtocols("https")
			    .allowAttributes("href").onElements("a")
			    .requireRelNofollowOnLinks()
			    .toFactory();
    		this.resultCode = resultCode;
    		this.message = sanitizer.sanitize(message);
    		this.httpResponseCode = httpResponseCode;
    	}
    }
    
	
	public void addError(int code, String message) {
		addError(code,message,HttpServletResponse.SC_BAD_REQUEST);
	}


	public void addError(int code, String message,int httpResult) {
		errors.add(new APIError(code,message,httpResult));
	}

	

    private Logger logger = null; 
	
	
	public Parameters() {
    }
    
    
	public Parameters(HttpServletRequest request,HttpServletResponse response){
    	loadFromRequest(request,response);
	}
    

	protected Map<String,String> getRequestParameters() {

		// we have to reserialize the incoming json from our parameters
		// NOTE: we could use streaming instead, but this way we more tightly control our object requirements
		// strip out the session key as it is already handled
		Map<String,String> requestParameterMap = request.getParameterMap().entrySet().stream().collect( Collectors.toMap(p->p.getKey(), p->p.getValue()[0]) );
		requestParameterMap.remove( RightsAndRoles.sessionKeyName );
		requestParameterMap.remove( "sessionHash" );
		return requestParameterMap;
	}

	

    // called after instance json values are loaded 
    // useful for post-loading cleanup and reconstruction
    protected void afterLoad() {
    	
    }
    

    // called after JSR303 validation
    // useful for post-validation cleanup and reconstruction
    protected void afterValidate() {
    	
    }


    
    // this is to be overridden to add endpoint specific validation
    protected void customValidation() {

    }
    
    
    protected void commonAfterLoad() {
    	
    }
	
	
	// override this to provide examples of endpoint usage
	protected String[] getExamples() {
		return null;
	}
	
	// override this to describe endpoint return values
	protected String[] getReturns() {
		return null;
	}
	
	
	
	
	// NOTE : apply this to the endpoint's environment, not to the object itself
	protected boolean list_children_force_false = false;
	
	
	// this function encapsulates a lot of the authentication and validation checks
	// handle all of the security issues here instead of at the endpoints
    protected boolean permissionValidation(HttpServletRequest request,HttpServletResponse response) {
    	String accept = request.getHeader("accept");
    	boolean html = accept == null || Arrays.asList(accept.split(",")).contains("text/html");
        
    	if (user == null) {
    		this.addError(-1,"No open session. Use auth/session/open to open a session", HttpServletResponse.SC_UNAUTHORIZED);
    		return false;

    	}
        
    	
    	// finally, validate that we're not hitting the server too much.  
    	
    	// the accessLimiter will determine if the user is/has been making too many requests 
    	// or from too many IP addresses or too quickly to be reasonable
    	
        return (accessLimiter.validateAccess(user, request, uc->{
        	this.addError(uc.blackListCode, uc.blackListMessage, 429); 
        }));
    	
    }
    
    // this section is the meat of the error handling and validation
    //
    // jackson will throw an exception at the first type mismatch or unknown parameter, so we insert a loop that repeatedly tries to parse the json request string
    //
    //	 		into this object
    //    		removing offending keys one at a time
    //    		generating an appropriate error each time.
    //
    // then we can use JSR303 to validate the parameters and add errors.
    //
    // finally we allow a customValidation function which an endpoint may implement to do more specific validation

    // using this requestParameterMap object to rebuild the incoming request keeps us from having to parse the incoming request ourselves
    
    // the loadFromRequest is here to coordinate and order the parameter validation and loading called in the various steps so that it all works
	public B loadFromRequest(HttpServletRequest request,HttpServletResponse response) {
		return loadFromRequest(request,response,true);
	}

	public B loadFromRequest(HttpServletRequest request,HttpServletResponse response,boolean validatePermissions) {
    	
    	
    	this.request = request;
    	this.response = response;
    	
    	response.setHeader("X-Request-Received-Epoch", Long.toString(System.currentTimeMillis()));
    	
		if (this.getClass().isAnnotationPresent(Description.class)) {
			Description description = this.getClass().getAnnotation(Description.class);
			if (description.name().length > 0) {
				logger = Logger.getLogger(description.name()[0]);
				logger.debug("entering " + description.name()[0] + " endpoint");
			}
		}
    	
		
    	user = RightsAndRoles.getInstance().getCurrentUser(request,response);
    	
    	// if no format was given, use the user's default format
    	if (format == null && user != null) {
    		format = user.getDefaultFormat();
    	}
    	
        if (validatePermissions) {
        	if (!permissionValidation(request,response)) {
	    		if (format == null) {
	    			format = "html";
	    		}
	    		return (B)this;
	    	}
        }
    	
    	
    	if (format == null) {
			format = defaultFormat;
		}

		ObjectMapper mapper = new ObjectMapper();

		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		
		Map<String,String> requestParameterMap = getRequestParameters();
		
		
		boolean requestParameterMapIssue = true;
		
		while(requestParameterMapIssue) {

			requestParameterMapIssue = false;
			
			try {
				
				// this will load JSON translated key-values into the instance variables
				// if there are no usable instance variables associated with a key, an UnrecognizedPropertyException will be thrown
				mapper.readerForUpdating(this).readValue(mapper.writeValueAsString(requestParameterMap));

				
                // here we strip out additional output information from the format object
                String[] fsplit = format.split("[ +]",2);
                
                format = fsplit[0];

                if (fsplit.length>1) {
                	formatExtras = fsplit[1];
                }
				// we should now have values loaded

                // do object-level post-load activities
                this.afterLoad();
                // do global post-load activities
                this.commonAfterLoad();
                
				// here is where we actually use the annotations on all of the instance variable fields for JSR303 validation
				validator.validate(this).stream().forEach(error -> this.addError(-4, "{" + error.getPropertyPath().toString() + "} " + error.getMessage()));

				// do similar kinds of validation and clean up for arrays using specially named fields
				this.processLists();
                
                // this is inside the proper dependent block, so if an endpoint drops out this method won't run
				this.afterValidate();
				
				
			} catch(IllegalArgumentException e) {

				// this should return a single JsonMappingException with some extra error information wrapped into it
				// if there are more, they will be processed later as only the first is wrapped
				JsonMappingException cause = (JsonMappingException)e.getCause();

				if (cause != null) {
					String fieldName = cause.getPath().get(0).getFieldName();

					// this means a parameter has been passed, but the parsed value failed
					if (cause instanceof InvalidFormatException) {
						String fieldValue = (String)((InvalidFormatException)cause).getValue();

						this.addError(-3,"{" + fieldName + "} invalid value: " + fieldValue);
					} else {
						this.addError(-2,"{" + fieldName + "} invalid parameter");
					}
					// if we have our field name, then do the right thing, but otherwise just give up
					if (requestParameterMap.remove(fieldName) != null) {
						requestParameterMapIssue = true;
					}
				} else {
					this.addError(-6,"Validation error: " + e.getMessage());
				}

			} catch(UnrecognizedPropertyException e) {

				// get rid of the offending key-value pair and try again
				String fieldName = e.getPath().get(0).getFieldName();
				this.addError(-2,"{" + fieldName + "} invalid parameter");


				// if we have our field name, then do the right thing, but otherwise just give up
				if (requestParameterMap.remove(fieldName) != null) {
					requestParameterMapIssue = true;
				}

			} catch(JsonMappingException e) {


				// get rid of the offending key-value pair and try again
				String fieldName = e.getPath().get(0).getFieldName();


				// this means a parameter has been passed, but the parsed value failed
				if (e instanceof InvalidFormatException) {
					String fieldValue = (String)((InvalidFormatException)e).getValue();

					this.addError(-3,"{" + fieldName + "} invalid value: " + fieldValue);
				} else {
					this.addError(-2,"{" + fieldName + "} invalid parameter");
				}

				// if we have our field name, then do the right thing, but otherwise just give up
				if (requestParameterMap.remove(fieldName) != null) {
					requestParameterMapIssue = true;
				}

			} catch(IOException e) {
				e.printStackTrace();
			}
			
		}
        
        // finally, enforcing further custom validation by implementing a custom object method
        this.customValidation();


        // useful for monitoring web service timings
    	response.setHeader("X-Request-Post-Validation-Epoch", Long.toString(System.currentTimeMillis()));

		return (B)this;

    }
    
    
    
    public List<APIError> getErrors() {
    	return errors;
    }
    
    public RightsAndRoles.User getUser() {
    	return user;
    }
    
    public String getFormatExtrasString() {
    	return formatExtras;
    }
    
    
	protected Set<String> extras = null;
	
	
	// reads the format extras into a set
	// abcd will return only abcd
	// abcd=xyz will return abcd=xyz
	public Set<String> getFormatExtras() {
		
		if (extras != null) {
			return extras;
		}
		
		extras = getFormatExtrasString() == null ? new HashSet<String>() :
			new HashSet<String>(Arrays.asList( getFormatExtrasString().split( getFormatExtrasString().contains("|") ? "\\|" : "," ) ) );
		return extras;
		
	}
	
	// this simply checks for the existence of the parameter in the format arguments
	// it should not be supplied with any = character
	public boolean hasFormatExtra(String extra) {
		return getFormatExtras().contains(extra);
	}
	
	public String getFormatExtra(String extra) {
		String retVal = null;
		for (String s : this.getFormatExtras()) {
			if (s.startsWith(extra + "=")) {
				retVal = s.split("=",2)[1];
                break;
			}
		}
		return retVal;
	}
	
	
	public Logger getLogger() {
		return logger;
	}
	
	
	public Long getParameterLong(String name) {
		Object v = getParameter(name);
		if (v != null && v instanceof Long) {
			return (Long)v;
		}
		return null;
	}
	
	public Double getParameterDouble(String name) {
		Object v = getParameter(name);
		if (v != null && v instanceof Double) {
			return (Double)v;
		}
		return null;
	}	
	
	public String getParameterString(String name) {
		Object v = getParameter(name);
		if (v != null && v instanceof String) {
			return (String)v;
		}
		return null;
	}

	public Object getParameter(String name) {
		try {
			Field field = null;
			for (Class c = this.getClass();field == null && c != null;c=c.getSuperclass()) {
				try {
					field = c.getDeclaredField(name);
				} catch(Exception e) {
					
				}
			}
			
			
			field.setAccessible(true);
			return field.get(this);
		} catch(Exception e) {
			return null;
		}
	}
	
	public void setParameter(String name,Object value) {
		try {
			Field field = this.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(this, value);
		} catch(Exception e) {
		}
	}
	
	
	
	
	
	
	// here we use a special naming convention for array data amalgamation
	// any private fields ending in "List" will be checked to see if a string version exists (ie, "foo", if fooList exists) and, if so, any pipe or comma delimited values will be processed into a list or set
	// ints are parsed into int formats, strings are not interpreted, and any other element type is ignored.
	private void processLists() {

		for (Field field : this.getClass().getDeclaredFields()) {

			try {
	
				String listName = field.getName();
	
				// if this is a "private" variable ending in "List"
				if (Modifier.isPrivate(field.getModifiers()) && listName.endsWith("List")) {
						
					String propertyName = listName.substring(0, listName.length() - 4);
					String propertyValue = getParameterString(propertyName);
					
					if (propertyValue != null) {
	
						Type type = field.getGenericType();
						
						if ("java.util.Set<java.lang.Integer>".equals(type.getTypeName())) {
							
							setParameter(listName, Arrays.stream(propertyValue.split(propertyValue.contains("|") ? "\\|" : ",")).map(r->Integer.parseInt(r)).collect(Collectors.toSet()));
							
						} else if ("java.util.Set<java.lang.String>".equals(type.getTypeName())) {
							
							setParameter(listName, Arrays.stream(propertyValue.split(propertyValue.contains("|") ? "\\|" : ",")).collect(Collectors.toSet()));
							
						} else if ("java.util.List<java.lang.Integer>".equals(type.getTypeName())) {
							
							setParameter(listName, Arrays.stream(propertyValue.split(propertyValue.contains("|") ? "\\|" : ",")).map(r->Integer.parseInt(r)).collect(Collectors.toList()));
	
						} else if ("java.util.List<java.lang.String>".equals(type.getTypeName())) {
							
							setParameter(listName, Arrays.stream(propertyValue.split(propertyValue.contains("|") ? "\\|" : ",")).collect(Collectors.toList()));
	
						}
					}
	
				}
			} catch(NumberFormatException e) {
				String propertyName = field.getName().substring(0, field.getName().length() - 4);
				this.addError(-3,"{" + propertyName + "} invalid value: " + getParameterString(propertyName));
			} catch(Exception e) {
			}

		}
		
	}
	
	
	
	
	
	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();

		try {
			String serviceName = "";
			String serviceDescription = "";
			Class c = this.getClass();
			if (c.isAnnotationPresent(Description.class)) {
				Description description = (Description)c.getAnnotation(Description.class);
				if (description.name().length > 0) {
					serviceName = description.name()[0];
				}
				serviceDescription = description.value();
			}

			retVal.append("<params serviceName=\"" + serviceName + "\">");
			
			Set<String> alreadyDisplayed = new HashSet<String>();
			
			
			// this goes through all super classes in order to display these fields
			for (;c!= null;c = c.getSuperclass()) {

				for (Field field : c.getDeclaredFields()) {

					String name = field.getName();

					if (alreadyDisplayed.contains(name) || !Modifier.isPublic(field.getModifiers())) {
						continue;
					}

					if (getParameter(name) != null) {
						retVal.append("<field name=\"" + name + "\">" + getParameter(name) + "</field>");
					}
					alreadyDisplayed.add(name);
				}
			}
			
			retVal.append("</params>");
		} catch(Exception e) {
			e.printStackTrace();
		}

		return retVal.toString();

	}

	
	
}
