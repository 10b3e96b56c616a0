/*
 * Checks Spring XML configuration from the command line: main loads properties, and the checker
 * then walks a single file or a directory tree of .xml files. Each file is loaded into its own
 * XmlBeanFactory. Its placeholders are resolved against the properties, its depends-on names are
 * checked, and its merged bean definitions are appended to one expanded XML file through the
 * shared SpringBeanDefinationWriter. start must come before end, because start opens the output
 * document and runs every check, and end closes it. While throwException is set, the first failure
 * stops the run with a RuntimeException.
 */
package com.weibo.platform.commons.spring.util;

import com.weibo.platform.commons.conf.ConfigLoader;
import com.weibo.platform.commons.conf.ConfigLoaderFactory;
import com.weibo.platform.commons.conf.PropertiesConfigLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

/**
 * 根据传入的spring配置模板和properties文件, 检查配置文件中的占位符是否能够正确替换.
 *
 */
public class SpringConfigPlaceholderChecker {
	public static final String DEFAULT_PLACEHOLDER_PREFIX = "${";
	public static final String DEFAULT_PLACEHOLDER_SUFFIX = "}";
	public static final String DEFAULT_VALUE_SEPARATOR = ":";
	private String placeholderPrefix = DEFAULT_PLACEHOLDER_PREFIX;
	private String placeholderSuffix = DEFAULT_PLACEHOLDER_SUFFIX;
	private String valueSeparator = DEFAULT_VALUE_SEPARATOR;
	/**
	 * Kept false, so PropertyPlaceholderHelper throws on a placeholder that has neither a property
	 * nor a default; checkPlaceHolder reports that exception.
	 */
	private boolean ignoreUnresolvablePlaceholders = false;
	/**
	 * Never assigned, so it stays null and resolveStringValue never turns a resolved string into
	 * null.
	 */
	private String nullValue;
	private SpringBeanDefinationWriter bdWriter;
	private File checkConfFile;
	private Properties props;
	/**
	 * Separate from the writer's flag of the same name; it governs the placeholder and depends-on
	 * checks only.
	 */
	private boolean throwException = true;

	/**
	 * Only main constructs this; the output file is opened here, before any check runs.
	 */
	private SpringConfigPlaceholderChecker(String fullConfigPath, File checkConfFile, Properties props) {
		bdWriter = new SpringBeanDefinationWriter(fullConfigPath);
		this.checkConfFile = checkConfFile;
		this.props = props;
	}

	public void start() {
		bdWriter.startDocument();
		checkConfs(checkConfFile, props);
	}

	public void end() {
		bdWriter.endDocument();
	}

