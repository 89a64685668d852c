/*
 * Holds a process-wide map from path keys to path strings; RepositoryPaths fills it and the
 * repository factories read from it.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class PathRegistry
{
  private static final PathRegistry instance = new PathRegistry();
  /**
   * The map is static and a Hashtable, so every caller shares one synchronized table.
   */
  private static Map registry = new Hashtable();

  public static PathRegistry getInstance() {
    return instance;
  }
  private PathRegistry() {
  }

  public void setPath(PathKey key, String path) {
    registry.put(key, path);
  }

  /**
   * A key that was never registered yields a fixed default string rather than null.
   */
  public String getPath(PathKey key) {
    if (registry.containsKey(key)) {
      return (String)registry.get(key);
    }
    return AuthSessionFactory.decodeString("");
  }

  public boolean isEmpty() {
    return registry.isEmpty();
  }

  public boolean hasPath(PathKey key) {
    if (!isEmpty()) {
      return registry.containsKey(key);
    }
    return false;
  }

  /**
   * File.isFile is false for directories, for other non-regular entries and for missing paths.
   */
  public static boolean isRegularFile(String filePath) {
    File file = new File(filePath);
    return file.isFile();
  }

  public void removePath(PathKey key) {
    registry.remove(key);
  }

  public static boolean fileExists(String filePath) {
    File file = new File(filePath);
    return file.exists();
  }
}
