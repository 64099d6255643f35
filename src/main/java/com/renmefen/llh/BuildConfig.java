package com.renmefen.llh;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
