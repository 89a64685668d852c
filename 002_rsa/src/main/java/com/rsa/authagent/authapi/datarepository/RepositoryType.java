/*
 * Defines fixed repository type constants whose strings come from decodeString;
 * RepositoryFactory.forType compares them by identity.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.AuthSessionFactory;

public class RepositoryType
{
  private final String value;
  public static final RepositoryType FILE_BASED = new RepositoryType(AuthSessionFactory.decodeString("giog"));

  public static final RepositoryType NONE = new RepositoryType(AuthSessionFactory.decodeString(""));

  public static final RepositoryType ALTERNATE = new RepositoryType(AuthSessionFactory.decodeString("NibrlWjb}*Lipi~}"));

  /**
   * Private, so the three constants are the only instances.
   */
  private RepositoryType(String v)
  {
    this.value = v; }

  public String toString() {
    return this.value;
  }
}
