package com.torritra.interfaces;

/**
 * Listener to provide Issue Updates
 */
public interface OnParseListener {
  /**
   * Notifies the caller after retrieving the feed.
   */
  public void onParseComplete();
}
