/*
 * Turns placeholder values in Spring bean definitions into reloadable settings that follow a
 * remote config service. When the bean factory is post-processed, property uses are resolved from
 * the config loader's merged properties, and each bean property whose value holds a placeholder is
 * recorded as a DynamicProperty. Two maps, kept in step, link those records to their placeholder
 * names. After a context refresh, a client subscribes to a global group that lists the .properties
 * groups to watch. A change to one of those groups is filtered and merged across pool, idc and
 * system levels, then pushed into the live beans by reflection, with before and after callbacks
 * for beans that implement ReconfigurationAware.
 */
package com.weibo.platform.commons.reload.confs;

import cn.sina.api.commons.util.ApiLogger;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.weibo.platform.commons.conf.ConfigLoader;
import com.weibo.platform.commons.conf.ConfigLoaderFactory;
import com.weibo.platform.commons.conf.PropertiesConfigLoader;
import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;
import com.weibo.vintage.client.StaticsConfigServiceClient;
import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.listener.ConfigServiceChangeListener;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.VintageConfig;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ObjectUtils;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

/**
 * Call order: postProcessBeanFactory builds the tracking maps while resolving definitions.
 * onApplicationEvent must run before any change notification, because it sets the baseline
 * properties, the path parts and the subscriptions that the reload path reads.
 */
