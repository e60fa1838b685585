package org.zeroturnaround.common.args.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The JVM-argument parsing that the launching code rests on when it merges JRebel's arguments. */
public class ArgsParserTest {

  private static String[] values(ArgsParser.ParsedArgs parsed) {
    String[] result = new String[parsed.args.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = parsed.args[i].value;
    }
    return result;
  }

  @Test
  public void quotedArgumentWithSpacesStaysOneArgument() {
    // Two spaces still separate just two arguments, and the quotes are dropped from the value.
    ArgsParser.ParsedArgs parsed = ArgsParser.parse("-Xmx1g  \"-Dfoo=a b\" -agentpath:/x/y.so");
    assertEquals(3, parsed.args.length);
    assertEquals("-Dfoo=a b", values(parsed)[1]);
    assertEquals("-agentpath:/x/y.so", values(parsed)[2]);
  }

  @Test
  public void newlineSeparatedArgumentsKeepTheirSeparator() {
    ArgsParser.ParsedArgs parsed = ArgsParser.parse("-Da=1\n-Db=2\n-Dc=3");
    assertEquals(3, parsed.args.length);
    // The separator is taken from the input, here a newline rather than a space, so merged
    // arguments keep the same layout.
    assertEquals("\n", parsed.separator);
  }
}
