/*
 * Wraps a JDI thread group. Name, parent, suspend and resume pass straight through, while the
 * child group and thread lists are wrapped so callers stay inside the wrapper layer.
 */
package com.talnolio.jdi;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRThreadGroupReference extends JRObjectReference implements ThreadGroupReference {

  private final static Logger log = Logger.getLogger("tgr");
  
  public JRThreadGroupReference(JRVirtualMachine virtualMachine, ThreadGroupReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ThreadGroupReference underlying() {
    return (ThreadGroupReference) super.underlying();
  }
  
  @Override
  public String name() {
    return underlying().name();
  }

  @Override
  public ThreadGroupReference parent() {
    return underlying().parent();
  }

  @Override
  public void resume() {
    // The name is fetched only when logging is enabled, which saves a call to the target machine
    // otherwise.
    if (log.isEnabled()) log.log("resume thread group " + name());
    underlying().resume();
  }

  @Override
  public void suspend() {
    underlying().suspend();
  }

  @Override
  public List<ThreadGroupReference> threadGroups() {
    return JRWrapper.wrapThreadGroupReferences(jrVirtualMachine(), underlying().threadGroups());
  }

  @Override
  public List<ThreadReference> threads() {
    // Threads pass through VmUtil.filterThreads before wrapping, so this list may be shorter than
    // the underlying one.
    return JRWrapper.wrapThreadReferences(jrVirtualMachine(), VmUtil.filterThreads(underlying().threads()));
  }
}
