/*
 * Plain mutable holder for six settings; each getter returns the stored reference and each setter
 * stores the given one without checks or copying, so the replacements list stays shared with
 * whichever caller set it.
 */
package jrex;

import java.util.List;

public class Expressions {

  private String capture;
  private String format;
  private String blanks;
  /**
   * Boxed, so it reads null until set, and unboxing it before then throws.
   */
  private Boolean blanksEnabled;
  private String prefix;
  private List<Pair> replacements;

  public String getCapture() {
    return capture;
  }

  public void setCapture(String capture) {
    this.capture = capture;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getBlanks() {
    return blanks;
  }

  public void setBlanks(String blanks) {
    this.blanks = blanks;
  }

  public Boolean getBlanksEnabled() {
    return blanksEnabled;
  }

  public void setBlanksEnabled(Boolean blanksEnabled) {
    this.blanksEnabled = blanksEnabled;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public List<Pair> getReplacements() {
    return replacements;
  }

  public void setReplacements(List<Pair> replacements) {
    this.replacements = replacements;
  }
}
