/*
 * Defines the fixed keys for repository locations. The constructor is private, so the four
 * constants are the only instances. PathKey does not override equals, so registry lookups match
 * keys by identity.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.AuthSessionFactory;

public class PathKey
{
  private final String value;
  public static final PathKey BASE_PATH = new PathKey(AuthSessionFactory.decodeString(""));
  public static final PathKey CACHE_PATH = new PathKey(AuthSessionFactory.decodeString(""));
  public static final PathKey LOG_PATH = new PathKey(AuthSessionFactory.decodeString(""));
  public static final PathKey DATA_PATH = new PathKey(AuthSessionFactory.decodeString(""));

  private PathKey(String v) {
    this.value = v;
  }

  public String toString() {
    return this.value;
  }

  public String getValue() {
    return toString();
  }
}
