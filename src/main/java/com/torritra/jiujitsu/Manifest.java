/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.torritra.jiujitsu;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.torritra.jiujitsu.permission.C2D_MESSAGE";
  }
}
