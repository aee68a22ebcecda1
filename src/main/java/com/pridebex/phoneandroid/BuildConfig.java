package com.pridebex.phoneandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public class BuildConfig {
  public final static String APPLICATION_ID = "com.pridebex.clientandroid";
}
