package org.zeroturnaround.javarebel;

import java.util.Comparator;
import java.util.Map;

/**
 * Collects usage statistics items and tells listeners about them and about redeploys.
 */
public interface StatisticsCollector {

  void addFrameworkStatisticsItem(String item, String value);

  void addFrameworkStatisticsItem(String item, String value, Comparator<String> priority);

  void addPropertyStatisticsItem(String item, String value);

  void addStatisticsItem(String itemModule, String item, String value);

  void addStatisticsItems(String itemModule, Map<String, String> items);

  Map<String, String> getAllPropertyItems();

  String getFrameworkItem(String item);

  void addItemAddedListener(ItemAddedListener listener);

  void removeItemAddedListener(ItemAddedListener listener);

  void registerClassloaderForModule(ClassLoader cl, String module);

  String getModuleForClassloader(ClassLoader cl);

  void addRedeployStatisticsObserver(RedeployStatisticsListener observer);

  void notifyRedeployStatisticsObservers();

  /** Hears the items of one type (module) as they are added. */
  interface ItemAddedListener {
    void itemAdded(String key, String value);

    String getType();
  }

  interface BulkItemAddedListener extends ItemAddedListener {
    void itemsAdded(Map<String, String> items);
  }

  interface RedeployStatisticsEvent {
    int getTurnaroundTime();
  }

  interface RedeployStatisticsListener {
    void onRedeployStatisticsEvent(RedeployStatisticsEvent event);
  }
}
