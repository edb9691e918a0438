/*
 * Runs the Bootstrap launcher as a separate JVM from a fresh temporary folder, first with no
 * appserver.jar beside it and then with one, and checks the combined output of each run. writeJar
 * packs one compiled class from the test class path into a jar, and run starts the same Java
 * installation with -jar and returns what it printed.
 */
package net.renrivel.appserver.bootstrap;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class BootstrapTest {

  @Test
  public void launchesAppServerBesideItsJarWithTheArguments() throws Exception {
    File dir = Files.createTempDirectory("bootstrap dir").toFile();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Bootstrap.class.getName());
    writeJar(new File(dir, "bootstrap.jar"), manifest, Bootstrap.class.getName());

    String missing = run(dir, "hello", "world");
    assertTrue(missing, missing.contains("IllegalStateException: appserver jar file is missing: " + new File(dir, "appserver.jar")));

    // This manifest names no Main-Class, so the expected line can only come from Bootstrap
    // starting SnazAppServer, which prints the arguments it got, by its class name.
    writeJar(new File(dir, "appserver.jar"), new Manifest(), "com.staxnet.appserver.SnazAppServer");
    String output = run(dir, "hello", "world");
    assertTrue(output, output.contains("stand-in started with arguments [hello, world]"));
  }

  private static String run(File dir, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar", "bootstrap.jar"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    // Reading to the end before waitFor keeps the child from stalling on a full pipe; stderr is
    // merged into this stream, so the exception text of the first run shows up here.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return output;
  }

  private static void writeJar(File file, Manifest manifest, String className) throws Exception {
    String path = className.replace('.', '/') + ".class";
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
         InputStream in = BootstrapTest.class.getClassLoader().getResourceAsStream(path)) {
      jar.putNextEntry(new JarEntry(path));
      // A class missing from the test class path gives a null stream and a NullPointerException
      // here, and only the named class file is copied, not any nested class files.
      in.transferTo(jar);
    }
  }
}
