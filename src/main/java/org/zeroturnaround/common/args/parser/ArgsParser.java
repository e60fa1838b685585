/*
 * Splits a command-line string into arguments, keeping each one's value and the start and end
 * offsets of its text in the input, so callers can cut an argument out in place. The static parse
 * method runs one private instance over the input a character at a time. That pass tracks quote
 * and property state and collects arguments and whitespace runs. It then reduces the runs to the
 * separator that callers use when inserting arguments.
 */
package org.zeroturnaround.common.args.parser;

import java.util.ArrayList;

@SuppressWarnings("null")
public class ArgsParser {
  public static class ArgWithWhitespace {
    public final int start;
    public int end;
    public final String value;
    
    public ArgWithWhitespace(int start, int end, String value) {
      this.start = start;
      this.end = end;
      this.value = value;
    }
  }
  
  public static class ParsedArgs {
    public final ArgWithWhitespace[] args;
    public final String separator;
    
    public ParsedArgs(ArgWithWhitespace[] args, String separator) {
      this.args = args;
      this.separator = separator;
    }
  }
  
  private final ArrayList<ArgWithWhitespace> args = new ArrayList<ArgWithWhitespace>();
  
  private final String input;
  private final int len;
  private boolean propertySupport;
  private ArgsParser(String input, boolean propertySupport) {
    this.input = input; 
    this.propertySupport = propertySupport;
    this.len = input.length(); 
  }
  
  public static ParsedArgs parse(String input) {
    return parse(input, false);
  }
  
  public static ParsedArgs parse(String input, boolean propertyPatternSupport) {
    ArgsParser parser = new ArgsParser(input, propertyPatternSupport);
    parser.parseArgList();
    
    // If every whitespace run matched, the first run is kept; otherwise it is kept only if it
    // contains a line break, else one space is used; e.g. runs "  " and " " give " ", and input
    // with no whitespace keeps " ".
    String separator = parser.allWsSame 
          ? parser.wsFirst
          : parser.wsFirst.contains("\n") ? parser.wsFirst : " ";
    
    return new ParsedArgs(parser.args.toArray(new ArgWithWhitespace[parser.args.size()]), separator);
  }
  
  private String wsFirst = " ";
  private boolean allWsSame = true;

  private StringBuilder ws = new StringBuilder();
  private int argS = 0;
  private StringBuilder arg = new StringBuilder();
  private int loc = 0;
  
  private char cur = 0;
  private boolean inQuotes = false;
  private boolean inProperty = false; // e.g: ${JAVA_HOME} etc. in Maven POMs
  
  private void parseArgList() {
    while (loc < input.length()) {
      int curPos = loc;
      read();
      
      // flush whitespace
      if (!Character.isWhitespace(cur) && ws.length() > 0) {
        String wsCur = ws.toString();
        if (" ".equals(wsFirst)) {
          wsFirst = wsCur;
        } else if (!wsFirst.equals(wsCur)) {
          allWsSame = false;
        }
        ws = new StringBuilder(); //TODO: introduce StringBuilder pool
      }
      // handle properties with whitespace, e.g. ${JAVA_HOME} in Maven POMs
      if (propertySupport) {
        // With property support on, whitespace between ${ and } does not split, so ${a b} stays
        // one argument.
        if (cur == '$' && peek() == '{') {
          inProperty = true;
        }
        if (cur == '}') {
          inProperty = false;
        }
      }
      
      // handle quoting inside doublequotes
      // e.g.: java -cp "/some/path;/some \"quoted\" path". 
      if (cur == '\\' && peek() == '"') {
        // Consumes the escaped quote so cur becomes the quote and is appended literally below; the
        // backslash is dropped.
        read();
      } else if (cur == '"' && !inQuotes) {
        // open quotes
        inQuotes = true;
        // Quote characters are not appended, so values hold unquoted text while the offsets still
        // span the quotes.
        continue;
      } else if (cur == '"' && inQuotes) {
        // close quotes
        inQuotes = false;
        continue;
      } else if (Character.isWhitespace(cur) && !inQuotes && !inProperty) {
        if (arg.length() > 0) {
          // end is loc, one past this whitespace character, so the span takes it in; for "-a  -b",
          // -a is added as [0,3).
          args.add(new ArgWithWhitespace(argS, loc, arg.toString()));
          arg = new StringBuilder();
        } else if (!args.isEmpty()) {
          // Further whitespace extends the previous argument's end (to [0,4) in that example), so
          // spans cover the whole gap, while leading whitespace belongs to no span.
          args.get(args.size() - 1).end = loc;
        }
        ws.append(cur);
        continue;
      }
      
      if (arg.length() == 0) {
        argS = curPos;
        if (inQuotes) {
          // The opening quote was skipped, so the start moves back one to cover it; in a "b c" the
          // argument spans [2,7), not [3,7).
          argS--;
        }
      }
      arg.append(cur);
    }
    
    if (arg.length() > 0) {
      args.add(new ArgWithWhitespace(argS, loc, arg.toString()));
    }
  }
  
  private char read() {
    cur = peek();
    loc++;
    return cur;
  }

  private char peek() {
    if (loc < len) {
      return input.charAt(loc);
    } else {
      return 0;
    }
  }

  public static String unquote(String arg) {
    // Strips one pair of enclosing quotes; a lone " is returned as is, since it both starts and
    // ends with a quote.
    if (arg.startsWith("\"") && arg.endsWith("\"") && !"\"".equals(arg)) {
      return arg.substring(1, arg.length() - 1);
    } else {
      return arg;
    }
  }
}
