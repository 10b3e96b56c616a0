/*
 * Builds Spring contexts from inline XML that uses the weibo namespace elements, and checks the
 * beans each element is expected to produce. It checks client types, settings copied from
 * attributes, switcher names derived from the namespace, shared references and how server lists
 * are split. load wraps every fragment in the same beans root, with a placeholder configurer that
 * defines users.group so that ${users.group} resolves. Two further tests check the error message
 * when a group is missing and the output of CacheServiceClientFactoryBean.main.
 */
package com.weibo.platform.commons.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.sina.api.commons.cache.MemcacheClientImpl;

import com.weibo.api.commons.memcache.CacheServiceTemplate;
import com.weibo.api.motan.client.memcache.DegradableCacheClient;
import com.weibo.api.motan.client.redis.DegradableRedisClient;
import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public class WeiboNamespaceTest {

    private static GenericXmlApplicationContext load(String beans) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:weibo=\"http://www.weibo.com/schema/weibo\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans\n"
                + "  http://www.springframework.org/schema/beans/spring-beans.xsd http://www.weibo.com/schema/weibo http://www.weibo.com/schema/weibo.xsd\">\n"
                + "<bean class=\"com.weibo.platform.commons.spring.ConfigLoaderPropertyPlaceholderConfigurer\">\n"
                + "  <property name=\"properties\"><props><prop key=\"users.group\">users-group</prop></props></property></bean>\n"
                + beans + "\n</beans>";
        return new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void eachElementBuildsItsClientWithItsSettings() throws Exception {
        // System.out is captured while the context starts and restored in finally, so a failing
        // load still gives the console back. The captured text is checked at the end of the test.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        GenericXmlApplicationContext context;
        try {
            context = load("<bean class=\"com.weibo.platform.commons.reload.confs.BeanPostProcessorImpl\"/>\n"
                + "<bean id=\"registry\" class=\"com.weibo.api.motan.config.RegistryConfig\"/>\n"
                + "<bean id=\"recovery\" class=\"com.weibo.api.motan.client.memcache.CacheServiceRecoveryConfigNotifer\"/>\n"
                + "<weibo:mc id=\"backupMc\" servers=\"mc1.local:11211, mc2.local:11211\"/>\n"
                + "<weibo:mclist id=\"mcList\" servers=\"a.local:11211,b.local:11211;c.local:11211\"/>\n"
                + "<weibo:cs id=\"users\" namespace=\"users\" group=\"${users.group}\" directUrl=\"cs.local:2000\" backup=\"backupMc\" recovery=\"recovery\"/>\n"
                + "<weibo:cs id=\"usersAgain\" namespace=\"users\" group=\"users-group\" directUrl=\"cs.local:2000\" backup=\"backupMc\" recovery=\"recovery\"/>\n"
                + "<weibo:cstemplate id=\"feeds\" namespace=\"feeds\" group=\"g\" registry=\"registry\" expire=\"60\"/>\n"
                + "<weibo:csredis id=\"counters\" namespace=\"counters\" group=\"g\" registry=\"registry\" backup=\"mcList\"/>\n"
                + "<weibo:mysql id=\"db\" url=\"jdbc:mysql://db.local:3306/users\" user=\"u\" password=\"p\"/>");
        } finally {
            System.setOut(out);
        }

        // The group here was resolved from ${users.group}. The switcher name is expected to be
        // feature.cacheservice.cacheable. followed by the namespace, which is users here.
        DegradableCacheClient users = context.getBean("users", DegradableCacheClient.class);
        assertEquals("users", users.getNamespace());
        assertEquals("users-group", users.getGroup());
        assertEquals("feature.cacheservice.cacheable.users", users.getMotanMcSwitcherName());
        assertSame(context.getBean("backupMc"), users.getVikaMcClient());
        assertSame(context.getBean("recovery"), users.getCacheServiceRecoveryConfigNotifer());
        // The motan client's string form is the only place where the direct URL cs.local:2000 can
        // be seen.
        assertTrue(users.getMotanMcClient().toString().contains("directUrl=cs.local:2000"));
        // usersAgain has the same namespace, group and direct URL (its group is written literally
        // rather than through the placeholder). It is expected to be the same instance, not a
        // second client.
        assertSame(users, context.getBean("usersAgain"));

        // The space after the comma in the servers attribute is expected to be trimmed.
        assertEquals(Arrays.asList("mc1.local:11211", "mc2.local:11211"), ((MemcacheClientImpl) context.getBean("backupMc")).getServers());
        // mclist splits on ; into separate clients and on , into the servers of one client. For
        // example, a,b;c gives two clients, and the second one has c alone.
        List<?> mcList = context.getBean("mcList", List.class);
        assertEquals(2, mcList.size());
        assertEquals(Arrays.asList("c.local:11211"), ((MemcacheClientImpl) mcList.get(1)).getServers());

        CacheServiceTemplate feeds = context.getBean("feeds", CacheServiceTemplate.class);
        assertEquals("feeds", feeds.getNamespace());
        // The attribute expire="60" is read into a long.
        assertEquals(60L, feeds.getExpire());
        // The template wraps a degradable client built for the same namespace.
        assertEquals("feeds", ((DegradableCacheClient) feeds.getMemcachedClient()).getNamespace());

        DegradableRedisClient counters = context.getBean("counters", DegradableRedisClient.class);
        assertEquals("g", counters.getGroup());
        // Redis switcher names use the prefix feature.redis.cacheservice.cacheable. followed by
        // the namespace.
        assertEquals("feature.redis.cacheservice.cacheable.counters", counters.getCacheServiceRedisSwitcherName());
        // backup="mcList" hands over the same list bean, and consistNum is expected to equal its
        // two entries. maxActive 50 is not given anywhere in the XML.
        assertSame(mcList, counters.getJedisCluster());
        assertEquals(2, counters.getConsistNum());
        assertEquals(50, counters.getConfig().maxActive);

        assertEquals("jdbc:mysql://db.local:3306/users", context.getBean("db", HikariDataSource.class).getJdbcUrl());
        assertTrue(printed.toString("UTF-8").contains(", users@ "));
        context.close();
    }

    @Test
    public void cacheClientsNeedAGroup() {
        assertCreationFails("<weibo:cs id=\"c\" namespace=\"n\" directUrl=\"cs.local:2000\"/>",
                "CacheServiceClientFactoryBean create instance error: group is null");
        assertCreationFails("<weibo:csredis id=\"r\" namespace=\"n\" directUrl=\"cs.local:2000\"/>",
                "RedisCacheServiceClientFactoryBean create instance error: group is null");
    }

    /**
     * fail throws AssertionError, which is not a RuntimeException, so a bean that does get created
     * is not swallowed by the catch. Spring wraps creation errors, so the message is compared on
     * the innermost cause.
     */
    private static void assertCreationFails(String beans, String message) {
        try {
            load(beans);
            fail("created: " + beans);
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals(message, cause.getMessage());
        }
    }

    @Test
    public void mainChecksTheNamespaceOverride() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Output is compared only after System.out is restored. The property abc is cleared
            // whatever main left in it, so it does not leak into later tests.
            CacheServiceClientFactoryBean.main();
        } finally {
            System.setOut(out);
            System.clearProperty("abc");
        }
        assertEquals("true\ntrue\n", printed.toString("UTF-8"));
    }
}
