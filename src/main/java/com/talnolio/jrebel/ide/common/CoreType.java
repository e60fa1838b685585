package com.talnolio.jrebel.ide.common;

/**
 * The kind of JRebel agent core: the JRebel 6+ agent or the legacy one.
 */
public enum CoreType {
  JREBEL6,
  LEGACY
}
