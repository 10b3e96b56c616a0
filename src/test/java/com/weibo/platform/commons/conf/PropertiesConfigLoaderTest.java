/*
 * Tests how PropertiesConfigLoader layers .properties and .xml files from a conf directory: system
 * first, then system/<idc>, then pools/<pool>, with JVM system properties winning over all of
 * them. Also tests how NodePool finds the pool name: from a system property, from a name-mapping
 * file matched against the working directory, or from a node.conf fallback. Most tests write their
 * files into a temporary folder, and clearProperties removes the system properties the tests set.
 */
package com.weibo.platform.commons.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesConfigLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String content) throws Exception {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

    @After
    public void clearProperties() {
        System.clearProperty(PropertiesConfigLoader.NODE_POOL_NAME);
        System.clearProperty(PropertiesConfigLoader.NODE_CONF_PATH_VAR);
        System.clearProperty("k4");
    }

    @Test
    public void laterLayersAndJvmPropertiesWin() throws Exception {
        File conf = tmp.getRoot();
        // k1 to k4 all start at system level, so each later layer can be seen overriding one of
        // them.
        write(new File(conf, "system/a.properties"), "k1=sys\nk2=sys\nk3=sys\nk4=sys\n");
        write(new File(conf, "system/b.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"k5\">xml</entry></properties>\n");
        // Files with other extensions are not read, so k6 stays unset.
        write(new File(conf, "system/notes.txt"), "k6=txt\n");
        write(new File(conf, "system/idc1/a.properties"), "k2=idc\nk3=idc\n");
        // The idc2 and app-idc2 directories must not be read, which is why k1 stays "sys".
        write(new File(conf, "system/idc2/a.properties"), "k1=other-idc\n");
        write(new File(conf, "pools/app-idc1/a.properties"), "k3=pool\n");
        write(new File(conf, "pools/app-idc2/a.properties"), "k1=other-pool\n");
        // The surrounding spaces are trimmed. The IDC is the part after '-', here idc1, which
        // selects system/idc1 and pools/app-idc1.
        System.setProperty(PropertiesConfigLoader.NODE_POOL_NAME, " app-idc1 ");
        System.setProperty("k4", "jvm");

        PropertiesConfigLoader loader = new PropertiesConfigLoader(conf.getPath(), null);
        loader.load();

        assertEquals("idc1", loader.getIDC());
        assertEquals("sys", loader.getProperty("k1"));
        assertEquals("idc", loader.getProperty("k2"));
        assertEquals("pool", loader.getProperty("k3"));
        assertEquals("jvm", loader.getProperty("k4"));
        assertEquals("xml", loader.getProperty("k5"));
        assertNull(loader.getProperty("k6"));
        assertEquals("none", loader.getProperty("k6", "none"));
    }

    @Test
    public void nodeFallsBackToNodeConfWithoutPoolNameOrNameConf() throws Exception {
        File conf = tmp.getRoot();
        write(new File(conf, "node.conf"), "default.node.name=app-idc3\ndefault.node.deploy.path=/srv/app\n");
        write(new File(conf, "system/idc3/a.properties"), "k=idc3\n");
        // The node conf path points at an empty folder, so there is no name-mapping file there and
        // the pool comes from node.conf in the conf directory: app-idc3 gives app name "app" and
        // IDC idc3.
        System.setProperty(PropertiesConfigLoader.NODE_CONF_PATH_VAR, tmp.newFolder("no-name-conf").getPath());

        PropertiesConfigLoader loader = new PropertiesConfigLoader(conf.getPath(), null);
        loader.load();

        assertEquals("app", loader.getNodePool().getAppName());
        assertEquals("idc3", loader.getProperty("k"));
    }

    @Test
    public void nameConfPicksThePoolHoldingTheWorkingDirectory() throws Exception {
        // The mapping file pairs pool names with paths, and the pool whose path is the working
        // directory's parent is chosen.
        String parentOfWorkingDir = new File("").getAbsoluteFile().getParent();
        // A comment line and a line with no '=' do not stop the lookup.
        write(new File(tmp.getRoot(), NodePool.NODE_POOL_NAME_CONFIG), "# pools\nline without separator\n"
                + "app-idc1=/nowhere/else\napp-idc2=" + parentOfWorkingDir + "\n");
        assertEquals("app-idc2", NodePool.loadNodePool(tmp.getRoot().getPath(), null).getName());

        // A single entry is chosen even though its path does not match.
        write(new File(tmp.getRoot(), NodePool.NODE_POOL_NAME_CONFIG), "app-idc1=/nowhere/else\n");
        assertEquals("app-idc1", NodePool.loadNodePool(tmp.getRoot().getPath(), null).getName());

        // With several entries and no match, no pool is chosen and null comes back.
        write(new File(tmp.getRoot(), NodePool.NODE_POOL_NAME_CONFIG), "app-idc1=/nowhere/else\napp-idc2=/nowhere/too\n");
        assertNull(NodePool.loadNodePool(tmp.getRoot().getPath(), null));
    }

    @Test
    public void nodeConfNeedsNameAndDeployPath() throws Exception {
        write(new File(tmp.getRoot(), NodePool.DEFAULT_NODE_CONF), "default.node.name=app-idc3\n");
        // A node.conf without default.node.deploy.path yields null.
        assertNull(NodePool.loadDefaultNodeConf(tmp.getRoot().getPath()));
    }

    @Test
    public void mainPrintsTheSharedLoadersNodeAndSortedKeys() throws Exception {
        // Uses the conf directory named by the environment variable and empties it first, so that
        // variable must be set.
        File conf = new File(System.getenv(PropertiesConfigLoader.WEIBO_CONF_PATH_VAR));
        FileUtils.deleteDirectory(conf);
        write(new File(conf, "system/a.properties"), "b.key=sys\na.key=sys\n");
        write(new File(conf, "pools/demo-idc1/a.properties"), "b.key=pool\n");
        System.setProperty(PropertiesConfigLoader.NODE_POOL_NAME, "demo-idc1");
        // Reloading replaces the shared loader, so ConfigLoaderMain prints the files just written.
        ConfigLoaderFactory.getConfigLoader(true);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ConfigLoaderMain.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("AppName:demo\n"));
        assertTrue(text, text.contains("IDC:idc1\n"));
        // Keys print sorted after the separator line, and b.key shows the pool value overriding
        // the system value.
        assertTrue(text, text.endsWith("=========================================\na.key=sys\nb.key=pool\n"));
    }
}
