/*
 * Checks that editing a watched properties file changes a running Spring bean. The test writes
 * system, pool and idc2 files under the folder named by the conf path environment variable and
 * lists them in global.property as reload locations. It turns reloading on for node pool demo-idc1
 * and builds a context whose Target bean takes ${...} values. Each phase rewrites a file, polls
 * Target's fields and checks what the test expects: pool values override system values, the idc2
 * file does not reach the bean, and nothing reloads while stopReload is open.
 */
package com.weibo.platform.commons.reload.confs;

import static org.junit.Assert.assertEquals;

import com.weibo.platform.commons.conf.ConfigLoaderFactory;
import com.weibo.platform.commons.conf.PropertiesConfigLoader;
import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public class ReloadingPropertyPlaceholderConfigurerTest {

    /**
     * The fields are volatile because a thread other than the test thread sets them again while
     * the test polls them. setTimeout and both callbacks are synchronized because they share the
     * unsynchronized events list.
     */
    public static class Target implements ReconfigurationAware {
        /**
         * Records the setTimeout calls and the reconfiguration callbacks in order. The other
         * setters record nothing, so only timeout changes show up here.
         */
        final List<String> events = new ArrayList<String>();
        volatile int timeout;
        volatile String shared;
        volatile String name;
        volatile String fallback;

        public synchronized void setTimeout(int timeout) {
            this.timeout = timeout;
            events.add("timeout=" + timeout);
        }

        public void setShared(String shared) {
            this.shared = shared;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFallback(String fallback) {
            this.fallback = fallback;
        }

        @Override
        public synchronized void beforeReconfiguration() {
            events.add("before");
        }

        @Override
        public synchronized void afterReconfiguration() {
            events.add("after");
        }
    }

    private static void write(File file, String content) throws Exception {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 50 times, 100 ms apart, which is about 5 seconds, and stops early once timeout
     * matches. If no reload arrives, the assert fails with the last value seen.
     */
    private static void awaitTimeout(Target target, int expected) throws InterruptedException {
        for (int i = 0; i < 50 && target.timeout != expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, target.timeout);
    }

    @Test
    public void changedWatchedFileReachesTheBeanSetter() throws Exception {
        // The environment variable must be set, because a null path makes new File throw
        // NullPointerException. The folder is wiped first so that no file from an earlier run is
        // read.
        String conf = System.getenv(PropertiesConfigLoader.WEIBO_CONF_PATH_VAR);
        FileUtils.deleteDirectory(new File(conf));
        File system = new File(conf, "system/app.properties");
        File pool = new File(conf, "pools/demo-idc1/app.properties");
        File otherIdc = new File(conf, "system/idc2/app.properties");
        write(system, "timeout=100\nshared=sys\nname=sys-name\n");
        write(pool, "shared=pool\n");
        write(otherIdc, "name=other-idc\n");
        write(new File("global.property"), "reload.locations=" + system + ", " + pool + "," + otherIdc + "\n");
        System.setProperty("USE_RELOAD", "on");
        System.setProperty(PropertiesConfigLoader.NODE_POOL_NAME, "demo-idc1");
        ConfigLoaderFactory.getConfigLoader(true);
        String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">\n"
                + "<bean class=\"com.weibo.platform.commons.reload.confs.ReloadingPropertyPlaceholderConfigurer\">\n"
                + "  <property name=\"vintageUrl\" value=\"localhost\"/></bean>\n"
                + "<bean id=\"target\" class=\"" + Target.class.getName() + "\">\n"
                + "  <property name=\"timeout\" value=\"${timeout}\"/><property name=\"shared\" value=\"${shared}\"/>\n"
                + "  <property name=\"name\" value=\"${name}\"/><property name=\"fallback\" value=\"${a.b=5}\"/></bean>\n"
                + "</beans>";
        GenericXmlApplicationContext context = new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
        Switcher stopReload = SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager().registerSwitcher("stopReload", false);
        try {
            Target target = context.getBean(Target.class);
            assertEquals(100, target.timeout);
            assertEquals("pool", target.shared);
            // No file defines a.b, so the test expects the text after = in ${a.b=5}.
            assertEquals("5", target.fallback);

            // The initial injection logged events too. Clearing the list leaves only the events of
            // the next reload.
            target.events.clear();
            write(system, "timeout=200\nshared=sys2\nname=sys-name\n");
            awaitTimeout(target, 200);
            // The extra wait lets any event logged after the timeout change, such as after, land
            // before the exact list is compared. A second setTimeout call would show up as an
            // extra entry.
            Thread.sleep(200);
            assertEquals(Arrays.asList("before", "timeout=200", "after"), target.events);
            // The value stays pool because the pool file still overrides the new shared=sys2.
            assertEquals("pool", target.shared);

            // This change gets 1.5 s while reloading is on. The later name check then shows that
            // the idc2 file does not reach a demo-idc1 node.
            write(otherIdc, "name=changed-other-idc\n");
            Thread.sleep(1500);
            stopReload.setOpen(true);
            write(system, "timeout=300\nshared=sys\nname=sys-name\n");
            Thread.sleep(2000);
            // The switch was open when timeout=300 was written and 2 s passed, so the value is
            // expected to still be 200.
            assertEquals(200, target.timeout);
            assertEquals("sys-name", target.name);

            stopReload.setOpen(false);
            write(system, "timeout=400\nshared=sys\nname=sys-name2\n");
            awaitTimeout(target, 400);
            assertEquals("sys-name2", target.name);
        } finally {
            // Closes the shared switch and clears the system properties so that later tests start
            // without these reload settings.
            stopReload.setOpen(false);
            context.close();
            System.clearProperty("USE_RELOAD");
            System.clearProperty(PropertiesConfigLoader.NODE_POOL_NAME);
        }
    }
}
