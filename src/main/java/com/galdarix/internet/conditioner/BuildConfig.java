package com.galdarix.internet.conditioner;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
