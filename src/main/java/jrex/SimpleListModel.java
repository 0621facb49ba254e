/*
 * List model of column names for the pivot dialogs. updateItems replaces the names and getAll
 * hands back those still in the list, in list order; removeElement comes from DefaultListModel.
 */
package jrex;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;

public class SimpleListModel extends DefaultListModel<String> {

  public void updateItems(Collection<String> items) {
    // clear and addAll each notify the list, so it shows the new names at once.
    clear();
    addAll(items);
  }

  public List<String> getAll() {
    return Collections.list(elements());
  }
}
