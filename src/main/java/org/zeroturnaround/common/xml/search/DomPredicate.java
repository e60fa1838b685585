package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * Selects nodes for {@link DomSearcher}.
 */
public interface DomPredicate {

  boolean matches(Node node);
}
