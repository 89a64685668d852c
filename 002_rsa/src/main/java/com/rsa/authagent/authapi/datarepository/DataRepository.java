package com.rsa.authagent.authapi.datarepository;

public abstract interface DataRepository
{
  public abstract byte[] readBytes()
    throws RepositoryException;

  public abstract int readInto(byte[] buffer)
    throws RepositoryException;

  public abstract void write(byte[] bytes)
    throws RepositoryException;

  public abstract long lastModified();
}
