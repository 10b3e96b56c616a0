/*
 * Runs SpringConfigPlaceholderChecker.main with three arguments: a Spring XML file, a conf folder
 * and an output path. It expects either the XML rewritten with placeholders resolved from the conf
 * properties, or a RuntimeException naming an unresolvable key or a missing bean. TemporaryFolder
 * gives each test a fresh conf folder and output file.
 */
package com.weibo.platform.commons.spring.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpringConfigPlaceholderCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File conf;
    private File out;

    @Before
    public void writeConf() throws Exception {
        conf = tmp.newFolder("conf");
        // Only db.host and db.name are defined, so db.charset must fall back to its default and
        // db.port has nothing to resolve to.
        FileUtils.writeStringToFile(new File(conf, "system/db.properties"), "db.host=db.local\ndb.name=users\n", StandardCharsets.UTF_8);
        out = new File(tmp.getRoot(), "full.xml");
    }

    private String[] args(String beans) throws Exception {
        // Each call writes a new file, so several calls in one test do not overwrite each other's
        // XML.
        File xml = tmp.newFile();
        FileUtils.writeStringToFile(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<beans xmlns=\"http://www.springframework.org/schema/beans\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans "
                + "http://www.springframework.org/schema/beans/spring-beans.xsd\">\n" + beans + "\n</beans>\n", StandardCharsets.UTF_8);
        return new String[] {xml.getPath(), conf.getPath(), out.getPath()};
    }

    private void assertFails(String beans, String message) throws Exception {
        try {
            SpringConfigPlaceholderChecker.main(args(beans));
            fail("checked without error: " + beans);
        } catch (RuntimeException e) {
            // toString includes the exception class as well as the message. An AssertionError from
            // fail is not a RuntimeException, so it passes through the catch.
            assertTrue(e.toString(), e.toString().contains(message));
        }
    }

    @Test
    public void writesTheResolvedConfig() throws Exception {
        // The expected output has utf8 from the default in ${db.charset:utf8}. Values and refs
        // become nested value and ref elements, and dao's depends-on attribute is not copied.
        SpringConfigPlaceholderChecker.main(args(
                "<bean id=\"db\" class=\"java.util.HashMap\"><property name=\"url\" value=\"jdbc:mysql://${db.host}/${db.name}?c=${db.charset:utf8}\"/></bean>\n"
                + "<bean id=\"dao\" class=\"java.util.HashMap\" depends-on=\"db\"><property name=\"db\" ref=\"db\"/></bean>"));
        String written = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        assertTrue(written, written.contains("<bean id=\"dao\" class=\"java.util.HashMap\">"));
        assertTrue(written, written.contains("<property name=\"url\"><value>jdbc:mysql://db.local/users?c=utf8</value></property>"));
        assertTrue(written, written.contains("<property name=\"db\"><ref bean=\"db\"></ref></property>"));
    }

    @Test
    public void failsOnUnresolvablePlaceholderAndMissingBeans() throws Exception {
        // db.port has no default. In the other two cases, dao names a bean db through depends-on
        // or through ref, but db is never declared, and both cases give the same message.
        assertFails("<bean id=\"db\" class=\"java.util.HashMap\"><property name=\"url\" value=\"${db.port}\"/></bean>", "db.port");
        assertFails("<bean id=\"dao\" class=\"java.util.HashMap\" depends-on=\"db\"/>", "depends db MISS");
        assertFails("<bean id=\"dao\" class=\"java.util.HashMap\"><property name=\"db\" ref=\"db\"/></bean>", "depends db MISS");
    }
}
