/*
 * Abstracts a byte store that can be read whole or into a buffer, overwritten, and asked for its
 * modification time.
 */
package com.rsa.authagent.authapi.datarepository;

public interface DataRepository
{
  public byte[] readBytes()
    throws RepositoryException;

  public int readInto(byte[] buffer)
    throws RepositoryException;

  public void write(byte[] bytes)
    throws RepositoryException;

  public long lastModified();
}
