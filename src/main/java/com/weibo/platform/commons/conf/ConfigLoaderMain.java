/*
 * Command-line dump of the resolved configuration. It prints the working directory, then the app
 * name, deploy path and IDC, then every property as key=value sorted by key. It casts the
 * factory's loader to PropertiesConfigLoader, so any other implementation throws
 * ClassCastException.
 */
package com.weibo.platform.commons.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ConfigLoaderMain {

	public static void main(String[] args) {
		File file = new File(".");
		String path = file.getAbsolutePath();
		System.out.println("currentpath:" + path);
		PropertiesConfigLoader propertiesConfigLoader = (PropertiesConfigLoader) ConfigLoaderFactory.getConfigLoader();
		Properties properties = propertiesConfigLoader.getProperties();
		Set<Object> keys = properties.keySet();
		List<String> keyList = new ArrayList<String>(keys.size());
		for (Object key : keys) {
			keyList.add(key.toString());
		}
		// Sorting gives a stable, readable order, since Properties iterates in hash order.
		Collections.sort(keyList);

		System.out.println("=========================================");
		// getNodePool returns whatever node the loader's constructor resolved, which can be null.
		System.out.println("AppName:" + propertiesConfigLoader.getNodePool().getAppName());
		System.out.println("DeployPath:" + NodePool.getAppDeployPath());
		System.out.println("IDC:" + propertiesConfigLoader.getIDC());
		System.out.println("=========================================");

		for (String key : keyList) {
			System.out.println(key + "=" + properties.getProperty(key));
		}
	}

}
