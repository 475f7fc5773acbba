/*
 * Declares a click-callback interface that takes an item position.
 */
package com.welsabex.android.joinrooms.adapters;

public class ListItem {

  public interface ItemClickListener {

    void onClick(int position);
  }
}
