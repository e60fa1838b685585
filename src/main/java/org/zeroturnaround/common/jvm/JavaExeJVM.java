package org.zeroturnaround.common.jvm;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * JavaVM implementation based on executing java org.zeroturnaround.launching.support.SystemProperties to get the
 * java.-version/-info etc.
 * 
 */
public class JavaExeJVM extends AbstractJavaVM {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaExeJVM.class);

  private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf.getInteger(
      "rebel.ide.jvm_eval.timeout_seconds", 2);

  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL = (int) TimeUnit.SECONDS
      .toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);

  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG = (int) TimeUnit.SECONDS.toMillis(10);

  private static final String PROPERTIES_EVAL_LIBRARY_JAR = "zt-launchingsupport.jar";

  private final File tmpDir;
  private final String pathToJava;
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;
  private final boolean hasJ9VMFolder;
  private boolean hasLoggedStacktraceForEval = false;

  public JavaExeJVM(String pathToJavaExe, File tmpDir) {
    pathToJava = getCanonicalPath(pathToJavaExe);
    long lm = 0;
    boolean j9 = false;
    log.debug("JavaExeJVM: pathToJava={}, tmpDir={}", pathToJava, tmpDir);
    if (!JVMUtil.DEFAULT_JAVA_EXE.equals(pathToJava)) {
      File f = new File(pathToJava);
      lm = f.lastModified();
      j9 = new File(f.getParent(), "j9vm").exists();
    }
    lastModified = lm;
    hasJ9VMFolder = j9;
    log.debug("JavaExeJVM: hasJ9VMFolder={}", j9);
    this.tmpDir = tmpDir;
  }

  private static String getCanonicalPath(String pathToJava) {
    if (JVMUtil.DEFAULT_JAVA_EXE.equals(pathToJava)) {
      return JVMUtil.DEFAULT_JAVA_EXE;
    }
    try {
      return new File(pathToJava).getCanonicalFile().getPath();
    } catch (IOException e) {
      log.warn(e);
    }
    return pathToJava;
  }

  @Override
  @NotNull
  public String pathToJavaExe() {
    return pathToJava;
  }

  @Override
  public long lastModified() {
    return lastModified;
  }

  @Override
  public boolean isIBM() {
    return hasJ9VMFolder || super.isIBM();
  }

  /**
   * @return the version properties of a specific JavaVM.
   */
  @Override
  @NotNull
  public Map<String, String> getVersionProperties() {
    return evaluateSystemProperties(JVMUtil.JVM_PROPERTIES);
  }

  @Override
  public void cacheJvmProperties() {
    log.debug("Trying to look up jvm properties with longer timeout of {} ms", SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
    evaluateSystemProperties(JVMUtil.JVM_PROPERTIES, SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
  }

  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties) {
    return evaluateSystemProperties(properties, SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL);
  }

  /**
   * Reads the System properties using
   * <code>org.zeroturnaround.launching.support.SystemProperties</code>-class from
   * <code>zt-launchingsupport.jar</code>.
   * 
   * @param properties
   *          - The String-array of property names which we want to read.
   * @param timeOutInMs
   *          - time out in milliseconds for system properties evaluation
   * @return Map - The Property-Name/Value - combinations read from the
   *         SystemProperty-class.
   */
  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties, int timeOutInMs) {
    if (javaProps.keySet().containsAll(properties)) {
      return javaProps;
    }

    javaProps.putAll(execJavaAndReadMap(properties, timeOutInMs));
    return javaProps;

  }

  /**
   * Unpacks zt-launchingsupport.jar from the classpath into the temp directory, unless it is
   * already present there.
   * 
   * @return the unpacked jar file
   */
  @NotNull
  private File getPropertiesEvalLibrary() throws IOException {
    File launchingSupportJar = new File(tmpDir, PROPERTIES_EVAL_LIBRARY_JAR);

    if (!launchingSupportJar.isFile() || launchingSupportJar.length() == 0) {
      // file did not yet exist or is empty, unpack it

      InputStream jarStream = JavaHomeJVM.class.getClassLoader().getResourceAsStream("lib/" + PROPERTIES_EVAL_LIBRARY_JAR); //$NON-NLS-1$
      if (jarStream == null) {
        throw new IllegalStateException("lib/" + PROPERTIES_EVAL_LIBRARY_JAR + " not found");
      }

      OutputStream outStream = null;
      try {
        outStream = FileUtils.openOutputStream(launchingSupportJar);
        IOUtils.copy(jarStream, outStream);
      } finally {
        IOUtils.closeQuietly(outStream);
        IOUtils.closeQuietly(jarStream);
      }
    }
    if (!launchingSupportJar.isFile()) {
      throw new IOException(PROPERTIES_EVAL_LIBRARY_JAR + " not found at " + launchingSupportJar);
    }

    return launchingSupportJar;
  }

  /**
   * Runs org.zeroturnaround.launching.support.SystemProperties in external process using pathToJava as java command.
   * 
   * @param properties
   *          system properties to be included in output
   * @param timeOutInMs
   *          - time out in milliseconds for system properties evaluation
   * @return the standard output of the process
   * @throws IOException
   */
  private String getSystemEvaluationXml(@NotNull List<String> properties, int timeOutInMs) throws IOException {
    final File launchingSupportJar = getPropertiesEvalLibrary().getAbsoluteFile();

    List<String> allArgs = new ArrayList<String>();
    allArgs.add(pathToJava);
    allArgs.addAll(Arrays.asList("-cp", launchingSupportJar.getPath()));
    allArgs.add("-Xmx16M");
    allArgs.add("-Dfile.encoding=UTF-8");
    allArgs.add("org.zeroturnaround.launching.support.SystemProperties");
    allArgs.addAll(properties);
    log.debug("JavaExeJVM.evaluateSystemProperties command= {}", allArgs);
    log.debug("Using timeout of {} ms", timeOutInMs);

    SafeExec.ExecResult r = new SafeExec("UTF-8").setTimeOutInMs(timeOutInMs).setWorkDir(getJavaWorkDir())
        .exec(allArgs.toArray(new String[0]));
    if (StringUtils.isNotBlank(r.errorOutput) || r.exitCode != 0) {
      log.warn("Resolving system props failed: `{}`, exitCode: {}, args: `{}`",
          r.errorOutput, r.exitCode, allArgs);
    }
    log.trace("System properties evaluation process output:\n{}\nerror:\n{}", r.output, r.errorOutput);
    return r.output;
  }

  @Nullable
  private File getJavaWorkDir() {
    if (JVMUtil.DEFAULT_JAVA_EXE.equals(pathToJava)) {
      return null;
    } else {
      return new File(pathToJava).getParentFile();
    }
  }

  /**
   * Executes Java in separate process with properties as arguments, and returns the
   * output translated into a map.
   * 
   * @param properties
   *          included properties
   * @return Map via #getPropertyNameValuePairs
   */
  @NotNull
  private Map<String, String> execJavaAndReadMap(@NotNull List<String> properties, int timeOutInMs) {
    final long start = System.currentTimeMillis();
    try {
      String xml = getSystemEvaluationXml(properties, timeOutInMs);
      Map<String, String> map = getPropertyNameValuePairs(xml);
      // make sure all of the requested properties are present in the final map
      for (String prop : properties) {
        if (!map.containsKey(prop)) {
          map.put(prop, "");
        }
      }
      return map;
    } catch (Exception e) {
      String messageFormat = "Unable to read system properties, path: `{}`, props: {}";
      if (hasLoggedStacktraceForEval) {
        log.warn(messageFormat, pathToJava, properties);
      } else {
        log.warn(messageFormat, pathToJava, properties, e);
        hasLoggedStacktraceForEval = true;
      }
      return Collections.emptyMap();
    } finally {
      log.info("Evaluating jvm properties took {} ms", System.currentTimeMillis() - start);
    }
  }

  /**
   * Method that takes
   * org.zeroturnaround.launching.support.SystemProperties-output (xml) and reads from it
   * the propertyNames and propertyValues.
   * 
   * @param xml
   *          -- the document which resulted from reading the
   *          org.zeroturnaround.launching.support.SystemProperties external process
   *          output
   * @return java.util.Map that contains property names and property values as
   *         key-value pairs.
   */
  @NotNull
  private Map<String, String> getPropertyNameValuePairs(@NotNull String xml) {
    if (StringUtils.isBlank(xml)) {
      return Collections.emptyMap();
    }

    Map<String, String> map = new HashMap<String, String>();
    Document document = XmlUtil.loadXml(xml);
    if (document == null) {
      return Collections.emptyMap();
    }
    Element envs = document.getDocumentElement();

    NodeList list = envs.getChildNodes();
    for (int i = 0, length = list.getLength(); i < length; i++) {
      Node node = list.item(i);
      short type = node.getNodeType();
      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        if ("property".equals(element.getNodeName())) {
          String name = element.getAttribute("name");
          String value = element.getTextContent();
          map.put(name, value);
        }
      }
    }
    return map;
  }

}
