/*
 * Wraps the JDI virtual machine manager, and connector queries pass through unchanged.
 * createVirtualMachine wraps the connection in a ConnectionWrapper and notifies any configured
 * VMConnectionController. It then returns the created machine either as is or wrapped by
 * JRWrapper. The other calls route failures to ExceptionFilter, whose processException result is
 * cast and returned in place of a value.
 */
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.ConnectionWrapper;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.io.IOException;
import java.util.List;

public class JRVirtualMachineManager implements VirtualMachineManager {
  
  private final static Logger logger = Logger.getLogger("VMManager");
  
  private final VirtualMachineManager underlying;

  public JRVirtualMachineManager(VirtualMachineManager underlying) {
    this.underlying = underlying;
    // Wrapping a manager that is already a wrapper is refused, so each call passes through the
    // wrapper layer only once.
    if (JRWrapper.isWrapped(underlying)) {
      throw new IllegalArgumentException("double wrapping");
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#allConnectors()
   */
  @Override
  public List<Connector> allConnectors() {
    return underlying.allConnectors();
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#attachingConnectors()
   */
  @Override
  public List<AttachingConnector> attachingConnectors() {
    return underlying.attachingConnectors();
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#connectedVirtualMachines()
   */
  @Override
  public List<VirtualMachine> connectedVirtualMachines() {
    // Connected machines are wrapped here, even though createVirtualMachine can return some of
    // them unwrapped.
    return JRWrapper.wrapVirtualMachines(underlying.connectedVirtualMachines());
  }

  private Connection wrapConnection(Connection connection) {
    VMConnectionController controller = Configuration.getInstance().getVMConnectionController();

    Connection result = connection;
    // A connection that is already wrapped is returned as is, so the controller is not notified
    // twice for it.
    if (result instanceof ConnectionWrapper) return result;

    // The controller may be null here; the callback below runs only when one is configured.
    result = new ConnectionWrapper(controller, result);

    if (controller != null) {
      controller.onConnectionWrapped(result, connection);
    }

    return result;
  }

  private void afterVMCreation(VirtualMachine vm, Connection con) {
    VMConnectionController controller = Configuration.getInstance().getVMConnectionController();
    if (controller != null) {
      controller.onVirtualMachineCreated(vm, con);
    }
  }
  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#createVirtualMachine(com.sun.jdi.connect.spi.Connection, java.lang.Process)
   */
  @Override
  public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    try {
      Connection wrappedConnection = wrapConnection(connection);
      // A null process selects the single-argument overload, which is how the one-argument
      // createVirtualMachine reuses this method.
      VirtualMachine nonwrappedJVM =
              process == null
              ?underlying.createVirtualMachine(wrappedConnection)
              :underlying.createVirtualMachine(wrappedConnection, process);
      
      // The controller receives the raw virtual machine and the wrapped connection, before any
      // decision about wrapping.
      afterVMCreation(nonwrappedJVM, wrappedConnection);
      logger.log("Detected JVM class : " + nonwrappedJVM.getClass().getName());
      boolean notRebelVm = VmUtil.isNotRebelVm(nonwrappedJVM);

      // Boolean.getBoolean is true only when the system property equals true, ignoring case. An
      // unset property therefore leaves machines flagged by VmUtil.isNotRebelVm unwrapped.
      if (notRebelVm && !Boolean.getBoolean("jrebel.di.force.wrap.vm")) {
        // not wrapped unless wrapping is forced via the system property
        return nonwrappedJVM;
      }
      return JRWrapper.wrap(nonwrappedJVM);
    } catch (IOException ex) {
      // I/O failures are logged and then rethrown unchanged, so callers see the connector's own
      // exception.
      ExceptionFilter.logException(this, ex);
      // rethrow the original exception
      throw ex;
    } catch (RuntimeException thr) {
      // Runtime failures go to ExceptionFilter.processException, and its result is cast to
      // VirtualMachine. Any exception that processException throws propagates to the caller.
      return (VirtualMachine)ExceptionFilter.processException(this, thr);
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#createVirtualMachine(com.sun.jdi.connect.spi.Connection)
   */
  @Override
  public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
    return createVirtualMachine(connection, null);
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#defaultConnector()
   */
  @Override
  public LaunchingConnector defaultConnector() {
    // Unlike createVirtualMachine, this and the accessors below catch every Throwable, errors
    // included.
    try {
      return underlying.defaultConnector();
    } catch (Throwable thr) {
      return (LaunchingConnector)ExceptionFilter.processException(this, thr);
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#launchingConnectors()
   */
  @Override
  public List<LaunchingConnector> launchingConnectors() {
    try {
      return underlying.launchingConnectors();
    } catch (Throwable thr) {
      return (List<LaunchingConnector>)ExceptionFilter.processException(this, thr);
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#listeningConnectors()
   */
  @Override
  public List<ListeningConnector> listeningConnectors() {
    try {
      return underlying.listeningConnectors();
    } catch (Throwable thr) {
      return (List<ListeningConnector>)ExceptionFilter.processException(this, thr);
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#majorInterfaceVersion()
   */
  @Override
  public int majorInterfaceVersion() {
    try {
      return underlying.majorInterfaceVersion();
    } catch (Throwable thr) {
      // The filter's result is unboxed from Integer to the int return type.
      return (Integer)ExceptionFilter.processException(this, thr);
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.VirtualMachineManager#minorInterfaceVersion()
   */
  @Override
  public int minorInterfaceVersion() {
    try {
      return underlying.minorInterfaceVersion();
    } catch (Throwable thr) {
      return (Integer)ExceptionFilter.processException(this, thr);
    }
  }

}
