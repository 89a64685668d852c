/*
 * Chooses a factory by type: the file-based type gets a FileRepositoryFactory, and any other type
 * gets null.
 */
package com.rsa.authagent.authapi.datarepository;

public abstract class RepositoryFactory
{
  public abstract DataRepository getRepository(PathKey pathKey);

  public static RepositoryFactory forType(RepositoryType type)
  {
    if (RepositoryType.FILE_BASED == type) {
      return new FileRepositoryFactory();
    }
    return null;
  }
}
