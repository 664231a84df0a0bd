/*
 * Performs one blocking HTTP exchange per instance and hands the resulting JSON to a
 * ResponseCallback. run picks a path from the legacy flag: performRequest turns a JSONObject body
 * into a GET query string, asks for gzip and treats only 200 as success, while
 * performLegacyRequest sends GET without a query, also accepts 201 and reads error bodies. Both
 * wrap POST and PUT bodies as {"data": body}, send the shared API key header, connect to
 * redirectUrl when given while passing the original URL in a header, and retry a non-JSON reply as
 * Base64-encoded JSON.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements Runnable{
	
	/**
	 * Each constant carries the verb string passed to HttpURLConnection.setRequestMethod.
	 */
	public enum RequestMethod {
		GET("GET"),
		POST("POST"),
		PUT("PUT");
		
		private String verb;
		private RequestMethod(String v) {
			verb = v;
		}
		public String getVerb() {
			return verb;
		}
	}
	
	private URL url;
	/**
	 * When non-null the connection goes here instead of url, and the original address travels in
	 * the WM-Origin-Url header.
	 */
	private String redirectUrl;
	/**
	 * For non-legacy GET a JSONObject body becomes query parameters; for POST and PUT it is sent
	 * under the data key.
	 */
	private Object body;
	private RequestMethod method;
	private ResponseCallback callback;
	private boolean legacy;
	private String originUrl;
	/**
	 * Shared by every instance; filled from ViewUtils.encodeSessionInfo by the first request that
	 * finds it null and reused afterwards.
	 */
	private static String apiKey;
	
	/**
	 * Only stores its arguments; no network work happens until run is called.
	 */
	protected HttpRequest(URL url, String redirecturl, Object jo, RequestMethod m, boolean legacy, ResponseCallback c) {
		body = jo;
 		method = m;
		callback = c;
		this.legacy = legacy;
		this.url = url;
		this.redirectUrl = redirecturl;
	}

	private void performRequest() {
		
		HttpURLConnection conn = null;
		
		try {
			StringBuilder sb = new StringBuilder();
			if (method == RequestMethod.GET) {
				if (body != null && body instanceof JSONObject) {
					JSONObject jo = (JSONObject) body; 
				  	Iterator<String> keysItr = jo.keys();
				  	while (keysItr.hasNext()) {
			        // The first pair gets ? unless url already has a query, and every later pair
			        // gets &. Example: a url ending in /p with body {a:1,b:2} gives /p?a=1&b=2,
			        // while /p?x=0 gives /p?x=0&a=1&b=2.
			        if (sb.length() == 0 && !url.toString().contains("?")) {
			        	sb.append("?");
			        } else {
			        	sb.append("&");
			        }
						
			         String key = keysItr.next();
			         String value = "";
			         try {
			             String object = "" + jo.get(key);
			             value = String.valueOf(object);
			             sb.append(key).append("=").append(value);
			             // A session_id pair is followed by a crc pair computed by Checksum over
			             // the value joined to the current time in milliseconds, so the crc
			             // differs per call.
			             if (key != null && key.equals("session_id")) {
			               sb.append("&").append("crc").append("=").append(Checksum.computeChecksum(value + ";" + System.currentTimeMillis()));
			             }
			         } catch (Exception e) {
			           // A key whose value cannot be read is logged and the loop moves on to the
			           // next key.
			           Logger.logError("error when trying to decode: %s\nkey: %s", e.getMessage(), key);
			        }
			      }
				}
					String urlStr = url.toString() + sb.toString();
					Logger.logDebug("HTTP " + method.getVerb() + " : " + urlStr);
					// Only spaces and plus signs are escaped, after logging; other characters are
					// used as given. Example: q=a b+c becomes q=a%20b%2Bc.
					urlStr = urlStr.replaceAll(" ", "%20").replaceAll("\\+", "%2B");
					// For GET the redirect target replaces the whole built URL, query included,
					// and the built URL goes to the header instead.
					if (redirectUrl != null) {
						originUrl = urlStr;
						urlStr = redirectUrl;
					}
					conn = (HttpURLConnection) new URL(urlStr).openConnection();
			} else {
				// Here the url field itself is overwritten, so later log lines show the redirect
				// target.
				if (redirectUrl != null) {
					originUrl = url.toString();
					url = new URL(redirectUrl);
				}
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
			}

			// Redirects are not followed, so a 301 reaches the status handling below, where its
			// parsed body is passed on.
			conn.setInstanceFollowRedirects(false);
			conn.setDoInput(true);

			if (apiKey == null) {
				apiKey = ViewUtils.encodeSessionInfo();
			}
			if (!TextUtils.isEmpty(originUrl)) {
				conn.setRequestProperty("WM-Origin-Url", originUrl);
			}
			conn.setRequestProperty("X-ABBI-KEY", apiKey);

			conn.setRequestProperty("Accept-Encoding","gzip");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestMethod(method.getVerb());
			// Both limits are 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();

			// The wrapped body is written after connect() and before any response is read.
			if (method == RequestMethod.POST || method == RequestMethod.PUT) {
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				JSONObject finalBody = new JSONObject();
				finalBody.put("data", body);
				out.write(finalBody.toString());
				out.flush();
				out.close();
				Logger.logDebug("HTTP " + method.getVerb() + " URL: " + url + " JSON: " + body);
			}
			// The gzip asked for above is detected from Content-Encoding and unwrapped here,
			// because setting the header explicitly leaves decompression to the caller.
			String charset = conn.getContentEncoding();
			// For a 4xx or 5xx status getInputStream throws, so those responses end in the outer
			// catch with a null callback.
			InputStream input = conn.getInputStream();
			if (charset != null && charset.equalsIgnoreCase("gzip")) {
				input = new GZIPInputStream(input);
			}
			if(input == null) {
				Logger.logError("run() input stream became null. request stopped.");
				callback.onResponse(null);
				return;
			}

			// A 204 yields null without reading the stream.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				Logger.logDebug("run() http result returned without content.");
				callback.onResponse(null);
				input.close();
				return;
			}
			// Lines are joined without separators, which JSON and Base64 parsing both tolerate.
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	          StringBuilder out = new StringBuilder();
	          String line;
	          while ((line = reader.readLine()) != null) {
	        	  out.append(line);
            }
		
            String result = out.toString();
		
            input.close();
		
		// Any other status that got this far must still parse as JSON; only 301 forwards the
		// parsed object, every other code forwards null.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			JSONObject response = new JSONObject(result);
			Logger.logError("run() http result didn't went well. result: %s. request stopped.", conn.getResponseCode());
			JSONObject jo = conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ? response : null;
			callback.onResponse(jo);
			input.close();
			return;
        }
		
        try {
        	JSONObject response = new JSONObject(result);
        	Logger.logDebug("Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + response.toString());
        	callback.onResponse(response, conn.getHeaderFields());
        } catch (JSONException e) {
    		// A reply that is not JSON is decoded as Base64 with default flags and parsed as UTF-8
    		// JSON; if that fails too, the outer catch delivers null.
    		byte[] data = Base64.decode(result.getBytes(), 0);
    		String resultBase64Decoded = new String(data, "UTF-8");
    		//Base64 parsing
            JSONObject response = new JSONObject(resultBase64Decoded);
            Logger.logDebug("Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + response.toString());
            callback.onResponse(response, conn.getHeaderFields());
        }
		} catch(Exception e) {
			Logger.printException(e);
			Logger.logError("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, e.getMessage());		
			callback.onResponse(null);
		} finally {		    
		    // The connection is released on every exit path, including the early returns.
		    if (conn != null) {
		    	conn.disconnect();
		    }
		}
	}

	/**
	 * Unlike performRequest, the redirect is applied before the verb is checked, so every method
	 * connects to redirectUrl, and a GET sends no body data at all.
	 */
	private void performLegacyRequest() {
		HttpURLConnection conn = null;
		
		try {
			if (redirectUrl != null) {
				originUrl = url.toString();
				url = new URL(redirectUrl);
			}
			if (method == RequestMethod.GET) {
				conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
			}

			if (apiKey == null) {
				apiKey = ViewUtils.encodeSessionInfo();
			}
			if (!TextUtils.isEmpty(originUrl)) {
				conn.setRequestProperty("WM-Origin-Url", originUrl);
			}
			conn.setRequestProperty("X-ABBI-KEY", apiKey);

			conn.setInstanceFollowRedirects(false);
			conn.setDoInput(true);

			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestMethod(method.getVerb());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();

			if (method == RequestMethod.POST || method == RequestMethod.PUT) {
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				JSONObject finalBody = new JSONObject();
				finalBody.put("data", body);
				out.write(finalBody.toString());
				out.flush();
				out.close();
				if (body instanceof JSONObject && ((JSONObject)body).optString("password") != null) {
					Logger.logDebug("HTTP " + method.getVerb() + " URL: " + url);
				} else {
					Logger.logDebug("HTTP " + method.getVerb() + " URL: " + url + " JSON: " + finalBody);
				}
			}

			int responseCode = conn.getResponseCode();
			InputStream input = null;
			// 200 and 201 read the normal stream; other codes read getErrorStream, which is null
			// when the server sent no body, handled just below.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				input = conn.getInputStream();
			} else {
				input = conn.getErrorStream();
			}
			
			if(input == null) {
				Logger.logError("run() input stream became null. request stopped.");
				callback.onResponse(null);
				return;
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      StringBuilder out = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
    	  out.append(line);
      }
		
      String result = out.toString();
		
      input.close();
		
		// Error bodies are forwarded to the callback when they parse as JSON, without response
		// headers.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
			Logger.logError("run() http result didn't went well. result: %s. request stopped.", conn.getResponseCode());
			JSONObject jo = null;
			try {
				jo = new JSONObject(result);
			} catch (Exception ex) {
				jo = new JSONObject("");
			}
			callback.onResponse(jo);
			input.close();
			return;
        }
		
        try {
        	// A reply containing MFA is split on equals signs instead of parsed. Example: MFA=abc
        	// gives {"mfa":"MFA","b64":"abc"}; with no equals sign, b64 is missing and the error
        	// is only logged.
        	JSONObject jo = result.contains("MFA") ? new JSONObject() : new JSONObject(result);
        	if(result.contains("MFA")) {
        		String[] split = result.split("=");
        		try {
        			jo.put("mfa", split[0]);
        			jo.put("b64", split[1]);
        		} catch (Exception ex) {
        			Logger.logDebug("parsing error. message: %s", ex.getMessage());
        		}
        	}
        	callback.onResponse(jo, conn.getHeaderFields());
        } catch (JSONException e) {
        	// Same Base64 fallback as performRequest, but the raw reply is logged first; a second
        	// failure goes to the generic catch below.
        	Logger.logDebug("Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), result);
    		byte[] data = Base64.decode(result.getBytes(), 0);
    		String resultBase64Decoded = new String(data, "UTF-8");
    		//Base64 parsing
            JSONObject jo = new JSONObject(resultBase64Decoded);
            callback.onResponse(jo, conn.getHeaderFields());
        }
		} catch(FileNotFoundException e) {
			callback.onResponse(null);
		} catch(Exception e) {
			// Other failures are logged with the url and body before the callback is notified.
			Logger.logError("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, e.getMessage());		
			JSONObject jo = null;
			try {
				jo = new JSONObject("");
			} catch (JSONException exc) {
				Logger.printException(exc);
			}
			callback.onResponse(jo);
		} finally {
		    if (conn != null) {
		    	conn.disconnect();
		    }
		}
	}
	
	@Override
	public void run() {
		try {
			if (legacy) {
				performLegacyRequest();
			} else {
				performRequest();
			}
		} catch (Exception e) {
			Logger.logError("error when trying to inspect dt/rt apis: : %s", e.getMessage());
		}
	}

}
