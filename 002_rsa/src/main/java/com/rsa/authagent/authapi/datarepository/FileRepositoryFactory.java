/*
 * Creates file repositories, either at an explicit path or at the path the shared PathRegistry
 * holds for a key, and each call returns a new instance.
 */
package com.rsa.authagent.authapi.datarepository;

public class FileRepositoryFactory extends RepositoryFactory
{
  public DataRepository createRepositoryAt(String repositoryPath)
  {
    return new FileDataRepository(repositoryPath);
  }

  public DataRepository getRepository(PathKey pathKey) {
    PathRegistry pathRegistry = PathRegistry.getInstance();

    String repositoryPath = pathRegistry.getPath(pathKey);

    return new FileDataRepository(repositoryPath);
  }
}