public class ReloadingPropertyPlaceholderConfigurer extends DefaultPropertyPlaceholderConfigurer
        implements DisposableBean, ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    /**
     * The set is static, so it is shared by every configurer instance in the class loader. A given
     * context therefore subscribes at most once, even when it is refreshed again or more than one
     * configurer sees the same event.
     */
    private static class ContextStatusHolder {
        private static final Set<ApplicationContext> contextStatusSet = CommonUtil.newConcurrentHashSet();

        public static Set<ApplicationContext> getStatusSet() {
            return contextStatusSet;
        }
    }

    /**
     * While this switcher is open, doReload drops every change notification. It is registered
     * closed (false) when the class is initialised.
     */
    private static final Switcher stopReload = SwitcherManagerFactoryLoader.getSwitcherManagerFactory()
            .getSwitcherManager().registerSwitcher("stopReload", false);

    //properties name
    private static final String LOCATIONS = "reload.locations";
    /**
     * Id of the global group that is subscribed first; its data holds the LOCATIONS list.
     */
    private static final String GLOBAL = "global.property";

    // fields derived from PropertyPlaceholderConfigurer

    private String placeholderPrefix = "${";
    private String placeholderSuffix = "}";

    // override PropertyPlaceholderConfigurer.setBeanName to save beanName property
    private String beanName;
    private String vintageUrl;

    // override PropertyPlaceholderConfigurer.setBeanFactory to save beanFactory property
    private BeanFactory beanFactory;
    /**
     * Kept here and passed to the PropertyPlaceholderHelper built by each
     * PlaceholderResolvingStringValueResolver.
     */
    private boolean ignoreUnresolvablePlaceholders = false;
    /**
     * A resolved value equal to this string is returned as null by resolveStringValue. While it is
     * null, no value matches.
     */
    private String nullValue;

    private StaticsConfigServiceClient configClient;

    private ConfigLoader configLoader;

    /**
     * Baseline for change detection. mergeProperties replaces it on every call, so readers that
     * need the old values must capture it first.
     */
    private Properties lastMergedProperties;
    private ApplicationContext applicationContext;

    /**
     * Canonical instances, keyed by DynamicProperty equality, so each bean, property and raw value
     * triple maps to one object.
     */
    private ConcurrentMap<DynamicProperty, DynamicProperty> dynamicProperties = Maps.newConcurrentMap();
    /**
     * Reverse index from placeholder name to every DynamicProperty whose raw value uses it. Kept
     * in step with each DynamicProperty's own placeholder list.
     */
    private ConcurrentMap<String, Set<DynamicProperty>> placeholderToDynamics = Maps.newConcurrentMap();

    private String confsPath;
    private String idc;
    private String poolName;
    /**
     * Groups named by the latest global-group notification. It is replaced whole on each one and
     * read by needFilter and getLevelMap.
     */
    private Set<String> currentSubscribeFileSet;

    public void setVintageUrl(String vintageUrl) {
        this.vintageUrl = vintageUrl;
    }

    @Override
    public void setPlaceholderPrefix(String placeholderPrefix) {
        this.placeholderPrefix = placeholderPrefix;
        super.setPlaceholderPrefix(placeholderPrefix);
    }

    @Override
    public void setPlaceholderSuffix(String placeholderSuffix) {
        this.placeholderSuffix = placeholderSuffix;
        super.setPlaceholderSuffix(placeholderSuffix);
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
        super.setBeanName(beanName);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        super.setBeanFactory(beanFactory);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }

    @Override
    public void setIgnoreUnresolvablePlaceholders(boolean ignoreUnresolvablePlaceholders) {
        this.ignoreUnresolvablePlaceholders = ignoreUnresolvablePlaceholders;
    }

    /**
     * Returns the cached instance when an equal one exists, so repeated placeholders in one value,
     * or repeated visits, share a single dependency record.
     */
    private DynamicProperty getDynamic(String currentBeanName, String currentPropertyName, String orgStrVal) {
        DynamicProperty dynamic = new DynamicProperty(currentBeanName, currentPropertyName, orgStrVal);
        DynamicProperty found = dynamicProperties.get(dynamic);
        if (found != null) {
            return found;
        }
        dynamicProperties.put(dynamic, dynamic); // cache so each bean property maps to a single instance
        return dynamic;
    }

    /**
     * Layers `from` over the previous merge: a system property with the same key wins over `from`,
     * and `from.get` covers values that are not strings. A key already present is overwritten with
     * a warning. Example: with last {a=1} and from {a=2, b=3}, the result is {a=2, b=3} and one
     * warning is logged for a.
     */
    public Properties mergeProperties(Properties from) {
        Properties result = CommonUtil.newProperties(lastMergedProperties);
        Enumeration en = from.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            // Blank keys are skipped entirely, so they can never override anything.
            if (StringUtils.isBlank(key)) {
                continue;
            }
            Object value = System.getProperty(key);
            if (value == null) {
                value = from.getProperty(key);
                if (value == null) {
                    value = from.get(key);
                }
            } else {
                ApiLogger.info("load property key " + key + " from system property,value is " + value);
            }

            Object old = result.put(key, (value == null) ? null : value.toString());
            if (old != null) {
                StringBuilder buf = new StringBuilder();
                buf.append("property key:").append(key).append(" new value(").append(value)
                        .append(") override old value:(").append(old).append(")");
                ApiLogger.warn(buf.toString());
            }
        }
        // The side effect on the baseline is why propertiesReloaded reads lastMergedProperties
        // before it calls this method.
        lastMergedProperties = result;
        return result;
    }

    /**
     * Applies a set of changed properties in phases. It captures the old baseline, merges in the
     * new values, then finds the dynamics whose placeholders changed. Next it groups them by bean
     * and calls beforeReconfiguration once per bean. It then re-resolves and sets each property,
     * and only after that calls afterReconfiguration for each bean.
     */
    public void propertiesReloaded(Properties changedProperties) throws Exception {
        Properties oldProperties = lastMergedProperties;
        Properties newProperties = mergeProperties(changedProperties);
        Set<String> placeholders = placeholderToDynamics.keySet();
        ApiLogger.info("placeholders:" + JsonUtil.toJson(placeholders));
        Set<DynamicProperty> allDynamics = detectPropertyChange(oldProperties, newProperties, placeholders);
        Map<String, List<DynamicProperty>> dynamicsByBeanName = Maps.newHashMap();
        Map<String, Object> beanByBeanName = Maps.newHashMap();
        ApiLogger.info("change all affect beans in context: " + applicationContext + ",dynamics=" + JsonUtil.toJson(allDynamics));
        for (DynamicProperty dynamic : allDynamics) {
            String beanName = dynamic.getBeanName();
            List<DynamicProperty> propertyList = dynamicsByBeanName.get(beanName);
            // is new bean?
            if (propertyList == null) {
                // The bean name is recorded before getBean, so a bean that fails to load keeps its
                // entry but has no bean, and the apply loop skips it.
                dynamicsByBeanName.put(beanName, propertyList = Lists.newArrayList());
                Object bean = null;
                try {
                    bean = applicationContext.getBean(beanName);
                    beanByBeanName.put(beanName, bean);
                } catch (BeansException e) {
                    ApiLogger.error("Error obtaining bean " + beanName, e);
                }
                try {
                    if (bean instanceof ReconfigurationAware) {
                        ((ReconfigurationAware) bean).beforeReconfiguration();
                    }
                } catch (Exception e) {
                    ApiLogger.error("Error calling beforeReconfiguration on " + beanName, e);
                }
            }
            propertyList.add(dynamic);
        }
        Collection<String> beanNames = dynamicsByBeanName.keySet();

        // Resolves against the new merged properties, so each raw value such as "${a}-${b}" is
        // rebuilt from current values, not patched piece by piece.
        PlaceholderResolvingStringValueResolver valueResolver = new PlaceholderResolvingStringValueResolver(newProperties);
        for (String beanName : beanNames) {
            Object bean = beanByBeanName.get(beanName);
            if (bean == null)
                continue;

            BeanWrapperImpl impl = new BeanWrapperImpl(bean);
            List<DynamicProperty> dynamics = dynamicsByBeanName.get(beanName);
            for (DynamicProperty dynamic : dynamics) {
                String propertyName = dynamic.getPropertyName();
                String unparsedValue = dynamic.getUnparsedValue();
                // Dependencies are dropped before resolving. Resolving with the current bean and
                // property names set then calls getDynamic and addDynamicDependency again, which
                // registers a fresh record for exactly the placeholders the value holds now.
                removeDynamicDependency(dynamic);
                valueResolver.currentBeanName = beanName;
                valueResolver.currentPropertyName = propertyName;
                String newValue = valueResolver.resolveStringValue(unparsedValue);
                // Cleared again so that later resolutions without a bean context are not recorded
                // under this property.
                valueResolver.currentBeanName = null;
                valueResolver.currentPropertyName = null;
                ApiLogger.info("Updating property " + beanName + "." + propertyName + " to " + newValue);
                try {
                    setProperty(bean, impl, propertyName, newValue);
                } catch (Exception e) {
                    ApiLogger.error("set bean" + beanName
                                    + "'s property" + propertyName
                                    + "with newValue" + newValue + "error"
                            , e);
                    if (e instanceof TypeMismatchException) {
                        ApiLogger.error("TypeMismatch :", e);
                    }
                    if (e instanceof IllegalAccessException) {
                        ApiLogger.error("IllegalAccess: ", e);
                    }
                    // Rethrowing ends the whole reload. Remaining properties and beans are not
                    // updated, and no afterReconfiguration callbacks run.
                    throw e;
                }

            }

        }

        for (String beanName : beanNames) {
            Object bean = beanByBeanName.get(beanName);

            // notify after apply new values
            try {
                if (bean instanceof ReconfigurationAware) {
                    ((ReconfigurationAware) bean).afterReconfiguration();
                }
            } catch (Exception e) {
                ApiLogger.error("Error calling afterReconfiguration on " + beanName, e);
            }
        }
    }

    /**
     * A placeholder counts as changed only when it has a value in both old and new properties and
     * the two differ. Keys that are newly added or removed trigger nothing. Example: old a=1, new
     * a=2 selects every dynamic that uses a, while a key present only in the new set is ignored.
     */
    private Set<DynamicProperty> detectPropertyChange(Properties oldProperties, Properties newProperties, Set<String> placeholders) {
        Set<DynamicProperty> allDynamics = CommonUtil.newConcurrentHashSet();
        for (String placeholder : placeholders) {
            String newValue = newProperties.getProperty(placeholder);
            String oldValue = oldProperties.getProperty(placeholder);
            if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
                ApiLogger.info("Property changed detected: " + placeholder + ", old value=" + oldValue + ", new value=" + newValue);
                Set<DynamicProperty> affectedDynamics = placeholderToDynamics.get(placeholder);
                allDynamics.addAll(affectedDynamics);
            }
        }
        return allDynamics;
    }

    /**
     * Bypasses BeanWrapper.setPropertyValue. It takes the descriptor's write method, converts the
     * string to the setter's first parameter type with a SimpleTypeConverter (for example "30" to
     * int 30), and invokes it even when it is not public.
     */
    public void setProperty(Object bean, BeanWrapper beanWrapper, String propertyName, String newValue)
            throws IllegalAccessException, InvocationTargetException {
        PropertyDescriptor pd = beanWrapper.getPropertyDescriptor(propertyName);
        Method setMethod = pd.getWriteMethod();
        Class<?> paramType = setMethod.getParameterTypes()[0];
        TypeConverter typeConverter = new SimpleTypeConverter();
        setMethod.setAccessible(true);
        setMethod.invoke(bean, typeConverter.convertIfNecessary(newValue, paramType));
    }

    /**
     * putIfAbsent followed by get makes concurrent callers for a new placeholder share one set,
     * not overwrite each other's. The dynamic also records the placeholder, so
     * removeDynamicDependency can undo both sides.
     */
    private void addDynamicDependency(DynamicProperty dynamic, String placeholder) {
        Set<DynamicProperty> propertySet = placeholderToDynamics.get(placeholder);
        if (propertySet == null) {
            placeholderToDynamics.putIfAbsent(placeholder, CommonUtil.<DynamicProperty>newConcurrentHashSet());
            propertySet = placeholderToDynamics.get(placeholder);
        }
        propertySet.add(dynamic);
        dynamic.addPlaceholder(placeholder);
    }

    /**
     * Reverses addDynamicDependency for every placeholder the dynamic lists. It also evicts the
     * dynamic from the canonical map, so the next getDynamic creates a new instance.
     */
    private void removeDynamicDependency(DynamicProperty dynamic) {
        List<String> placeholders = dynamic.placeholders;
        for (String placeholder : placeholders) {
            Set<DynamicProperty> propertySet = placeholderToDynamics.get(placeholder);
            propertySet.remove(dynamic);
        }
        dynamic.placeholders.clear();
        dynamicProperties.remove(dynamic);
    }

    /**
     * Replaces the standard processing with a visitor that sets currentBeanName and
     * currentPropertyName. With those set, every placeholder found in a bean property value is
     * recorded for later reloads.
     */
    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
            throws BeansException {
        PlaceholderResolvingStringValueResolver valueResolver = new PlaceholderResolvingStringValueResolver(props);
        BeanDefinitionVisitor visitor = new PlaceholderResolvingBeanDefinitionVisitor(valueResolver);

        String[] beanNames = beanFactoryToProcess.getBeanDefinitionNames();
        for (int i = 0; i < beanNames.length; i++) {
            // Check that we're not parsing our own bean definition,
            // to avoid failing on unresolvable placeholders in properties file locations.
            if (!(beanNames[i].equals(this.beanName) && beanFactoryToProcess.equals(this.beanFactory))) {
                valueResolver.currentBeanName = beanNames[i];
                BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(beanNames[i]);
                try {
                    visitor.visitBeanDefinition(bd);
                } catch (BeanDefinitionStoreException ex) {
                    throw new BeanDefinitionStoreException(bd.getResourceDescription(), beanNames[i], ex.getMessage());
                }
                // Reset after each definition so that resolutions outside a definition walk do not
                // inherit a bean name.
                valueResolver.currentBeanName = null;
            }
        }
        // resolve placeholders in alias target names and aliases as well.
        beanFactoryToProcess.resolveAliases(valueResolver);
        // resolve placeholders in embedded values such as annotation attributes.
        beanFactoryToProcess.addEmbeddedValueResolver(valueResolver);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // check system properties before the loaded properties

        super.setSystemPropertiesMode(SYSTEM_PROPERTIES_MODE_OVERRIDE);
        // load local properties and merge them into the config loader
        if (configLoader == null) {
            configLoader = ConfigLoaderFactory.getConfigLoader();
        }
        ApiLogger.info("Loading configLoader " + configLoader + " @" + applicationContext);
        try {
            // Local locations are loaded and converted, then merged into the shared config loader.
            // Placeholders are resolved against the loader's combined properties, not the local
            // set alone.
            Properties properties = mergeProperties();
            convertProperties(properties);
            configLoader.mergeProperties(properties);
        } catch (IOException ex) {
            throw new BeanInitializationException("Could not load properties", ex);
        }
        Properties mergedProps = configLoader.getProperties();
        processProperties(beanFactory, mergedProps);
    }

    private void initVintageClient() {
        // Builds the pull-server address from vintageUrl, so vintageUrl must be set before the
        // first refresh event that uses reloading.
        VintageConfig config = new VintageConfig();
        config.setPullServerAddress("http://" + vintageUrl + "/1/config/service");
        configClient = new StaticsConfigServiceClient(config);
        configClient.start();
    }

    /**
     * Runs only if a client was created, which happens only when reloading is enabled and a
     * refresh event arrived.
     */
    @Override
    public void destroy() throws Exception {
        if (configClient != null) {
            configClient.unsubscribeAllNodeChanges();
            configClient.close();
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApiLogger.info("ContextRefreshedEvent @" + event.getApplicationContext());
        if (!CommonUtil.useReload()) {
            return;
        }
        // One client per configurer: later refresh events reuse it, so destroy closes every
        // subscription.
        if (configClient == null) {
            initVintageClient();
        }
        // Path parts used by needFilter, getLevel and getLevelMap to rebuild level file names. The
        // configured path always ends with "/" here.
        confsPath = getConfValue("confspath");
        idc = getConfValue("idc");
        poolName = getConfValue("pool");
        // Resets the change-detection baseline to the loader's properties as they stand at refresh
        // time.
        lastMergedProperties = configLoader.getProperties();

        Set<ApplicationContext> contextStatusSet = ContextStatusHolder.getStatusSet();
        ApplicationContext currentContext = event.getApplicationContext();
        if (currentContext != null && !contextStatusSet.contains(currentContext)) {
            //subscribe to the file changes
            (new SubscribeFileChangeThread(new FileChangeListener(new PropertiesChangeListener()))).run();
            contextStatusSet.add(currentContext);
        }
    }

    /**
     * Delegates to the inherited resolvePlaceholder in override mode, so a system property is
     * checked before the given properties.
     */
    private class PropertyPlaceholderConfigurerResolver implements PropertyPlaceholderHelper.PlaceholderResolver {

        private final Properties props;

        private PropertyPlaceholderConfigurerResolver(Properties props) {
            this.props = props;
        }

        public String resolvePlaceholder(String placeholderName) {
            return ReloadingPropertyPlaceholderConfigurer.this.resolvePlaceholder(placeholderName, props, SYSTEM_PROPERTIES_MODE_OVERRIDE);
        }
    }

    /**
     * Two jobs in one pass: it records placeholder dependencies for the current bean property,
     * then returns the fully resolved string. Callers set currentBeanName and currentPropertyName
     * before calling and clear them after.
     */
    private class PlaceholderResolvingStringValueResolver implements StringValueResolver {

        private final PropertyPlaceholderHelper helper;

        private final PropertyPlaceholderHelper.PlaceholderResolver resolver;
        /**
         * Separates a default from a key inside a placeholder, so "${timeout=30}" resolves to 30
         * when timeout is unset.
         */
        private static final String valueSeparator = "=";

        private String currentBeanName;

        private String currentPropertyName;

        public PlaceholderResolvingStringValueResolver(Properties props) {
            this.helper = new PropertyPlaceholderHelper(
                    placeholderPrefix, placeholderSuffix, valueSeparator, ignoreUnresolvablePlaceholders);
            this.resolver = new PropertyPlaceholderConfigurerResolver(props);
        }

        /**
         * Example: for "${a}-${b}" on bean x, property y, the scan finds a, then b. It creates one
         * DynamicProperty for (x, y, "${a}-${b}") and links it to both names. The helper then
         * replaces both with their values.
         */
        public String resolveStringValue(String strVal) throws BeansException {
            DynamicProperty dynamic = null;
            StringBuilder buf = new StringBuilder(strVal);
            int startIndex = strVal.indexOf(placeholderPrefix);
            while (startIndex != -1) {
                // Both the suffix search and the substring use buf, which holds the same text as
                // strVal because it is never modified.
                int endIndex = buf.toString().indexOf(placeholderSuffix,
                        startIndex + placeholderPrefix.length());
                if (endIndex != -1) {
                    // Tracking needs both names, and without them the value is still resolved,
                    // just not recorded.
                    if (currentBeanName == null || currentPropertyName == null) {
                        // (sometimes spring add dynamic placeholder outside beans, in this case, should also ignore it)
                        ApiLogger.warn("dynamic property outside bean property value - ignored: "
                                + strVal);
                    } else {
                        String placeholder = buf.substring(startIndex + placeholderPrefix.length(), endIndex);
                        placeholder = getPlaceholder(placeholder);
                        if (dynamic == null) {
                            // only create dynamic on first use
                            dynamic = getDynamic(currentBeanName, currentPropertyName, strVal);
                        }
                        addDynamicDependency(dynamic, placeholder);
                    }
                    // since placeholder not resolved here, we are not sure if input has multiple placeholders - always go next
                    startIndex = endIndex + placeholderSuffix.length();
                    startIndex = strVal.indexOf(placeholderPrefix, startIndex);
                } else {
                    // An opening prefix with no closing suffix ends the scan. The helper still
                    // decides how such text is resolved.
                    startIndex = -1;
                }
            }

            String value = helper.replacePlaceholders(strVal, resolver);
            // Mapping the configured null marker to null lets a property be set to null through a
            // placeholder value.
            return value.equals(nullValue) ? null : value;
        }
    }

    /**
     * Sets the property name around each resolveValue call, which is what lets the resolver
     * attribute placeholders to a bean property.
     */
    private class PlaceholderResolvingBeanDefinitionVisitor extends BeanDefinitionVisitor {

        private PlaceholderResolvingStringValueResolver valueResolver;

        public PlaceholderResolvingBeanDefinitionVisitor(PlaceholderResolvingStringValueResolver valueResolver) {
            this.valueResolver = valueResolver;
        }

        protected void visitPropertyValues(MutablePropertyValues pvs) {
            PropertyValue[] pvArray = pvs.getPropertyValues();
            for (PropertyValue pv : pvArray) {
                valueResolver.currentPropertyName = pv.getName();
                Object newVal = resolveValue(pv.getValue());
                // The property value is replaced only when resolution changed it, so values
                // without placeholders keep their original objects.
                if (!ObjectUtils.nullSafeEquals(newVal, pv.getValue())) {
                    pvs.addPropertyValue(pv.getName(), newVal);
                }
                valueResolver.currentPropertyName = null;
            }
        }

        protected String resolveStringValue(String strVal) {
            if (valueResolver == null) {
                throw new IllegalStateException("No StringValueResolver specified - pass a resolver " +
                        "object into the constructor or override the 'resolveStringValue' method"
                );
            }
            String resolvedValue = valueResolver.resolveStringValue(strVal);
            // Return original String if not modified.
            return (strVal.equals(resolvedValue) ? strVal : resolvedValue);
        }
    }

    // subscribes to the global group, which lists the property files to watch
    private class SubscribeFileChangeThread implements Subscribable, Runnable {

        private FileChangeListener listener;

        public SubscribeFileChangeThread(FileChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                doSubscribe(listener);
            } catch (Exception e) {
                ApiLogger.error("SubscribeFileChangeThread doSubscribe error", e);
            }
        }

        @Override
        public void doSubscribe(ConfigServiceChangeListener listener) {
            // Only the global group is subscribed here. The file groups are subscribed from
            // FileChangeListener once the global data arrives.
            configClient.subscribeGroupDataChanges(GLOBAL, listener);
        }
    }

    private class FileChangeListener implements ConfigServiceChangeListener {

        private PropertiesChangeListener propertiesChangeListener;

        public FileChangeListener(PropertiesChangeListener propertiesChangeListener) {
            this.propertiesChangeListener = propertiesChangeListener;
        }

        /**
         * Each notification replaces currentSubscribeFileSet with the groups named under LOCATIONS
         * and subscribes each of them. Groups dropped from the list are not unsubscribed here, but
         * needFilter rejects their changes once they are missing from the set.
         */
        @Override
        public void handleDataChange(String groupId, Object data, NotifyAction notifyAction) throws Exception {
            Map<String, String> map = (Map<String, String>) data;
            //1.init reloadSet list
            currentSubscribeFileSet = Sets.newHashSet(getSubscribeGroupList(map.get(LOCATIONS)));
            //2.init reloadFileChangeListener
            for (String group : currentSubscribeFileSet) {
                ApiLogger.info("subscribeGroupDataChanges, group=" + group + " ,listener=" + propertiesChangeListener);

                configClient.subscribeGroupDataChanges(group, propertiesChangeListener);
            }
        }

        @Override
        public Executor getExecutor() {
            // Returning null leaves the choice of executor to the client.
            return null;
        }
    }

    // reloads the changed properties of a watched .properties group
    private class PropertiesChangeListener implements ConfigServiceChangeListener {

        /**
         * Only groups whose id contains ".properties" are handled. An empty data map is ignored,
         * and any other group raises a VintageException.
         */
        @Override
        public void handleDataChange(String groupId, Object data, NotifyAction notifyAction) throws Exception {
            ApiLogger.info("the group= " + groupId + " 's data has changed,");
            if (groupId.contains(".properties")) {
                Map<String, String> map = (Map<String, String>) data;

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    ApiLogger.info("key= " + entry.getKey() + ",value= " + entry.getValue());
                }
                if (MapUtils.isNotEmpty(map)) {
                    doReload(groupId, map);
                }
            } else {
                throw new VintageException(ExcepFactor.E_SERVICE_TYPE_NOT_SUPPORT, "配置服务暂不支持存文件");
            }
        }

        @Override
        public Executor getExecutor() {
            return null;
        }
    }

    /**
     * Returns early while stopReload is open or when needFilter rejects the group. Otherwise the
     * changed map is merged across levels, starting at the group's own level, and applied through
     * propertiesReloaded.
     */
    private void doReload(String groupId, Map<String, String> map) throws Exception {
        if (stopReload.isOpen() || needFilter(groupId)) {
            return;
        }
        Properties changedProperties = CommonUtil.newProperties(mergeChangedMap(groupId, map, getLevel(groupId).code));
        propertiesReloaded(changedProperties);
    }

    /**
     * A group is accepted only if it is exactly one of the three level file names for its file
     * name and is also in the current subscription set. Example: with confsPath "/c/", pool "p1"
     * and idc "x1", "/c/pools/p1/app.properties" passes if subscribed, while
     * "/c/pools/p2/app.properties" is filtered.
     */
    private boolean needFilter(String group) {
        String name = getPropsNameFromGroup(group);
        List<String> matchGroupList = Lists.newArrayList();
        matchGroupList.add(confsPath + "pools/" + poolName + "/" + name);
        matchGroupList.add(confsPath + "system/" + idc + "/" + name);
        matchGroupList.add(confsPath + "system/" + name);
        if (!matchGroupList.contains(group) || !currentSubscribeFileSet.contains(group)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the file name for the requested level from the group's file name and looks up that
     * group's data, but only if it is subscribed. Otherwise the map is empty. A group without
     * ".properties" yields null.
     */
    public Map<String, String> getLevelMap(String group, Level level) {
        String name = getPropsNameFromGroup(group);
        if (StringUtils.isBlank(name)) {
            ApiLogger.error("group error:not contain .properties,group=" + group);
            return null;
        }
        StringBuilder sb = new StringBuilder(128);
        String fileName;
        if (level == Level.LEVEL_3) {
            fileName = sb.append(confsPath).append("pools/").append(poolName).append("/").append(name).toString();
        } else if (level == Level.LEVEL_2) {
            fileName = sb.append(confsPath).append("system/").append(idc).append("/").append(name).toString();
        } else if (level == Level.LEVEL_1) {
            fileName = sb.append(confsPath).append("system/").append(name).toString();
        } else {
            ApiLogger.error("getLevelMap error: level out off range,group=" + group + ",level=" + level);
            return MapUtils.EMPTY_MAP;
        }
        return currentSubscribeFileSet.contains(fileName) ? configClient.lookup(fileName) : MapUtils.EMPTY_MAP;
    }

    /**
     * Recurses with level + 1 until the level equals the LEAF code. At each level other than the
     * group's own, that level's data is added with putAll, so its entries overwrite same-named
     * keys in the map. The caller's map is mutated and returned.
     */
    private Map<String, String> mergeChangedMap(String group, Map<String, String> map, int level) {
        if (level == Level.LEAF.code) {
            return map;
        }
        if (getLevel(group).code != level) {
            Map<String, String> levelMap = getLevelMap(group, Level.codeOf(level));
            if (MapUtils.isNotEmpty(levelMap)) {
                map.putAll(levelMap);
            }
        }
        return mergeChangedMap(group, map, level + 1);
    }


    public String getPropsNameFromGroup(String group) {
        int index = group.lastIndexOf("/");
        // Example: "/c/system/app.properties" gives "app.properties". A group without
        // ".properties" gives "".
        return group.contains(".properties") ? group.substring(index + 1) : "";
    }

    /**
     * Order matters. "pools" is tested before the idc, and the idc before "system". So
     * "/c/system/x1/app.properties" with idc "x1" is LEVEL_2, and a pools path that also contains
     * the idc stays LEVEL_3.
     */
    public Level getLevel(String group) {

        if (StringUtils.isBlank(group) || !group.contains(".properties")) {
            return Level.LEAF;
        }
        if (group.contains("pools")) {
            return Level.LEVEL_3;
        }
        if (group.contains(idc)) {
            return Level.LEVEL_2;
        }
        if (group.contains("system")) {
            return Level.LEVEL_1;
        }
        return Level.LEAF;
    }

    public Iterable<String> getSubscribeGroupList(String locations) {
        // Trims each entry and drops empty ones. Example: "a.properties, ,b.properties" yields
        // a.properties and b.properties.
        return Splitter.on(',').trimResults().omitEmptyStrings().split(locations);
    }


    /**
     * Reads pool, idc and config path from the PropertiesConfigLoader and returns the one named
     * (case-insensitive). The path gets a trailing "/" added when missing, so "/data/conf" becomes
     * "/data/conf/". Any other name throws IllegalArgumentException.
     */
    private String getConfValue(String name) {

        PropertiesConfigLoader loader = null;
        if (configLoader instanceof PropertiesConfigLoader) {
            loader = (PropertiesConfigLoader) configLoader;
        }
        String poolName = loader.getNodePool().getName();
        String idc = loader.getIDC();
        String weiboConfPath = loader.getWeiboConfPath();
        if ("idc".equalsIgnoreCase(name)) {
            return idc;
        } else if ("pool".equalsIgnoreCase(name)) {
            return poolName;
        } else if ("confspath".equalsIgnoreCase(name)) {
            return weiboConfPath.endsWith("/") ? weiboConfPath : weiboConfPath + "/";
        } else {
            throw new IllegalArgumentException("getConfValue do not support this type");
        }
    }


}