	/**
	 * Checks a single file, or every .xml file below a directory.
	 */
	private void checkConfs(File file, Properties props) {
		System.out.println("check-file:" + file.getAbsolutePath());
		if (!file.isDirectory()) {
			checkFileConf(file, props);
		} else {
			File[] files = file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Subdirectories are kept so the recursion in checkConfs descends into them;
					// non-.xml files are skipped.
					return name.endsWith(".xml") || new File(dir, name).isDirectory();
				}
			});
			// listFiles returns null if the directory cannot be read.
			if (files == null) {
				throw new RuntimeException("ERROR can not list " + file.getAbsolutePath());
			}
			for (File subfile : files) {
				checkConfs(subfile, props);
			}
		}
	}

	private void checkFileConf(File file, Properties props) {
		Resource resource = new FileSystemResource(file);
		// Each file gets its own factory, so a ref or depends-on that names a bean defined in
		// another file is reported as missing.
		XmlBeanFactory bf = new XmlBeanFactory(resource);
		// Placeholders are resolved first because the visitor rewrites the values inside each
		// definition, so the merged definitions used later already carry the substituted strings.
		checkPlaceHolder(bf);
		checkDepends(bf);
		writeFullConfig(bf);
	}
	
	private void checkPlaceHolder(XmlBeanFactory bf) {
		StringValueResolver valueResolver = new PlaceholderResolvingStringValueResolver(props);
		BeanDefinitionVisitor visitor = new BeanDefinitionVisitor(valueResolver);
		String[] beanNames = bf.getBeanDefinitionNames();
		// Sorting makes errors print in bean-name order whenever throwException is false.
		Arrays.sort(beanNames);
		for (String curName : beanNames) {
			BeanDefinition bd = bf.getBeanDefinition(curName);
			try {
				visitor.visitBeanDefinition(bd);
			} catch (Exception ex) {
				if (throwException) {
					throw new RuntimeException(ex);
				} else {
					System.out.println("ERROR " + curName + " " + ex.getMessage());
				}
			}
		}
	}

	private void writeFullConfig(XmlBeanFactory bf) {
		String[] beanNames = bf.getBeanDefinitionNames();
		for (String name : beanNames) {
			// Merged definitions include properties inherited from a parent bean, so a child bean
			// is written out in full.
			BeanDefinition bd = bf.getMergedBeanDefinition(name);
			bdWriter.writeBeanDefination(bf, name, bd);
		}
	}

	private void checkDepends(XmlBeanFactory bf) {
		String[] beanNames = bf.getBeanDefinitionNames();
		for (String name : beanNames) {
			BeanDefinition bd = bf.getMergedBeanDefinition(name);
			String[] dps = bd.getDependsOn();
			if (dps == null) {
				continue;
			}
			for (String dp : dps) {
				// Unlike checkRef, aliases are not consulted here, so a depends-on entry that
				// names only an alias counts as missing.
				if (!bf.containsBeanDefinition(dp)) {
					String msg = "ERROR " + bd.getResourceDescription() + " depends " + dp + " MISS";
					if  (throwException) {
						throw new RuntimeException(msg);
					} else {
						System.out.println(msg);
					}
				}
			}
		}
	}

	/**
	 * Resolves placeholders in Strings against the given properties.
	 */
	private class PlaceholderResolvingStringValueResolver implements StringValueResolver {

		private final PropertyPlaceholderHelper helper;

		private final PropertyPlaceholderHelper.PlaceholderResolver resolver;

		public PlaceholderResolvingStringValueResolver(Properties props) {
			this.helper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderSuffix, valueSeparator, ignoreUnresolvablePlaceholders);
			this.resolver = new PropertyPlaceholderConfigurerResolver(props);
		}

		public String resolveStringValue(String strVal) throws BeansException {
			// With the default prefix, suffix and separator, "${db.port:3306}" yields the db.port
			// property if it is set and "3306" otherwise, while "${missing}" with no such property
			// throws.
			String value = this.helper.replacePlaceholders(strVal, resolver);
			return (value.equals(nullValue) ? null : value);
		}
	}

	/**
	 *	跟PropertyPlaceholderConfigurer里面的同名类的行为一样, 就是从传入的properties里面去获取属性.
	 */
	private class PropertyPlaceholderConfigurerResolver implements PropertyPlaceholderHelper.PlaceholderResolver {
		private final Properties props;

		private PropertyPlaceholderConfigurerResolver(Properties props) {
			this.props = props;
		}

		public String resolvePlaceholder(String placeholderName) {
			// Returns null for an absent key, which lets the helper fall back to the default after
			// the separator or fail.
			return props.getProperty(placeholderName);
		}
	}


	/**
	 * 参数一: 配置文件路径.
	 * 参数二: properties配置路径, 如果不填写则使用默认的ConfigLoader.
	 * 参数三: 展开的配置文件路径, 默认为工作目录下的fullspringconfig.xml.
	 */
	public static void main(String args[]){
		// args[0] is required; the other two arguments are optional and fall back to defaults.
		String xmlPath = args[0];
		File resourceFile = new File(xmlPath);
		String confPath = args.length > 1 ? args[1] : null;
		String fullConfigPath = args.length > 2 ? args[2] : "fullspringconfig.xml";
		if (confPath != null) {
			System.out.println("use confs path:" + confPath);
		}
		// Without a second argument the factory's loader supplies the properties; otherwise they
		// are loaded from the given path.
		ConfigLoader loader = confPath == null ? ConfigLoaderFactory.getConfigLoader() : 
			new PropertiesConfigLoader(confPath,null);
		loader.load();
		Properties props = loader.getProperties();
		SpringConfigPlaceholderChecker checker = new SpringConfigPlaceholderChecker(fullConfigPath, resourceFile, props);
		// start writes the whole expanded configuration, and end then closes the document and the
		// output file.
		checker.start();
		checker.end();
	}
}
