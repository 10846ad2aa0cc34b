package com.torritra.interfaces;

/**
 * Listener to provide Purchase Updates
 */
public interface OnPurchaseListener {
  /**
   * Called with the outcome of a purchase attempt.
   */
  public void onPurchaseComplete(String result);

  /**
   * Called with the outcome of restoring earlier purchases.
   */
  public void onRestoreComplete(String result);
}
