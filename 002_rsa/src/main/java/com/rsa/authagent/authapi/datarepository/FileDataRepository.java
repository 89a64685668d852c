/*
 * Backs the byte store with a single file whose path is fixed at construction. Each call opens and
 * closes its own stream, so no state carries over between calls. Missing files, security denials
 * and I/O errors all surface as RepositoryException.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDataRepository
  implements DataRepository
{
  private File file;
  public static byte[] EMPTY = new byte[0];

  public FileDataRepository(String filePath)
  {
    this.file = new File(filePath);
  }

  /**
   * Sizes the array from File.length and issues a single read; a file longer than
   * Integer.MAX_VALUE bytes is refused.
   */
  public byte[] readBytes()
    throws RepositoryException
  {
    FileInputStream fis = null;
    byte[] bytes = null;
    try
    {
      fis = new FileInputStream(this.file);
      long size = this.file.length();

      if (size > Integer.MAX_VALUE) {
        throw new RepositoryException(
          AuthSessionFactory.decodeString("") + 
          this.file.getName());
      }

      bytes = new byte[(int)size];
      fis.read(bytes);
      fis.close();

      return bytes;
    }
    catch (FileNotFoundException fnfe) {
      throw new RepositoryException(fnfe.getMessage());
    } catch (SecurityException se) {
      throw new RepositoryException(se.getMessage());
    } catch (IOException ioe) {
      AgentDebugger.trace(ioe.getMessage());
      throw new RepositoryException(ioe.getMessage());
    }
  }

  /**
   * Returns the count from a single read: -1 for an empty file, otherwise at most buffer.length. A
   * longer file is cut to the buffer's size.
   */
  public int readInto(byte[] buffer)
    throws RepositoryException
  {
    FileInputStream fis = null;
    int size = -1;
    try
    {
      fis = new FileInputStream(this.file);

      size = fis.read(buffer);
      fis.close();

      return size;
    }
    catch (FileNotFoundException fnfe) {
      throw new RepositoryException(fnfe.getMessage());
    } catch (SecurityException se) {
      throw new RepositoryException(se.getMessage());
    } catch (IOException ioe) {
      AgentDebugger.trace(ioe.getMessage());
      throw new RepositoryException(ioe.getMessage());
    }
  }

  /**
   * FileOutputStream creates or truncates the file, so each write replaces the whole contents.
   */
  public void write(byte[] bytes)
    throws RepositoryException
  {
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(this.file);
      fos.write(bytes);
      fos.close();
    } catch (FileNotFoundException fnfe) {
      throw new RepositoryException(fnfe.getMessage());
    } catch (SecurityException se) {
      throw new RepositoryException(se.getMessage());
    } catch (IOException ioe) {
      throw new RepositoryException(ioe.getMessage());
    }
  }

  /**
   * File.lastModified returns 0 when the file does not exist or cannot be read.
   */
  public long lastModified() {
    return this.file.lastModified();
  }
}
