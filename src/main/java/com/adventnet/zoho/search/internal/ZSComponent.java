/*
 * Creates component implementations by reflection from the class names held by
 * ComponentProperties. The filesystem client, balancer and cache getters build a new instance on
 * every call, passing their arguments to a constructor with a matching signature. The other
 * getters create one instance on first use and return it from a static field afterwards. If a type
 * has no configured class, Class.forName receives null and throws NullPointerException. Failures
 * propagate as Exception, except in getConfigurationClient, which logs them and returns null.
 */
package com.adventnet.zoho.search.internal;

import com.adventnet.zoho.search.cache.handler.CacheClient;
import com.adventnet.zoho.search.cache.object.CacheType;
import com.adventnet.zoho.search.compressor.handler.CompressorClient;
import com.adventnet.zoho.search.conf.handler.ConfigurationClient;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fileparser.handler.FileParserClient;
import com.adventnet.zoho.search.fs.handler.FSBalancer;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.handler.FSClientTypeManager;
import com.adventnet.zoho.search.fs.handler.FSMethodClient;
import com.adventnet.zoho.search.mail.handler.MailClient;
import com.adventnet.zoho.search.queue.handler.QueueClient;
import com.adventnet.zoho.search.stats.handler.StatsClient;
import com.adventnet.zoho.search.taskengine.handler.TaskEngineClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZSComponent {

	public static final Log LOGGER = LogFactory.getLog(ZSComponent.class.getName());
	/**
	 * Cached single instances, each null until its getter first succeeds.
	 */
	private static MailClient mailClient = null;
	private static FileParserClient fileParserClient = null;
	private static TaskEngineClient taskEngineClient = null; 
	private static StatsClient statsClient = null;
	private static EnDecryptClient enDecryptClient = null;
	private static QueueClient logsQClient = null;
	private static QueueClient mQClient = null;
	private static ConfigurationClient configurationClient = null;
	private static FSMethodClient fsMethodClient = null;  
	private static FSClientTypeManager fsClientTypeManager = null;
	private static CompressorClient compressorClient = null;

	/**
	 * Needs a (String, String, String, short, boolean) constructor on the FSCLIENT class, or
	 * getDeclaredConstructor throws NoSuchMethodException. It passes -1 as the short and false as
	 * the flag.
	 */
	public static FSClient getFSClient(String storeName, String path,
			String clusterIDOrBlockID) throws Exception {
		String classStr = ComponentProperties.getComponentType(ComponentType.FSCLIENT);
		return (FSClient) Class.forName(classStr)
				.getDeclaredConstructor(String.class, String.class, String.class, short.class, boolean.class)
				.newInstance(storeName, path, clusterIDOrBlockID, (short)-1, false);

	}

	/**
	 * Uses a different, six-argument constructor, with int and boolean as the last two parameters.
	 */
	public static FSClient getFSClient(String storeName, String serviceName,
			String path, String clusterIDOrBlockID, int clientTypeID, boolean isSearch) throws Exception {
		String classStr = ComponentProperties.getComponentType(ComponentType.FSCLIENT);
		return (FSClient) Class.forName(classStr)
				.getDeclaredConstructor(String.class, String.class, String.class, String.class, int.class, boolean.class)
				.newInstance(storeName, serviceName, path, clusterIDOrBlockID, clientTypeID, isSearch);

	}

	/**
	 * The constructor takes replication before clientTypeID, the reverse of this method's
	 * parameter order, so the arguments are swapped when passed.
	 */
	public static FSClient getFSClientForWrite(String storeName, String serviceName, String path, String clusterIDOrBlockID, int clientTypeID, short replication) throws Exception {
		String classStr = ComponentProperties.getComponentType(ComponentType.FSCLIENT);
		return (FSClient) Class.forName(classStr)
				.getDeclaredConstructor(String.class, String.class, String.class, String.class, short.class, int.class)
				.newInstance(storeName, serviceName, path, clusterIDOrBlockID, replication, clientTypeID);
	}
	
	/**
	 * Calls the same five-argument constructor as the three-argument getFSClient, but with the
	 * caller's replication and true where that method passes -1 and false.
	 */
	public static FSClient getFSClientForWrite(String storeName, String path,
			String clusterIDOrBlockID, short replication)
					throws Exception {
		String classStr = ComponentProperties.getComponentType(ComponentType.FSCLIENT);
		return (FSClient) Class.forName(classStr)
				.getDeclaredConstructor(String.class, String.class, String.class, short.class, boolean.class)
				.newInstance(storeName, path, clusterIDOrBlockID, replication, true);
	}
	
	/**
	 * Uses a four-argument constructor (String, String, int, boolean) and passes false.
	 */
	public static FSClient getFSClient(String storeName, String path, int clientTypeID) throws Exception {
		String classStr = ComponentProperties.getComponentType(ComponentType.FSCLIENT);
		return (FSClient) Class.forName(classStr)
				.getDeclaredConstructor(String.class, String.class, int.class, boolean.class)
				.newInstance(storeName, path, clientTypeID, false);
	}

	/**
	 * Not cached; every call reflects and constructs a new balancer.
	 */
	public static FSBalancer getFSBalancer() throws Exception {
		String classStr = ComponentProperties.getComponentType(ComponentType.FSBALANCER);
		return (FSBalancer) Class.forName(classStr)
				.getDeclaredConstructor()
				.newInstance();
	}
	
	public static FSClientTypeManager getFSClientTypeManager() throws Exception {
		// Lazy creation: if the constructor throws, the field stays null and the next call tries
		// again.
		if(fsClientTypeManager == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.FSCLIENTTYPEMANAGER);
			fsClientTypeManager = (FSClientTypeManager) Class.forName(classStr)
						.getDeclaredConstructor()
						.newInstance();
		}
		return fsClientTypeManager;
	}
	
	public static FSMethodClient getFSMethodClient() throws Exception {
		if(fsMethodClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.FSMETHOD);
			fsMethodClient = (FSMethodClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return fsMethodClient;
	}

	/**
	 * The mail client class is whatever components.xml maps to the TransMail type.
	 */
	public static MailClient getMailClient() throws Exception {
		if(mailClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.TRANSMAIL);
			mailClient = (MailClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return mailClient;
	}

	/**
	 * Looked up under the Tika type name, whichever parser class is configured.
	 */
	public static FileParserClient getFileParserClient() throws Exception {
		if(fileParserClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.TIKA);
			fileParserClient = (FileParserClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return fileParserClient;
	}

	/**
	 * Not cached; every call builds a client for the given pool, cluster number and cache type.
	 */
	public static CacheClient getCacheClient(String poolName, int clusterNumber, CacheType cacheType) throws Exception{
		String classStr = ComponentProperties.getComponentType(ComponentType.CACHE);
		return (CacheClient) Class.forName(classStr)
				.getDeclaredConstructor(String.class, int.class, CacheType.class)
				.newInstance(poolName, clusterNumber, cacheType);
	}

	/**
	 * Also uncached, and uses the no-argument constructor of the same CACHE class.
	 */
	public static CacheClient getCacheClient() throws Exception{
		String classStr = ComponentProperties.getComponentType(ComponentType.CACHE);
		return (CacheClient) Class.forName(classStr)
				.getDeclaredConstructor()
				.newInstance();
	}
	
	public static CompressorClient getCompressorClient() throws Exception {
		if(compressorClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.COMPRESSOR);
			compressorClient = (CompressorClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return compressorClient;
	}
	
	public static TaskEngineClient getTaskEngineClient() throws Exception {
		if(taskEngineClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.TASKENGINE);
			taskEngineClient = (TaskEngineClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return taskEngineClient;


	}

	public static StatsClient getStatsClient() throws Exception {
		if(statsClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.LIVESTATS);
			statsClient = (StatsClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return statsClient;
	}

	/**
	 * The MQueue and LogsQueue getters share the QueueClient type but keep separate fields, so
	 * each holds its own instance.
	 */
	public static QueueClient getMQueueClient() throws Exception {
		if(mQClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.MQUEUE);
			mQClient = (QueueClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return mQClient;
	}

	public static QueueClient getLogsQueueClient() throws Exception {
		if(logsQClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.LOGSQUEUE);
			logsQClient = (QueueClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return logsQClient;
	}

	/**
	 * Looked up under the EAR type.
	 */
	public static EnDecryptClient getEnDecryptClient() throws Exception {
		if(enDecryptClient == null) {
			String classStr = ComponentProperties.getComponentType(ComponentType.EAR);
			enDecryptClient = (EnDecryptClient) Class.forName(classStr)
					.getDeclaredConstructor()
					.newInstance();
		}
		return enDecryptClient;
	}

	/**
	 * Unlike the other getters, this one catches every exception, logs it as fatal and returns
	 * null, so callers must check for null. A failed attempt leaves the field null, so a later
	 * call tries again.
	 */
	public static ConfigurationClient getConfigurationClient() {
		try {
			if (configurationClient == null) {
				String classStr = ComponentProperties.getComponentType(ComponentType.CONF);
				configurationClient = (ConfigurationClient) Class.forName(classStr)
						.getDeclaredConstructor()
						.newInstance();
			}
			return configurationClient;
		} catch (Exception e) {
			LOGGER.fatal("Exception while getting configuration client", e);
			return null;
		}
	}
}
