package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.bundled.org.apache.commons.lang3.NotImplementedException;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class SDKStatisticsCollectorImpl implements StatisticsCollector {
  private final Set<RedeployStatisticsListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<RedeployStatisticsListener, Boolean>());

  public SDKStatisticsCollectorImpl() {
  }

  @Override
  public void addFrameworkStatisticsItem(String item, String value) {
    throw new MissingImplementation();
  }

  @Override
  public void addFrameworkStatisticsItem(String item, String value, Comparator<String> priority) {
    throw new MissingImplementation();
  }

  @Override
  public void addPropertyStatisticsItem(String item, String value) {
    throw new MissingImplementation();
  }

  @Override
  public void addStatisticsItem(String itemModule, String item, String value) {
    throw new MissingImplementation();
  }

  @Override
  public void addStatisticsItems(String itemModule, final Map<String, String> items) {
    throw new MissingImplementation();
  }

  @Override
  public Map<String, String> getAllPropertyItems() {
    return Collections.emptyMap();
  }

  @Override
  public String getFrameworkItem(String item) {
    throw new MissingImplementation();
  }

  @Override
  public void addItemAddedListener(ItemAddedListener listener) {
    throw new MissingImplementation();
  }

  @Override
  public void removeItemAddedListener(ItemAddedListener listener) {
    throw new MissingImplementation();
  }

  @Override
  public void registerClassloaderForModule(ClassLoader cl, String module) {
    throw new MissingImplementation();
  }

  @Override
  public String getModuleForClassloader(ClassLoader cl) {
    throw new MissingImplementation();
  }

  @Override
  public void addRedeployStatisticsObserver(RedeployStatisticsListener observer) {
    listeners.add(observer);
  }

  @Override
  public void notifyRedeployStatisticsObservers() {
    for (RedeployStatisticsListener l : listeners) {
      l.onRedeployStatisticsEvent(new IdeRedeployStatisticsEvent());
    }
  }

  private static class IdeRedeployStatisticsEvent implements RedeployStatisticsEvent {
    @Override
    public int getTurnaroundTime() {
      return JRebelConfiguration.getDefault().avgRedeployTime().getValueOrDefault();
    }
  }

  private static class MissingImplementation extends NotImplementedException {

    private static final long serialVersionUID = 1L;

    private MissingImplementation() {
      super("Not implemented");
    }

  }

}
