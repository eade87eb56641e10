/*
 * Base for Processor implementations. It gives default behaviour for every interface method except
 * process, plus OS detection and parameter lookup. Its static helpers copy classpath resources to
 * disk, resolve and cache the library path from a system property, and fetch a Java-serialized
 * object over HTTP or HTTPS. The fetch tries at most twice and deserializes through a class
 * allow-list. Clients for the fetch are built with a pooling connection manager, an optional proxy
 * read from system properties, and a TLSv1.2 context.
 */
package com.alrorel.serialinterface.processor;

import DrateFen.Tools.Parameters;
import DrateFen.Tools.Strings;

import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcessor implements Processor{
	private static final Logger logger = LoggerFactory.getLogger(AbstractProcessor.class);
	/**
	 * Name of the system property that getLibPath reads.
	 */
	protected static final String LIB_PARAM = "activenet.library.path";
	/**
	 * Token in log configuration resources that installFile replaces with the library path.
	 */
	private static final String LOG_PLACE_HOLDER = "${logs.dir}";

	/**
	 * Volatile so that the double-checked locking in getLibPath publishes the value safely. null
	 * means not yet resolved; "" means resolved but invalid or unset.
	 */
	private static volatile String LIB_PATH;

	// The classes the web app answers with: its point of sale objects and the JDK values they hold
	protected static final ObjectInputFilter FETCH_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.math.*;java.util.*;java.text.*;sun.util.calendar.ZoneInfo;DrateFen.PointOfSale.*;!*");

	/**
	 * Stays null until setParameter is called; getParameter before then throws
	 * NullPointerException.
	 */
	Parameters parameters = null;
	ProcessorCategory category;
	
	/**
	 * Stays false until init(Session) runs.
	 */
	public boolean mac_os_x = false;

	public ProcessorCategory getCategory() {
		return this.category;
	}

	public void setCategory(ProcessorCategory c) {
		this.category = c;
	}

	/**
	 * The default rejects every command, so subclasses must override this to accept any.
	 */
	public boolean support(String command)
	  {
	    return false;
	  }
	
	public abstract void process(WebSocketRequestParameter request, Session session);

	/**
	 * The check is a lower-cased prefix match, so "Mac OS X" sets mac_os_x to true.
	 */
	public void init(Session session) {
		String os_name = System.getProperty("os.name");
		logger.info("The os name is " + os_name);
		mac_os_x = os_name.toLowerCase().startsWith("mac os x");
	}
	
	public void init(Parameters parameters, Session session) {}
	
	public void destroy() {}

	public String getParameter(String key)
	  {
	    return this.parameters.getString(key);
	  }

	  @Override
	  public void setParameter(Parameters parameters) {
	    this.parameters = parameters;
	  }
	
	/**
	 * True for any non-empty string, so "false" and "0" both give true; only null and "" give
	 * false.
	 */
	public static boolean getBoolean(String s)
	  {
	    return (s != null) && (s.length() > 0);
	  }

	/**
	 * A leading "#" means hex: "#1F" gives 31 and "42" gives 42. Null, "", "#" alone or unparsable
	 * text all give 0, and the parse failures are logged.
	 */
	public static int getInt(String s)
	  {
	    if ((s == null) || (s.length() == 0)) return 0;
	    try
	    {
	      if (s.startsWith("#"))
	        return Integer.parseInt(s.substring(1), 16);
	      return Integer.parseInt(s);
	    }
	    catch (NumberFormatException e)
	    {
	      logger.error("NumberFormatException in getInt: " + e.getMessage());
	    }
	    return 0;
	  }
	
	/*
	  Installs a bundled resource file to dest_file unless it already exists.
	  alert_user_with_error // should the destination path be logged if an exception occurs?
	*/
	  public boolean installFile(String source_file_name, File dest_file, boolean alert_user_with_error)
	  {
		  // Passes this, so the resource is looked up through the runtime class of the subclass.
		  return installFile(this, source_file_name, dest_file, alert_user_with_error, false);
	  }
	  
	  public static boolean installFile(Object object, String source_file_name, File dest_file)
	  {
	    return installFile(object, source_file_name, dest_file, true, false);
	  }
	
	  /**
	   * Same as installFile, but with placeholder substitution turned on.
	   */
	  public static boolean installLogConfigFile(Object object, String source_file_name, File dest_file)
	  {
	    return installFile(object, source_file_name, dest_file, true, true);
	  }
	
	  
	  /**
	   * Creates the parent directories, then returns true without copying if the destination
	   * already exists. Otherwise it copies the resource in 8192-byte chunks. Any exception leads
	   * to false.
	   */
	  private static boolean installFile(Object object, String source_file_name, File dest_file, boolean alert_user_with_error, boolean isLogConfigFile)
	  {
	    BufferedInputStream in = null;
	    BufferedOutputStream out = null;
	    boolean installed = false;
	    try
	    {
	      logger.info("Installing file " + source_file_name + " to " + dest_file.getCanonicalPath());
	      
	      // A bare file name has no parent, so this throws; the catch below then returns false.
	      dest_file.getParentFile().mkdirs();
	      
	      if (dest_file.exists())
	      {
	        logger.info(dest_file.getCanonicalPath() + " already exists");
	        return true;
	      }
	      

	      // The leading "/" resolves the name from the classpath root. If the resource is missing,
	      // the stream is null and the first read fails. By then the destination file has been
	      // created, so the finally block deletes it.
	      InputStream is = object.getClass().getResourceAsStream("/" + source_file_name);
	      FileOutputStream fos = new FileOutputStream(dest_file);
	      int i;
	      byte[] buff = new byte[8192];
	      in = new BufferedInputStream(is, buff.length);
	      out = new BufferedOutputStream(fos, buff.length);
	      String content;
	      while ((i = in.read(buff, 0, buff.length)) != -1)
	      {
	        // getLibPath never returns null here; it returns "" when the path is unset or invalid.
	        // In that case log configs get the placeholder replaced with an empty string.
	        if ((!isLogConfigFile) || (getLibPath() == null))
	        {
	          out.write(buff, 0, i);
	        }
	        else
	        {
	          // Each chunk is decoded, substituted and re-encoded as UTF-8, so the output can be
	          // longer or shorter than the input.
	          content = new String(buff, 0, i, Charset.forName("UTF-8"));
	          content = content.replace(LOG_PLACE_HOLDER, getLibPath());
	          out.write(content.getBytes(Charset.forName("UTF-8")));
	        }
	      }
	      

	      // Set only after the whole copy finishes, so that finally keeps the file.
	      installed = true;
	      return true;
	    }
	    catch (Exception e)
	    {
	      // The alert flag adds a log line naming the canonical destination path, with a fallback
	      // message if getCanonicalPath itself throws.
	      if (alert_user_with_error)
	      {
	        try
	        {
	          logger.error("Exception while installing file " + dest_file.getCanonicalPath() + ": " + e.toString());
	        }
	        catch (Exception x)
	        {
	          logger.error("Exception while installing a file: " + e.toString());
	        }
	      }
	      logger.error("Exception in installFile: " + e.toString());
	      return false;
	    }
	    finally
	    {
	      if (in != null) {
	        try {
	          in.close();
	        } catch (IOException e) {
	          logger.error("input stream close exception: " + e.toString());
	        }
	      }
	      if (out != null) {
	        try {
	          out.close();
	        } catch (IOException e) {
	          logger.error("output stream close exception: " + e.toString());
	        }
	        // an empty or partial file would pass as installed on the next call
	        if (!installed) dest_file.delete();
	      }
	    }
	  }
	  

	  /**
	   * Resolves the library path once and caches it. A first call with the property unset makes
	   * new File(null) throw NullPointerException, and a value that isn't a directory also fails.
	   * Both cases cache "", so later changes to the property are ignored.
	   */
	  protected static String getLibPath()
	  {
	    if (LIB_PATH != null) {
	      return LIB_PATH;
	    }
	    synchronized (AbstractProcessor.class) {
	      if (LIB_PATH != null) {
	        return LIB_PATH;
	      }
	      // checked in a local first, so a reader outside the lock never sees the unchecked value
	      String lib_path = System.getProperty(LIB_PARAM);
	      try {
	        File file = new File(lib_path);
	        if (!file.isDirectory()) {
	          logger.error("LIB_PATH is not a directory.");
	          lib_path = "";
	        }
	      } catch (Exception e) {
	        logger.error("LIB PATH: " + (lib_path == null ? "null" : lib_path + " is an invalid directory."));
	        lib_path = "";
	      }
	      LIB_PATH = lib_path;
	      logger.error("LIB_PATH (activenet.library.path): " + (LIB_PATH == null ? "null" : LIB_PATH));
	    }
	    return LIB_PATH;
	  }
	  
	  /**
	   * Both port getters return -1 unless a subclass overrides them.
	   */
	  public int getPort(){
	    return -1;
	  }

	  public int getExtraPort(){
	    return -1;
	  }
	  
	  /**
	   * Get java object from HTTP/HTTPs server 
	   * @param url end point url
	   * @param jsessionId value for cookie key JSESSIONID
	   * @return java object
	   */
	  public static Object fetchObject(String url, String jsessionId) {
		  // Builds a fresh client for each call and closes it through try-with-resources. If
		  // closing throws IOException, null is returned even when an object was already read.
		  try (CloseableHttpClient httpClient = initConnectionFactory()) {
			  return fetchObject(httpClient, url, jsessionId, 0);
		  } catch (IOException e) {
			  logger.error("Exception in close connection: " + e.getMessage());
			  return null;
		  }
	  }
	  
	  /**
	   * The caller owns this client, and it isn't closed here.
	   */
	  public static Object fetchObject(CloseableHttpClient httpClient, String url, String jsessionId) {
	    return fetchObject(httpClient, url, jsessionId, 0);
	  }
	  
	  /**
	   * Get java object from HTTP/HTTPs server 
	   * @param httpClient CloseableHttpClient for http connection
	   * @param url end point url
	   * @param jsessionId value for cookie key JSESSIONID
	   * @param retryCount retry count
	   * @return java object
	   */
	  private static Object fetchObject(CloseableHttpClient httpClient, String url, String jsessionId, int retryCount) {
	    // retryCount 0 is the first try and 1 is the retry, made after a 200 ms pause. At 2 the
	    // method returns null, so there are at most two attempts.
	    if ( retryCount > 1 ) {
	      logger.error("fetchObject; Maximum retries reached");
	      return null;
	    } 
	    if (retryCount == 1) {
	      logger.warn("fetchObject; About to retry...");
	      try {
	        Thread.sleep(200);
	      } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	    }
	    Object obj = null;
	    boolean doRetry = false;
	    CloseableHttpResponse response = null;
	    InputStream is = null;
	    ObjectInputStream ois = null;
	    String step = null;
	    try {
	      step = "new HttpGet";
	      HttpGet request = new HttpGet(url);
	      // Sends the session id as a JSESSIONID cookie; a null or empty id sends no cookie.
	      if (!Strings.isEmpty(jsessionId)) {
	        step = "setHeader";
	        request.setHeader("cookie", "JSESSIONID="+jsessionId);
	      }

	      // A null client is replaced here, and the new one is passed to the retry.
	      if (httpClient == null) {httpClient = initConnectionFactory();}
	      step = "client execute";
	      response = httpClient.execute(request);
	      step = "getEntity";
	      HttpEntity entity = response.getEntity();
	      step = "getContent";
	      is = entity.getContent();
	      // step records the stage reached, so every error log names where the failure happened.
	      step = "new ObjectInputStream";
	      ois = new ObjectInputStream(is);
	      // The filter is set before readObject. Classes outside FETCH_FILTER are rejected with
	      // InvalidClassException, which is not retried.
	      ois.setObjectInputFilter(FETCH_FILTER);
	      step = "readObject";
	      obj = ois.readObject();
	    } catch (InvalidClassException e) {
	      logger.error("fetchObject; InvalidClassException ("+step+") for "+url + "; "+e.toString());
	    } catch (StreamCorruptedException e) {
	      logger.error("fetchObject; StreamCorruptedException("+step+") for "+url + "; "+e.toString());
	      // read the stream data as String for analysis
	      if (is == null) {
	        logger.error("fetchObject; StreamCorruptedException because InputStream==null");
	      } else {
	        try {
	          BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	          StringBuilder sb = new StringBuilder();
	          String str;
	          while((str = reader.readLine())!= null){
	             sb.append(str);
	          }
	          logger.error("fetchObject; Actual stream data::  "+sb.toString());
	        } catch (Exception c) {
	          logger.error("fetchObject; exception getting stream as string; "+c.toString());
	        }
	      }
	    } catch (MalformedURLException e) {
	      logger.error("fetchObject; MalformedURLException("+step+") for "+url + "; "+e.toString());
	    } catch (ClassNotFoundException e) {
	      logger.error("fetchObject; ClassNotFoundException("+step+") for "+url + "; "+e.toString());
	    } catch (IOException e) {
	      logger.error("fetchObject; IOException ("+step+") for "+url + "; "+e.toString());
	      doRetry = true;
	    } catch (Exception e) {
	      logger.error("fetchObject; Exception ("+step+") for "+url + "; "+e.toString());
	      doRetry = true;
	    }
	    finally {
	      // The response and streams are closed before any retry, so a retry never holds the
	      // previous connection open.
	      if (response != null) {
	    	  try {
		          response.close();} catch (IOException e) {logger.error("Exception in close connection: " + e.getMessage());}
	      }
	      if (ois != null) { try { ois.close(); } catch (Exception ignore) {}}
	      if (is != null) { try { is.close(); } catch (Exception ignore) {}}
	    }
	    if (doRetry) {
	      retryCount++;
	      return fetchObject(httpClient, url,jsessionId,retryCount);
	    }
	    return obj;
	  }

	  /**
	   * Maps http to plain sockets and https to the TLSv1.2 context, then builds a client on a
	   * pooling manager from the proxy-aware builder.
	   */
	  private static CloseableHttpClient initConnectionFactory() {
		  Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
			  .register("http", PlainConnectionSocketFactory.INSTANCE)
			  .register("https", new SSLConnectionSocketFactory(createTrustVerifySSL())).build();
		  PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		  HttpClients.custom().setConnectionManager(connManager);

		  CloseableHttpClient httpClient = getProxy()
				  .setConnectionManager(connManager)
				  .build();
		  logger.info("AbstractProcessor#initConnectionFactory...");
		  return httpClient;
	  }
	  
	  private static HttpClientBuilder getProxy() {
		  String proxyHost = System.getProperty("activenet.proxy.host");
		  String proxyPort = System.getProperty("activenet.proxy.port");
		  // A proxy is used only when both properties are non-empty. A non-numeric port makes
		  // parseInt throw NumberFormatException, which this method doesn't catch.
		  if(!Strings.isEmpty(proxyHost) && !Strings.isEmpty(proxyPort)) {
			  HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), "http");
			  DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			  return HttpClients.custom().setRoutePlanner(routePlanner);
		  }
		  else {return HttpClientBuilder.create();}
	  }
	  
	  // TLSv1.2 context verified against the JVM's default trust store
	  private static SSLContext createTrustVerifySSL() {
		  SSLContext sslContext = null;
		  try {
			  sslContext = SSLContext.getInstance("TLSv1.2");
			  // Null key and trust managers select the JVM defaults.
			  sslContext.init(null, null, new SecureRandom());
			  // This also replaces the JVM-wide HttpsURLConnection default, each time a client is
			  // built. If this setup fails, null is returned.
			  HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		  } catch (Exception e) {logger.error("Set default SSL factory failed, " + e.getMessage());}
	    	
		    return sslContext;
	    }
}
