package com.melrotix.roadbike;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
