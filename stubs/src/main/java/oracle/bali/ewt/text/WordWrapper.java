// Stand-in for JDeveloper's API (oracle.bali.ewt.text.WordWrapper): wrapping text at word boundaries.
package oracle.bali.ewt.text;

public final class WordWrapper {

  private static final WordWrapper INSTANCE = new WordWrapper();

  private WordWrapper() {
  }

  public static WordWrapper getTextWrapper() {
    return INSTANCE;
  }
}
