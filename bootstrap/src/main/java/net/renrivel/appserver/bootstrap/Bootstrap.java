/*
 * Starts the app server by finding the jar that holds this class, building a class loader over the
 * appserver.jar in that jar's directory, and reflectively calling the main method of the named
 * class with the unchanged arguments. The new loader uses the system class loader as its parent,
 * so classes it can resolve are looked up there first.
 */
package net.renrivel.appserver.bootstrap;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class Bootstrap {

  private static final String appserverMainClassName = "com.staxnet.appserver.SnazAppServer";
  private static final String appserverJarName = "appserver.jar";

  public static void main(String[] args) throws Exception {
    URLClassLoader loader = createAppServerClassLoader();
    invokeAppServerMain(args, loader);
  }
  
  private static void invokeAppServerMain(String[] args, URLClassLoader loader) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Class<?> appServerClass = loader.loadClass(appserverMainClassName);
    // args.getClass() is String[], so this finds only a public main(String[]).
    Method mainMethod = appServerClass.getMethod("main", new Class[] { args.getClass() });
    // The receiver is null because main is static, and args is wrapped so the array arrives as one
    // argument rather than being spread.
    mainMethod.invoke(null, new Object[]{args});
  }
  
  private static URLClassLoader createAppServerClassLoader() throws Exception {
    File myJar = findMyJarFile();
    // For example, /opt/x/bootstrap.jar gives /opt/x/appserver.jar.
    File appserverJar = new File(myJar.getParentFile(), appserverJarName);
    if (!appserverJar.exists()) {
      throw new IllegalStateException("appserver jar file is missing: " + appserverJar);
    }
    return new URLClassLoader(new URL[] { appserverJar.toURI().toURL() });
  }
  
  private static File findMyJarFile() throws Exception {
    // For example net/renrivel/appserver/bootstrap/Bootstrap.class.
    String resourcePath = Bootstrap.class.getName().replace(".", "/") + ".class";
    URL url = Bootstrap.class.getClassLoader().getResource(resourcePath);
    if (url == null) {
      throw new IllegalStateException("I can't locate my jar file!");
    }
    // the resource URL looks like jar:file:/path/to.jar!/entry; keep the part before '!'
    String fileUrl = url.getFile().split("!")[0];
    // Converting through URI decodes escapes such as %20 in the path.
    String filePath = new URL(fileUrl).toURI().getPath();
    File myJarFile = new File(filePath);
    if (!myJarFile.exists()) {
      throw new IllegalStateException("my jar path was miscalculated (jvm difference??): " + url);
    }
    return myJarFile;
  }
}
