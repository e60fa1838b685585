// Stand-in for JDeveloper's API (oracle.jdeveloper.runner.JStarter): starts a project's Java program; the
// registered option providers give JVM options.
package oracle.jdeveloper.runner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.runner.Starter;

public class JStarter extends Starter {

  private static final List<JavaOptionProvider> providers = new CopyOnWriteArrayList<>();

  public static void addJavaOptionProvider(JavaOptionProvider provider) {
    providers.add(provider);
  }

  /** Stand-in only. */
  public static List<JavaOptionProvider> getJavaOptionProviders() {
    return providers;
  }

  /** Stand-in only. */
  public static void clear() {
    providers.clear();
  }
}
