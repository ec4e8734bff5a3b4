/*
 * Turns API results into HTTP responses written to a JspWriter, in the format named by
 * Parameters.format: JSON in a success envelope, bare XML, a CSV download, or an HTML page that
 * draws a Google Charts chart. toJSON and toXML first turn CustomJsonFields objects into maps and
 * CustomXMLDoc objects into XML, then hand the rest to Jackson. fromXML and fromJSON parse text
 * back into maps. reportErrors picks an error format from the Accept header. For HTML it renders
 * the usage page that usage builds from Description annotations on the Parameters class and its
 * superclasses.
 */
package org.lanvolor.webtools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.github.opendevl.JFlat;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.lanvolor.utils.HTTPUtils;
import org.lanvolor.webtools.annotation.Description;
import org.json.JSONObject;
import org.json.XML;

public class Serializer {
	
	private static final Logger logger = Logger.getLogger(Serializer.class);
	
    /**
     * Writes with no chart hints and detail level 1.
     */
    public static boolean output(HttpServletResponse response, JspWriter out, Parameters params, Object result) throws IOException {
    	return output(response, out, params, result, null);
    }
    
    public static boolean output(HttpServletResponse response, JspWriter out, Parameters params, Object result, Map<String, Object> hints) throws IOException {
    	return output(response, out, params, result, hints, 1);
    }
    
