/*
 * Works out the server home directory once, when the class loads, from the location of the jar
 * that holds this class. The static getter returns that stored value.
 */
package com.adventnet.zoho.search.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerUtil {
	  private static String serverHomeURL = null;
	  private static final Logger LOGGER = Logger.getLogger(ServerUtil.class.getName());

	  static {
	    try {
	      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	      URL mainClassJarURL = classLoader.getResource("com/adventnet/zoho/search/util/ServerUtil.class");
	      URI mainClassJarURI = mainClassJarURL.toURI();

	      // Strip the jar URL down to the jar file path and resolve the server home one level above its directory
	      String mainClassFileString = mainClassJarURI.getRawSchemeSpecificPart();
	      URI mainClassFileURI = URI.create(mainClassFileString);
	      String confClassPath = mainClassFileURI.getRawPath();
	      // Keeps only the jar file path in front of the entry part. If the class is not loaded
	      // from a jar, indexOf returns -1 and substring throws. For example,
	      // file:/srv/app/lib/x.jar!/com/.../ServerUtil.class gives /srv/app/lib/x.jar.
	      confClassPath = confClassPath.substring(0, confClassPath.indexOf("!/com/adventnet/zoho/search/util/ServerUtil.class")); // No I18N
	      Path confClassPathAsPath = Paths.get(new File(confClassPath).toURI());
	      Path serverHomePath = confClassPathAsPath.getParent();
	      // The raw path still holds percent escapes such as %20, so decoding restores the real
	      // directory name.
	      String decodedServerHome = URLDecoder.decode(serverHomePath.toString(), "UTF-8");
	      serverHomeURL = decodedServerHome + File.separator + ".." + File.separator; // No I18N
	      // Turns /srv/app/lib/../ into the canonical /srv/app, which is the parent of the jar's
	      // directory.
	      serverHomeURL = new File(serverHomeURL).getCanonicalPath();
	    } catch (Exception e) {
	      LOGGER.log(Level.SEVERE, "Exception while processing to get server home path {0}", e); // No I18N
	      // Rethrowing makes class initialization fail, so any later use of ServerUtil fails too.
	      throw new RuntimeException(e);
	    }
	  }

	  /**
	   * Returns a canonical file path string, not a URL.
	   */
	  public static String getServerHomeURL() {
	    return serverHomeURL;
	  }
	}
