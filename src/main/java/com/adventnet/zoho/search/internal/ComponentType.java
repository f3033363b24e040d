/*
 * Lists the pluggable component kinds, each with the exact name that components.xml uses in its
 * type element.
 */
package com.adventnet.zoho.search.internal;

import java.util.HashMap;
import java.util.Map;

public enum ComponentType {
	TRANSMAIL ("TransMail"),
	TIKA ("Tika"),
	CACHE ("Cache"),
	TASKENGINE ("TaskEngine"),
	LIVESTATS ("LiveStats"),
	MQUEUE ("MQueue"),
	LOGSQUEUE ("LogsQueue"),
	EAR ("EAR"),
	FSCLIENT ("FSClient"),
	FSMETHOD ("FSMethod"),
	FSBALANCER ("FSBalancer"),
	CONF ("Conf"),
	FSCLIENTTYPEMANAGER ("FSClientTypeManager"),
	COMPRESSOR ("Compressor");

	private String componentName;
	/**
	 * Public and mutable. It is filled in the static block, which runs after every constant has
	 * been built, and maps each case-sensitive component name to its constant.
	 */
	public static Map<String, ComponentType> componentNameVsTypeMap;
	static {
		componentNameVsTypeMap = new HashMap<String, ComponentType>();
		for (ComponentType componentType : ComponentType.values()) {
			componentNameVsTypeMap.put(componentType.getComponentName(), componentType);
		}
	}
	ComponentType(String componentName) {
		this.componentName = componentName;
	}
	public String getComponentName() {
		return componentName;
	}

}
