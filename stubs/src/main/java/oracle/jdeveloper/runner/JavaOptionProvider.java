// Stand-in for JDeveloper's API (oracle.jdeveloper.runner.JavaOptionProvider): adds JVM options to the Java
// processes the IDE starts.
package oracle.jdeveloper.runner;

public abstract class JavaOptionProvider {

  public abstract String[] getJavaOptions(JRunProcess process);
}
