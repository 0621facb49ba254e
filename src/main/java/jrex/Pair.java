/*
 * One row of the Search/Replace panel: a search pattern and the replacement that goes in its
 * place. Saved and loaded as part of Expressions.
 */
package jrex;

public class Pair {

  private final String search;
  private final String replacement;

  public Pair(String search, String replacement) {
    this.search = search;
    this.replacement = replacement;
  }

  public String getSearch() {
    return search;
  }

  public String getReplacement() {
    return replacement;
  }
}