    /**
     * Returns true for json, xml, csv and gchart. For any other format it writes no body and
     * returns false, but the timing headers below are still set.
     */
    public static boolean output(HttpServletResponse response, JspWriter out, Parameters params, Object result, Map<String, Object> hints, int detailLevel) throws IOException {
    	String format = params.format;
    	long startTime = System.currentTimeMillis();
    	try {
    		// A missing or non-numeric header makes parseLong throw; the swallowed exception
    		// leaves startTime at now, so X-Response-Time is about 0ms. With a received epoch of
    		// 1000 and a current time of 1250, the header is "250ms".
    		startTime = Long.parseLong(response.getHeader("X-Request-Received-Epoch"));
    	} catch (Throwable t) {}
		// capture the time to produce the response
		long currentTime = System.currentTimeMillis();
		response.setHeader("X-Request-Response-Epoch", Long.toString(currentTime));
		response.setHeader("X-Response-Time", Long.toString(currentTime-startTime) + "ms");

    	if ("json".equals(format)) {
			response.setContentType("application/json");
			// The body is {"status":"success","data":<result>}; the result is serialized
			// separately and spliced in as raw text.
			out.print("{\"status\":\"success\",\"data\":");
			out.print(toJSON(result, detailLevel));
			out.print("}");
        	return true;
    	}
    	if ("xml".equals(format)) {
			response.setContentType("text/xml");
			// XML has no envelope: it is the bare output of toXML.
			out.print(toXML(result, detailLevel));
        	return true;
    	}
		if ("csv".equals(format)) {
			try {
				String fileName = "response";
				// The download name comes from the first name in the params class's Description
				// annotation. "api/get/users" becomes "api-get-users", then "-get-" collapses to
				// give "api-users.csv".
				Class c = params.getClass();
				if (c.isAnnotationPresent(Description.class)) {
					Description annotation = (Description) c.getAnnotation(Description.class);
					if (annotation.name().length>0) {
						fileName = annotation.name()[0].replace("/", "-").replace("-get-", "-");
					}
				}
				response.setContentType("text/csv");
				response.setHeader("Content-Disposition", "attachment; filename="+fileName+".csv");
				StringWriter writer = new StringWriter();			
				// JFlat flattens the JSON into rows of Object[] whose header names join nested
				// keys with ".".
				JFlat jsonFlatten = new JFlat(toJSON(result, detailLevel));
				boolean comma = false;
				Iterator it = jsonFlatten.json2Sheet().headerSeparator(".").getJsonAsSheet().iterator();
				char delimiter = ',';
				while(it.hasNext()){
				     Object [] o = (Object [])it.next();
				     comma = false;
				     // The comma flag puts a delimiter before every cell but the first, and a null
				     // cell leaves its field empty, so the row ["a", null, 3] becomes a,,3.
				     for (Object t: o) {
				    	 if (t==null) writer.write(comma ? ""+delimiter : "");
				    	 else writer.write(comma ? delimiter+csvString(t) : csvString(t));
				    	 if (!comma) comma=true;
				     }
				     writer.write("\n");
				}
				writer.close();
				// Text is printed only once the whole sheet is built, so a failure above writes no
				// body, though the CSV headers are already set.
				out.print(writer.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// True is returned even when CSV generation failed.
        	return true;
    	}
		if ("gchart".equals(format)) {
			response.setContentType("text/html");		
			// A chart needs hints: "headings", "keys", optional "data", "3d", "chart", "title" and
			// "options". Without hints, the fallback message below is printed.
			if (hints != null) {
				List<String> headings = (List<String>) hints.get("headings");
				List<String> keys = (List<String>) hints.get("keys");
				String dataKey = (String) hints.get("data");
				boolean threeD = "true".equals(hints.get("3d"));
				Collection<Map<String, Object>> data = null;
				// The chart type is chosen in this order: the "chart" format extra; else the first
				// present flag among pie, line, region, area, bar and column; else the hint
				// "chart"; else pie. "table" is reachable only through the extra or the hint.
				String chartType = params.getFormatExtra("chart");
				if (chartType == null) {
					chartType = (String) hints.get("chart");
					if (params.hasFormatExtra("pie")) {
						chartType = "pie";
					} else if (params.hasFormatExtra("line")) {
						chartType = "line";
					} else if (params.hasFormatExtra("region")) {
						chartType = "region";
					} else if (params.hasFormatExtra("area")) {
						chartType = "area";
					} else if (params.hasFormatExtra("bar")) {
						chartType = "bar";
					} else if (params.hasFormatExtra("column")) {
						chartType = "column";
					}
					if (chartType == null) {
						chartType = "pie";
					}
				}
				try {
					// A non-Map result with a dataKey, a non-Collection value, or rows that are not
					// maps throw ClassCastException. The fallback round-trips through JSON so beans
					// become plain maps. If that still fails, data stays null.
					data = (Collection<Map<String, Object>>) (dataKey != null ? ((Map)result).get(dataKey) : result);
					if (data != null && data.stream().anyMatch(r -> !(r instanceof Map))) throw new ClassCastException();
				} catch (Exception e) {
					String json = toJSON(result);
					// A parse failure here throws JsonProcessingException, an IOException, so it
					// leaves output to the caller.
					result = new ObjectMapper().readValue(json, Object.class);
					try {
						data = (Collection<Map<String, Object>>) (dataKey != null ? ((Map)result).get(dataKey) : result);						
					} catch (Exception e2) {
						logger.error("unable to produce chart from result: "+result, e2);
					}
				}
				// If any of headings, keys or data is null, control falls through to the "not yet
				// available" message.
				if (headings != null && keys != null && data != null) {
					out.print("<div><script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script><div id=\"chart_div\" style=\"min-height: 75%\"></div>");
					// Google Charts is given extra packages for bar, region (geochart) and table
					// charts.
					out.print("<script>google.charts.load('current', {packages: ['corechart'");
					if ("bar".equals(chartType)) out.print(", 'bar'");
					else if ("region".equals(chartType)) out.print(", 'geochart'");
					else if ("table".equals(chartType)) out.print(", 'table'");
					out.print("]}); google.charts.setOnLoadCallback(drawChart); function drawChart() {");
					out.print("	var data = google.visualization.arrayToDataTable([");
					// The first array row holds the headings as quoted strings; every later row
					// comes from one data map.
					out.print("[");
					if (headings != null && !headings.isEmpty()) {
						int cols = 0;
						for (String c: headings) {
							out.print((cols>0 ? ", " : "")+jsString(c));
							cols++;
						}
					}
					out.print("]");
					int rows = 0;
					for (Map<String, Object> s: data) {
						out.print(",[");
						int cols = 0;
						// In 3D mode the first key names the label field. Each heading after the
						// first is a key whose value is a nested map, and the second key selects
						// the number from it, with 0 when that map is missing. With keys [name,
						// total] and headings [Name, A, B], the row {name:"X", A:{total:5}} prints
						// ,['X', 5, 0].
						if (threeD) {
							String mainHeading = (String) s.get(keys.stream().findFirst().get());
							out.print(jsString(mainHeading));
							for (int i=1;i<headings.toArray().length;i++) {
								String secondDimensionKey = (String) headings.toArray()[i];
								Map<String, Object> t = (Map<String, Object>) s.get(secondDimensionKey);
								out.print(", "+(t==null ? 0 : t.get(keys.toArray()[1])));
							}
						} else {
							// Otherwise one cell per key, in the order of the keys list.
							for (String k: keys) {
								Object v = s.get(k);
								out.print(cols>0 ? ", " : "");
								// Numbers and nulls print raw, so null prints as null. A Date
								// constructor with numeric arguments, such as "new Date(2024, 0, 31)",
								// is also emitted unquoted as a JavaScript expression. Everything else
								// is quoted through jsString.
								if (v==null || v instanceof Number || v.toString().matches("new Date\\([0-9, ]*\\)"))
									out.print(v);
								else
									out.print(jsString(v));
								cols++;
							}
						}
						out.print("]");
						rows++;
					}
					out.print("]);");
					// Options always set chartArea, add explorer for every type but pie and
					// curveType for line, and append hints "options" verbatim as JavaScript text.
					out.print("var options = { ");
					out.print("chartArea: {width: '75%'}");
					if (hints.get("title")!=null)
						out.print(", title: "+jsString(hints.get("title")));
					if (!"pie".equals(chartType))
						out.print(", explorer: {}");
					if ("line".equals(chartType))
						out.print(", curveType: 'function'");
					if (hints.containsKey("options")) 
						out.print(", "+hints.get("options"));
					out.print(" };");
					// An unrecognised chart type falls back to PieChart.
					out.print("var chart = new google.visualization.");
					if ("region".equals(chartType))
						out.print("GeoChart");
					else if ("line".equals(chartType))
						out.print("LineChart");
					else if ("area".equals(chartType))
						out.print("AreaChart");
					else if ("bar".equals(chartType))
						out.print("BarChart");
					else if ("column".equals(chartType))
						out.print("ColumnChart");
					else if ("table".equals(chartType))
						out.print("Table");
					else
						out.print("PieChart");
						
					out.print("(document.getElementById('chart_div')); chart.draw(data, options); }</script></div>");
		        	return true;
				}
			}
			// Reached when hints are null or when headings, keys or data could not be obtained.
			out.print("gchart response format is not yet available for this endpoint");
        	return true;	
		}
		return false;
    }
    
    public static String toJSON(Object o) throws JsonProcessingException {
    	return toJSON(o, 1);
    }
    
    /**
     * Only the first list element is tested, so every element is then cast to the same type. A
     * CustomXMLDoc is serialized at detailLevel and parsed back through fromXML, so its JSON
     * mirrors its XML structure. detailLevel matters only for such objects.
     */
    public static String toJSON(Object o, int detailLevel) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
    	if (o instanceof CustomJsonFields) o = ((CustomJsonFields)o).getJsonMap();
    	if (o instanceof List && !((List)o).isEmpty() && ((List)o).get(0) instanceof CustomJsonFields) {
    		o = ((List) o).stream().map(i->((CustomJsonFields)i).getJsonMap()).collect(Collectors.toList());
    	}
    	if (o instanceof CustomXMLDoc) {
    		o = fromXML(((CustomXMLDoc)o).toXML(detailLevel));
    	}
    	if (o instanceof List && !((List)o).isEmpty() && ((List)o).get(0) instanceof CustomXMLDoc) {
    		o = ((List) o).stream().map(i->fromXML(((CustomXMLDoc)i).toXML(detailLevel))).collect(Collectors.toList());
    	}
		// BigDecimal values print without exponent, for example 1000 instead of 1E+3.
		mapper.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
		return mapper.writeValueAsString(o);
    }
    
    public static String toXML(Object o) throws JsonProcessingException {
    	return toXML(o, 1);
    }
    
    /**
     * A CustomXMLDoc supplies its own XML. Lists of them are wrapped in a plural element; all
     * other values go through Jackson's XmlMapper.
     */
    public static String toXML(Object o, int detailLevel) throws JsonProcessingException {
		if (o instanceof CustomXMLDoc) {
    		return ((CustomXMLDoc)o).toXML(detailLevel);
    	}
    	if (o instanceof List && !((List)o).isEmpty() && ((List)o).get(0) instanceof CustomXMLDoc) {
    		StringBuffer out = new StringBuffer();
    		String wrapper = "";
    		for (Object i: ((List)o)) {
    			String xmlBlob = ((CustomXMLDoc)i).toXML(detailLevel);
    			if (out.length()==0) {
    				// The wrapper tag is the first blob's root name: dropping '<' and splitting on
    				// space, '>' or '/' turns "<entry id=...>" into "entry". That becomes
    				// "<entries count=\"3\">" for three items, while a name not ending in y just
    				// gains "s".
    				wrapper = xmlBlob.substring(1).split("[ >/]")[0];
    				out.append("<"+(wrapper.endsWith("y") ? wrapper.substring(0, wrapper.length()-1)+"ies" : wrapper+"s") + " count=\""+((List)o).size()+"\">");
				}
    			out.append(((CustomXMLDoc)i).toXML(detailLevel));
    		}
    		// The closing tag is pluralized the same way, so it matches the opening wrapper.
    		out.append("</"+(wrapper.endsWith("y") ? wrapper.substring(0, wrapper.length()-1)+"ies" : wrapper+"s")+">");
    		return out.toString();
    	}
    	if (o instanceof CustomJsonFields) {
    		o = ((CustomJsonFields)o).getJsonMap();
    	}
    	if (o instanceof List && !((List)o).isEmpty() && ((List)o).get(0) instanceof CustomJsonFields) {
    		o = ((List) o).stream().map(i->((CustomJsonFields)i).getJsonMap()).collect(Collectors.toList());
    	}
		// Property names become snake_case, null properties are omitted and dates are written as
		// numeric timestamps.
		XmlMapper mapper = new XmlMapper();
		mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    	return mapper.writeValueAsString(o);
    }
    
    /**
     * Converts XML to JSON with org.json, then reads it into a map with Jackson. It returns null
     * for null input or when reading fails.
     */
    public static Map<String, Object> fromXML(String xml) {
    	Map<String, Object> response = null;
    	if (xml != null) {
    		try {
	    		JSONObject jObject = XML.toJSONObject(xml);
	        	final ObjectMapper mapper = new ObjectMapper();
	        	mapper.enable(SerializationFeature.INDENT_OUTPUT);
	        	response = mapper.readValue(jObject.toString(), new TypeReference<Map<String,Object>>(){});
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return response;
    }
    
    /**
     * Returns null for null input or on a parse error, including JSON whose top level is not an
     * object.
     */
    public static Map<String, Object> fromJSON(String json) {
    	Map<String, Object> response = null;
    	if (json != null) {
    		ObjectMapper mapper = new ObjectMapper();
    		try {
		    	response = mapper.readValue(json, new TypeReference<Map<String,Object>>(){});
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return response;
    }
    
    
    public static String reportErrors(HttpServletRequest request, HttpServletResponse response, JspWriter out, Parameters params) {
        return reportErrors(request, response, out, params, false);
    }
    
    /**
     * Acts only when forced or when errors exist. It returns the format actually used, which can
     * differ from the requested one, or null when nothing was reported.
     */
    public static String reportErrors(HttpServletRequest request, HttpServletResponse response, JspWriter out, Parameters<?> params, boolean forceOutput) {
		String format = params.format;
    	if (forceOutput || !params.getErrors().isEmpty()) {
			try {
				String accept = request.getHeader("accept");
				if (accept != null) {
					if ("xml".equals(format) && !Arrays.asList(accept.split("(,|;)")).contains("application/xml") && !Arrays.asList(accept.split(",")).contains("text/xml") && !Arrays.asList(accept.split("(,|;)")).contains("*/*"))
						format = null;
					if ("json".equals(format) && !Arrays.asList(accept.split("(,|;)")).contains("application/json") && !Arrays.asList(accept.split("(,|;)")).contains("*/*"))
						format = null;
					if ("html".equals(format) && !Arrays.asList(accept.split("(,|;)")).contains("text/html") && !Arrays.asList(accept.split("(,|;)")).contains("*/*"))
						format = null;
					if (format == null) {
						if (Arrays.asList(accept.split("(,|;)")).contains("text/html")) format = "html";
						else if (Arrays.asList(accept.split("(,|;)")).contains("application/json")) format = "json";
						else if (Arrays.asList(accept.split("(,|;)")).contains("application/xml") || Arrays.asList(accept.split(",")).contains("text/xml")) format = "xml";
					}
				}
				if ("json".equals(format)) {
					response.setContentType("application/json");
					// Only the first error is written and its HTTP status applied; the loop breaks
					// after one pass.
					for (Parameters.APIError e: params.getErrors()) {
						Map<String, Object> message = new HashMap<String, Object>();
						message.put("result", "error");
						message.put("message", e.message);
						message.put("code", e.resultCode);
						out.print(toJSON(message));
						response.setStatus(e.httpResponseCode);
						break;
					}
				} else if ("xml".equals(format)) {
					response.setContentType("text/xml");
					for (Parameters.APIError e: params.getErrors()) {
						out.print("<error message=\""+HTTPUtils.canonize(e.message)+"\" code=\""+e.resultCode+"\"/>");
						response.setStatus(e.httpResponseCode);
						break;
					}
				} else if ("html".equals(format)) {
					response.setContentType("text/html");
			    	// The HTML page shows the usage table and then lists every error, not just the
			    	// first.
			    	out.print("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\""+request.getContextPath()+"/api/style.css\"></head><body>");
			    	// params.format is set to html because usage writes nothing for any other
			    	// format.
			    	params.format = "html";
			    	Serializer.usage(request, response, out, params);
			    	if (!params.getErrors().isEmpty()) {
				    	out.print("<h3>Errors</h3><table><tbody>");
				    	for (Parameters.APIError e: params.getErrors()) {
				    		out.print("<tr><td>"+HTTPUtils.canonize(e.message)+"</td><td>"+e.resultCode+"</td></tr>");
						}
				    	out.print("</tbody></table>");
			    	}
		    		out.print("</body></html>");
				}
				// Errors are logged as one warning, one line per error. A forced call with no
				// errors logs nothing.
				if (!params.getErrors().isEmpty()) {
					StringBuffer logError = new StringBuffer();
				   	for (Parameters.APIError e: params.getErrors()) {
				   		if (logError.length()>0)
				   			logError.append("\n");
				   		logError.append("  "+e.message+" : "+e.resultCode);
					}
				   	logger.warn(logError.toString()+": "+new Throwable().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A format with no branch above, such as csv, writes no body but is still returned.
			return format;
    	}
    	return null;
    }
    
    /**
     * Writes only for the html format. It walks from the params class up through its superclasses,
     * one table row per documented parameter.
     */
    public static void usage(HttpServletRequest request, HttpServletResponse response, JspWriter out, Parameters params) {
		try {
			String serviceName = "";
			String serviceDescription = "";
			Class c = params.getClass();
			if (c.isAnnotationPresent(Description.class)) {
				Description annotation = (Description) c.getAnnotation(Description.class);
				if (annotation.name().length>0) {
					serviceName = annotation.name()[0];
				}
				serviceDescription = annotation.value();
			}
			if ("html".equals(params.format)) {
				response.setContentType("text/html");
				out.print("<h1>"+serviceName+"</h1>");
				out.print("<p>"+serviceDescription+"</p>");
				out.print("<h3>Parameters</h3><table border=\"1\"><thead><tr><th>Name</th><th>Required</th><th>Default</th><th>Description</th><th>Example</th></tr></thead><tbody>");
				Set<String> alreadyDisplayed = new HashSet<String>();
				while (c != null) {
			       	// A name is recorded only after its row is printed, so a subclass field hides
			       	// a same-named superclass field. A skipped field hides nothing.
			       	for (Field field : c.getDeclaredFields()) {
			       		String name = field.getName();
			       		if (!alreadyDisplayed.contains(name)) {
				       		String required = "false";
				       		String defaultValue = "";
				       		String description = "";
				       		String example = "";
				       		// Fields with a Description, direct or through a meta-annotation, are
				       		// shown; fields without one are shown only if public and not static.
				       		Description paramDescription = getParameterDescription(field);
				       		if (paramDescription != null) {
				       			if (paramDescription.name().length>0) {
				       				name = paramDescription.name()[0];
				       			}
				       			// "false" is raised to "true" by @NotNull. Any required value
				       			// other than "false" gets the default "N/A" unless the annotation
				       			// gives a default value.
				       			required = paramDescription.required();
				       			if ("false".equals(required) && field.isAnnotationPresent(NotNull.class))
				       				required = "true";
				       			if (!"false".equals(required)) defaultValue = "N/A";
				       			if (paramDescription.defaultValue().length>0) {
				       				defaultValue = paramDescription.defaultValue()[0]; 
				       			}
				       			description = paramDescription.value();
				       			if (paramDescription.example().length>0) {
				       				example = paramDescription.example()[0];
				       			}
				       		} else if (!(Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())))
					       			continue;
				       		// Skip unused/unimplemented/internal parameters
				       		if ("unused".equals(description) || "unimplemented".equals(description) || "internal".equals(description)) continue;
				       		out.print("<tr><th>"+HTTPUtils.canonize(name)+"</th><td>"+HTTPUtils.canonize(required)+"</td><td>"+HTTPUtils.canonize(defaultValue)+"</td><td>"+HTTPUtils.canonize(description)+"</td><td>"+HTTPUtils.canonize(example)+"</td></tr>");
				       		alreadyDisplayed.add(field.getName());
			       		}
			       	}
			       	c = c.getSuperclass();
				}
		       	out.print("</tbody></table>");
		    	// Returns and examples entries are printed as raw HTML, without canonize.
		    	String[] returns = params.getReturns();
		    	if (returns != null) {
		        	out.print("<h3>Returns</h3>");
		        	out.print("<ul style=\"list-style:none;\">");
		        	for (String r: returns) {
		        		out.print("<li>"+r+"</li>");
		        	}
		        	out.print("</ul>");
		    	}
		    	String examples[] = params.getExamples();
		    	if (examples!=null) {
		        	out.print("<h3>Examples</h3>");
		        	out.print("<ul style=\"list-style:none;\">");
		        	for (String example: examples) {
		        		out.print("<li>"+example+"</li>");
		        	}
		        	out.print("</ul>");
		    	}
			}
		} catch (Exception e) {
			// On failure, the HTML already written stays as it is.
			e.printStackTrace();
		}
    }
    
    // reads back the JSON string literals of csv cells; shared, as reading is thread-safe
    private static final ObjectMapper csvCellReader = new ObjectMapper();
    
    // JFlat gives a string cell as a JSON literal: it is read back and quoted for CSV, with inner
    // quotes doubled. Other cells are written as they are.
    private static String csvString(Object t) throws JsonProcessingException {
    	// The JSON literal "say \"hi\"" is read back as say "hi" and written as "say ""hi""".
    	// String instances are written unchanged.
    	String s = t.toString();
    	if (t instanceof String || !s.startsWith("\"")) return s;
    	return "\"" + csvCellReader.readValue(s, String.class).replace("\"", "\"\"") + "\"";
    }
    
    private static String jsString(Object v) {
    	String s = String.valueOf(v);
    	StringBuilder b = new StringBuilder(s.length() + 2);
    	b.append('\'');
    	for (int i = 0; i < s.length(); i++) {
    		char ch = s.charAt(i);
    		switch (ch) {
    			case '\\': b.append("\\\\"); break;
    			case '\'': b.append("\\'"); break;
    			case '"': b.append("\\\""); break;
    			case '\n': b.append("\\n"); break;
    			case '\r': b.append("\\r"); break;
    			case '<': case '>': case '&':
    				b.append(String.format("\\u%04X", (int) ch)); break;
    			default:
    				if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) b.append(String.format("\\u%04X", (int) ch));
    				else b.append(ch);
    		}
    	}
    	b.append('\'');
    	return b.toString();
    }
    
    /**
     * Prefers a Description placed directly on the field. Otherwise it takes the Description of
     * the first annotation type that is itself annotated with Description, so a custom annotation
     * can carry a shared description. It returns null when neither exists.
     */
    private static Description getParameterDescription(Field field) {
   		if (field.isAnnotationPresent(Description.class))
   			return field.getAnnotation(Description.class);
   		for (Annotation annotation: field.getAnnotations()) {
   			if (annotation.annotationType().isAnnotationPresent(Description.class))
   				return annotation.annotationType().getAnnotation(Description.class);
   		}
   		return null;
    }
    
}
