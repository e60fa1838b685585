/*
 * Records preference edits as deferred operations and later replays them, in the order they were
 * added, on a copy of a key-to-bytes map. Each builder method appends one operation and returns
 * this same instance for chaining, and the typed put methods first encode their value to bytes
 * through PreferenceConverter. A conditional put throws TransactionAbortedException when the
 * current bytes differ from the expected ones, which stops the replay so the caller gets no result
 * map.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesTransaction {

  private final List<Operation> operationList = new ArrayList<PreferencesTransaction.Operation>();

  public Map<String, byte[]> apply(Map<String, byte[]> state)
      throws TransactionAbortedException {
    // Working on a copy keeps the caller's map unchanged, including when an operation aborts
    // partway through the list.
    final Map<String, byte[]> copy = new HashMap<String, byte[]>(state);
    for (Operation op : operationList)
      op.apply(copy);
    return copy;
  }

  public PreferencesTransaction put(String key, String expectedOldValue, String newValue) {
    return putBytes(key, PreferenceConverter.encodeString(expectedOldValue), PreferenceConverter.encodeString(newValue));
  }

  public PreferencesTransaction put(String key, String newValue) {
    return putBytes(key, PreferenceConverter.encodeString(newValue));
  }

  public PreferencesTransaction putLong(String key, long newValue) {
    return putBytes(key, PreferenceConverter.encodeLong(newValue));
  }

  public PreferencesTransaction putInt(String key, int newValue) {
    return putBytes(key, PreferenceConverter.encodeInt(newValue));
  }

  public PreferencesTransaction putBool(String key, boolean newValue) {
    return putBytes(key, PreferenceConverter.encodeBool(newValue));
  }

  public PreferencesTransaction putBytes(final String key,
                                         final byte[] expectedOldValue,
                                         final byte[] newValue) {
    operationList.add(new Operation() {

      public void apply(Map<String, byte[]> map) throws TransactionAbortedException {
        // Arrays.equals treats two nulls as equal, so a null expected value requires the key to be
        // absent or mapped to null; for example, expected null with the key present aborts.
        if (!Arrays.equals(map.get(key), expectedOldValue))
          throw new TransactionAbortedException(key);
        map.put(key, newValue);
      }
    });
    return this;
  }

  public PreferencesTransaction putBytes(final String key, final byte[] newValue) {
    operationList.add(new Operation() {

      public void apply(Map<String, byte[]> map) {
        map.put(key, newValue);
      }
    });
    return this;
  }

  public PreferencesTransaction putAll(final Map<String, byte[]> map) {
    operationList.add(new Operation() {

      // The given map is read when the transaction is applied, not here, so changes made to it
      // before then are included; its entries overwrite existing ones.
      public void apply(Map<String, byte[]> currentMap) throws TransactionAbortedException {
        currentMap.putAll(map);
      }
    });
    return this;
  }

  public PreferencesTransaction remove(final String key) {
    operationList.add(new Operation() {

      public void apply(Map<String, byte[]> map) {
        map.remove(key);
      }
    });
    return this;
  }

  /**
   * Entries written by earlier operations in this transaction are removed too; only later
   * operations add back to the map.
   */
  public PreferencesTransaction clear() {
    operationList.add(new Operation() {

      public void apply(Map<String, byte[]> map) throws TransactionAbortedException {
        map.clear();
      }
    });
    return this;
  }

  public boolean isTransactionEmpty() {
    return operationList.isEmpty();
  }

  /**
   * One deferred edit, run against the working copy in apply.
   */
  private static interface Operation {

    void apply(Map<String, byte[]> map) throws TransactionAbortedException;
  }

  /**
   * Unchecked, so callers of apply are not forced to catch it.
   */
  public static class TransactionAbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransactionAbortedException(String key) {
      super("current value != expected: " + key);
    }
  }
}
