/*
 * Enumerates three agent choices, each tied to a stored string that toSelection maps back to its
 * constant.
 */
package com.talnolio.jrebel.ide.jdev.preferences;

public enum AgentSelection
{
  GRIFFIN("embeddedJRebel"), 
  LEGACY("legacyJRebel"),
  OTHER("other");

  final String name;

  private AgentSelection(String name) {
    this.name = name; }

  static AgentSelection toSelection(String name)
  {
    for (AgentSelection sel : values()) {
      if (sel.name.equals(name)) {
        return sel;
      }
    }
    // Unknown or null names fall back to GRIFFIN.
    return GRIFFIN;
  }
}
