package com.talnolio.jrebel.remoting.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * A rebel.xml web link: the directories whose files are served under the target path.
 */
public class Link {

  public String target;
  public List<Dir> dirs = new ArrayList<Dir>();
}
