package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;

public class JavaConstants {

  public static final Charset UTF_8 = Charset.forName("UTF-8");
}
