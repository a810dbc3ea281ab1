/*
 * Runs the ViewerDatabaseConfigUtil tool in a separate JVM on the test classpath and checks the
 * ORMLite config it writes. The config must name every class in the tool's CLASSES array. Apart
 * from its "generated on" line, it must also match the config file shipped under src/main/res/raw.
 */
package com.syrovia.wtonative.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class ViewerDatabaseConfigUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void toolWritesAnEntryForEveryListedClass() throws Exception {
        // The tool writes into the res/raw directory that it finds from its working directory.
        File project = folder.newFolder("project");
        File raw = new File(project, "res/raw");
        assertTrue(raw.mkdirs());
        // The child JVM starts in project, so its relative res/raw lookup finds the folder made
        // above. Stderr is merged so that one read drains all output.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
                .directory(project).redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // pipe. The output becomes the failure message if the exit code is not zero.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(output, 0, process.exitValue());

        String config = new String(Files.readAllBytes(new File(raw, "ormlite_config.txt").toPath()), StandardCharsets.UTF_8);
        Field classesField = Class.forName("ViewerDatabaseConfigUtil").getDeclaredField("CLASSES");
        classesField.setAccessible(true);
        // Each entry must end at a newline, so a class whose name is a prefix of another's cannot
        // match by accident.
        for (Class<?> type : (Class<?>[]) classesField.get(null)) {
            assertTrue(type.getName(), config.contains("dataClass=" + type.getName() + "\n"));
        }
        // The shipped file, which the app loads, is what the tool writes now (but for its date line).
        String shipped = new String(Files.readAllBytes(new File("src/main/res/raw/ormlite_config.txt").toPath()), StandardCharsets.UTF_8);
        // The relative path resolves against the test's working directory.
        assertEquals(shipped.replaceFirst("generated on .*", ""), config.replaceFirst("generated on .*", ""));
    }
}
