/*
 * HTTP client for the remote log service. sendEntries turns a batch into one JSON document and
 * posts it to the service's log endpoint, treating any reply other than 200 as a failure so the
 * caller can retry; getLogEntries builds a filtered GET query and parses the JSON array reply.
 * Both calls put the license in the query string, and the source, host and process fixed at
 * construction tag every batch.
 */
package net.renrivel.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LogClient implements ILogClient {

    /**
     * baseURL is prefixed straight onto 'log?...' with no separator added, so it must end with a
     * slash.
     */
    private String    baseURL;
    private String    license;
    private String    source;
    private String    host;
    private String    process;

    public LogClient( String baseUrl, String license, String source, String host, String process )
    {
        this.baseURL = baseUrl;
        this.license = license;
        this.source = source;
        this.host = host;
        this.process = process;
    }

    public void sendEntries( LogEntry... entries ) throws Exception
    {
    	// The license is inserted as given, so it must already be URL-safe.
    	String urlString = String.format("%slog?license=%s&version=1", baseURL, license);
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
			// Enabling output gives the request a body, which makes HttpURLConnection send it as a
			// POST.
			conn.setDoOutput(true);
	
			//Write the json message
			String jsonText = createLogEntries(license, source, entries).toString();
			OutputStream out = conn.getOutputStream();
			try {
				// Encoded as UTF-8 whatever the platform default charset is.
				out.write(jsonText.getBytes("utf-8"));
			}
			finally {
				out.close();
			}
	        
			//Get the response
			int returnCode = conn.getResponseCode();
			// Only 200 counts as success; any other code, other 2xx codes included, throws so
			// LogWorker keeps the batch in its backlog.
			if (returnCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Unexpected error code: "+returnCode);
			}
		}
		finally {
			// Runs on success and on failure, so the connection is released either way.
			conn.disconnect();
		}
    }
    
    /**
     * Collects the whole stream into a string in 1024-char chunks, decoding with the platform
     * default charset.
     */
    private String readAll( InputStream in ) throws IOException
    {
    	StringWriter sw = new StringWriter();
    	InputStreamReader r = new InputStreamReader(in);
    	char[] buf = new char[1024];
    	for(int numRead=r.read(buf); numRead != -1; numRead=r.read(buf))
    	{
    	    sw.write(buf, 0, numRead);
    	}
    	return sw.toString();
    }
    
    /**
     * Each filter is added only when it differs from its unset marker: null for the text fields,
     * -1 for the ids and the limit. For example, with only category "db" and limit 50 set, the URL
     * ends in "&format=json&category=db&limit=50".
     */
    public JSONArray getLogEntries(LogQuery query) throws Exception
    {
    	StringBuffer sb = new StringBuffer();
    	addQueryParam("category", query.getCategory(), null, sb);
    	addQueryParam("host", query.getHost(), null, sb);
    	addQueryParam("level", query.getLevel(), null, sb);
    	addQueryParam("message", query.getMessage(), null, sb);
    	addQueryParam("process", query.getProcess(), null, sb);
    	addQueryParam("thread", query.getThread(), null, sb);
    	addQueryParam("beforeId", query.getEndBeforeId(), -1, sb);
    	addQueryParam("afterId", query.getStartAfterId(), -1, sb);
    	addQueryParam("limit", query.getMaxResults(), -1, sb);
    	String queryString = sb.toString();
    	String urlString = String.format("%slog?license=%s&source=%s&format=json&%s", baseURL, license, source, queryString);

		return getResults(urlString);
    }
    
    /**
     * Compares by identity first, so a null value with a null default returns at once; when
     * defaultValue is -1, value must not be null. A boxed Integer -1 matches the -1 default
     * through equals.
     */
    private void addQueryParam(String name, Object value, Object defaultValue, StringBuffer sb)
    {
    	if ( (value == defaultValue) || value.equals(defaultValue)) return;
    	// The first parameter gets no '&' because the format string in getLogEntries already puts
    	// one before the whole query string.
    	if (sb.length() > 0) {
    		sb.append("&");
    	}
    	try {
			sb.append(URLEncoder.encode(name,"utf-8"));
			sb.append("=");
			// URLEncoder applies form encoding, so a space becomes '+'.
			sb.append(URLEncoder.encode(value.toString(),"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sends a GET (the default method) and parses the UTF-8 body as a JSON array on 200, throwing
     * with the code otherwise. The printed URL masks the license value, e.g.
     * "license=abc&source=x" prints as "license=***&source=x".
     */
    private JSONArray getResults(String urlString) throws Exception
    {
    	//Keep the license out of the output
    	System.out.println("getResults: "+urlString.replaceAll("license=[^&]*", "license=***"));
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
	        
			//Get the response
			int returnCode = conn.getResponseCode();
			if (returnCode == HttpURLConnection.HTTP_OK) {
				InputStream input = conn.getInputStream();
				try {
					InputStreamReader reader = new InputStreamReader(input, "utf-8");
					return new JSONArray(new JSONTokener(reader));
				}
				finally {
					input.close();
				}
			}
			else {
				throw new Exception("Unexpected error code: "+returnCode);
			}
		}
		finally {
			conn.disconnect();
		}
    }

    /**
     * Builds {source, host, process, entries:[...]}. For each entry, properties of simple type
     * (String, Number, Boolean) are copied first as strings, then the fixed fields are put, so a
     * property named message, level, category, time or thread is overwritten by the entry's own
     * value.
     */
    private JSONObject createLogEntries(String license, String srcKey, LogEntry ... entries) throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put("source", srcKey);
        object.put("host", this.host);
        object.put("process", this.process);
        JSONArray array = new JSONArray();
        for (LogEntry entry : entries) {
            JSONObject jsonEntry = new JSONObject();
            if (entry.properties != null) {
            	for (Map.Entry<String,Object> nvpair : entry.properties.entrySet()) {
            		Object val = nvpair.getValue();
            		//Only accept simple types
            		if ( (val != null) && (val instanceof String || val instanceof Number || val instanceof Boolean) ) {
            			jsonEntry.put(nvpair.getKey(), val.toString());
            		}
            	}
            }
			jsonEntry.put("message", entry.message);
			jsonEntry.put("level", entry.level);
			jsonEntry.put("category", entry.category);
			// date is a Long holding epoch milliseconds.
			jsonEntry.put("time", entry.date);
			jsonEntry.put("thread", entry.thread);
			// A Throwable goes out as its full printed stack trace under "exception"; any other
			// object goes out through toString under "details".
			if (entry.details != null) {
				if (entry.details instanceof Throwable) {
					Throwable th = (Throwable)entry.details;
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					th.printStackTrace(pw);
					pw.close();
					jsonEntry.put("exception", sw.toString());
				}
				else {
					jsonEntry.put("details", entry.details.toString());
				}
			}
            array.put(jsonEntry);
        }
        object.put("entries", array);
        return object;
    }

}
