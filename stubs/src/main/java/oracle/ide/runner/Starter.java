// Stand-in for JDeveloper's API (oracle.ide.runner.Starter): what starts a process of the IDE.
package oracle.ide.runner;

public abstract class Starter {
}
