/*
 * Reads conf/components.xml under the server home once, when the class loads, and builds a map
 * from each ComponentType to the name of its implementation class. Each Component element's type
 * text is resolved through ComponentType.componentNameVsTypeMap, and its implClass must be one of
 * a fixed list of fully qualified names. initializeAllowedClasses must run before init, because
 * init checks every entry against that list. getComponentType is the only way to read the map.
 */
package com.adventnet.zoho.search.internal;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.search.util.ServerUtil;

import java.io.File;
import java.io.InvalidClassException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComponentProperties {

	private static final Logger LOGGER = Logger.getLogger(ComponentProperties.class.getName());
	
	/**
	 * Not final because init replaces it with an unmodifiable view once parsing succeeds. If init
	 * throws, the map keeps only the entries put before the failure and is never wrapped.
	 */
	private static Map<ComponentType, String> componentVsImplMap = new HashMap<ComponentType, String>();
	/**
	 * Exact, case-sensitive class names that components.xml may name. An implClass not listed here
	 * makes init throw.
	 */
	private static final Set<String> COMPONENT_ALLOWED_CLASSES = new HashSet<String>(); 
	static {
		// The order matters: the allow-list has to be filled before init compares each implClass
		// against it.
		try {
			initializeAllowedClasses();
			init();
		} catch (Exception e) {
			// The exception is logged, not rethrown, so the class still loads. Any type missing
			// from the map then makes getComponentType return null.
			LOGGER.log(Level.SEVERE, "Exception while initializing components.xml", e);
		}
	}
	private ComponentProperties() {

	}
	/**
	 * Returns the configured implementation class name, not a type. Returns null when the type had
	 * no Component entry or init failed before reaching it.
	 */
	public static String getComponentType(ComponentType type) {
		return componentVsImplMap.get(type);
	}

	private static void init() throws Exception {

		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
		File file = getPropertiesFileURI();
		Document document = documentBuilder.parse(file);

		Element root = document.getDocumentElement();
		// getElementsByTagName matches Component elements at any depth under the root, not only
		// direct children.
		NodeList nodeList = root.getElementsByTagName("Component");
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				// Only the first matching descendant is used. If the element is missing, item(0)
				// returns null and getTextContent throws, which aborts init. The text is not
				// trimmed, so "Tika" matches TIKA but " Tika " resolves to null and throws.
				String type = element.getElementsByTagName("type").item(0).getTextContent();
				String implClassName = element.getElementsByTagName("implClass").item(0).getTextContent();
				ComponentType componentType = ComponentType.componentNameVsTypeMap.get(type);
				// If two entries give the same type, the later entry's class overwrites the
				// earlier one.
				if (componentType != null && COMPONENT_ALLOWED_CLASSES.contains(implClassName)) {
					componentVsImplMap.put(componentType, implClassName);
				} else {
					// Parsing stops at the first bad entry; later Component elements are never
					// read.
					throw new InvalidClassException("Invalid component type or class has been specified in the component.xml");
				}
			}
		}
		
		// After this point, the map cannot be changed through this field.
		componentVsImplMap = Collections.unmodifiableMap(componentVsImplMap);
	}

	private static File getPropertiesFileURI() throws Exception {
		// Joins the value of ServerUtil.getServerHomeURL() with the separator, "conf", the
		// separator and "components.xml". For example, "/srv/app" becomes
		// "/srv/app/conf/components.xml" on a system that uses "/".
		return new File(ServerUtil.getServerHomeURL()+File.separator+"conf"+File.separator+"components.xml");
	}
	
	/**
	 * Names are compared against the implClass text by exact string equality, so a change of
	 * package or spelling here must be matched in components.xml.
	 */
	private static void initializeAllowedClasses() {
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.DFSClientImpl");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.app.AppDFSClientTypeManager");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.DFSClientTypeManager");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.DFSBalancer");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.client.DFSMethodClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.mail.transmail.TransmailClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fileparser.tika.TikaFileParserClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.cache.redis.RedisCacheClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.taskengine.scheduler.SASTaskEngineClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.stats.mi.MIStatsClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.queue.mq.MQClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.queue.logsq.LogsQClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.endecrypt.ear.EAREnDecryptClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.op.LocalFSClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.op.LocalClientTypeManager");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.op.LocalFSBalancer");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.op.LocalFSMethodClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.mail.op.OPMailClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fileparser.op.OPFileParserClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.taskengine.op.OPTaskEngineClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.stats.op.OPStatsClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.queue.op.OPQueueClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.endecrypt.op.CryptoUtilEnDecryptClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.conf.op.OPConfigurationClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.cache.op.InMemoryCacheClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.zohoop.ZohoOPDFSMethodClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.conf.hadoop.HadoopConfigurationClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.compressor.op.OPCompressorClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.compressor.sas.SASCompressorClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.zohoop.ZohoOPDFSClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.server.DFSServerMethodClient");
		COMPONENT_ALLOWED_CLASSES.add("com.adventnet.zoho.search.fs.dfs.zohoop.ZohoOPDFSClientTypeManager");
	}
}
