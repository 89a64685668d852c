package com.rsa.authagent.authapi.datarepository;

public class FileRepositoryFactory extends RepositoryFactory
{
  public DataRepository createRepositoryAt(String repositoryPath)
  {
    DataRepository dataRepository = new FileDataRepository(repositoryPath);

    return dataRepository;
  }

  public DataRepository getRepository(PathKey pathKey) {
    PathRegistry pathRegistry = PathRegistry.getInstance();

    String repositoryPath = pathRegistry.getPath(pathKey);

    DataRepository dataRepository = new FileDataRepository(repositoryPath);

    return dataRepository;
  }
}
