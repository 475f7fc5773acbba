/*
 * Realm model for a server URL the user entered, stored as name with addedAt in milliseconds;
 * LoginServerActivity writes one per accepted continue and sorts by addedAt for suggestions.
 */
package com.welsabex.android.login;

import io.realm.RealmObject;

public class ServerUrl extends RealmObject {

  private String name;     // server url

  private long addedAt;   // time when added

  // ----- GETTERS AND SETTERS -----

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getAddedAt() {
    return addedAt;
  }

  public void setAddedAt(long addedAt) {
    this.addedAt = addedAt;
  }
}
