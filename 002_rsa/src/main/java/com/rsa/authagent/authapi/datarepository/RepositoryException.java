/*
 * Signals a repository failure; a cause passed to the Throwable constructor is kept in its own
 * field and returned by getCause.
 */
package com.rsa.authagent.authapi.datarepository;

public class RepositoryException extends Exception
{
  private Throwable cause;

  public RepositoryException()
  {
  }

  public RepositoryException(String message)
  {
    super(message);
  }

  public RepositoryException(Throwable cause) {
    this.cause = cause;
  }
  public Throwable getCause() {
    return this.cause;
  }
}
