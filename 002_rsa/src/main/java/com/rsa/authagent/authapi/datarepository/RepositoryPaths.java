/*
 * Resolves the base, cache, log and data locations from agent properties and publishes each one to
 * the shared PathRegistry. Each path is checked on disk. A regular file is used as is, and a
 * directory is extended with a file name when that file exists inside it. If the base path cannot
 * be resolved, construction ends with a fatal log entry and a RepositoryException before any key
 * is registered. The cache, log and data paths are registered even when their check fails.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.config.AgentProperties;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;

import java.io.File;

public class RepositoryPaths
{
  private static final String emptyDefault = "";
  private static final String emptyFallback = "";
  private String basePath;
  private String cachePath;
  private String logPath;
  private String dataPath;
  private String extraPathOne;
  private String extraPathTwo;
  private String extraPathThree;
  private String extraPathFour;
  private PathRegistry pathRegistry = PathRegistry.getInstance();

  public RepositoryPaths(AgentProperties properties) throws RepositoryException {
    this.basePath = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));
    this.cachePath = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));
    this.logPath = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));
    this.dataPath = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));

    this.extraPathOne = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));
    this.extraPathTwo = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));
    this.extraPathThree = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));
    this.extraPathFour = properties.getProperty(AuthSessionFactory.decodeString(""), AuthSessionFactory.decodeString(""));

    // StringBuffer lets appendPathSegment extend the path in place; the result is read back with
    // toString.
    StringBuffer builder = new StringBuffer(this.basePath);
    if (!appendPathSegment(builder, AuthSessionFactory.decodeString(""))) {
      AgentLogger.fatal(AuthSessionFactory.decodeString(""));

      // Thrown before any setPath call, so the registry keeps whatever it held before.
      throw new RepositoryException(PathKey.BASE_PATH.getValue() + AuthSessionFactory.decodeString(""));
    }

    this.basePath = builder.toString();
    this.pathRegistry.setPath(PathKey.BASE_PATH, this.basePath);

    builder = new StringBuffer(this.cachePath);
    // The result of the check is not acted on: the path, extended or not, is still registered.
    if (!appendPathSegment(builder, AuthSessionFactory.decodeString(""))) {}
    this.cachePath = builder.toString();
    this.pathRegistry.setPath(PathKey.CACHE_PATH, this.cachePath);

    builder = new StringBuffer(this.logPath);
    if (!appendPathSegment(builder, AuthSessionFactory.decodeString(""))) {}
    this.logPath = builder.toString();
    this.pathRegistry.setPath(PathKey.LOG_PATH, this.logPath);

    builder = new StringBuffer(this.dataPath);
    if (!appendPathSegment(builder, AuthSessionFactory.decodeString(""))) {}
    this.dataPath = builder.toString();
    this.pathRegistry.setPath(PathKey.DATA_PATH, this.dataPath);
  }

  public String getBasePath()
  {
    return this.pathRegistry.getPath(PathKey.BASE_PATH);
  }

  public String getCachePath()
  {
    return this.pathRegistry.getPath(PathKey.CACHE_PATH);
  }

  public String getLogPath()
  {
    return this.pathRegistry.getPath(PathKey.LOG_PATH);
  }

  public String getDataPath()
  {
    return this.pathRegistry.getPath(PathKey.DATA_PATH);
  }

  // When the path names a directory, the given file name is appended to it.
  private boolean appendPathSegment(StringBuffer buffer, String aceConf)
  {
    // Returns false when the path does not exist, or when it is not a regular file and lacks the
    // named file inside it. A regular file passes unchanged. Example: a directory D holding file F
    // becomes D, then File.separator, then F.
    boolean rc = true;

    if (!PathRegistry.fileExists(buffer.toString())) {
      AgentDebugger.traceFlow(buffer + AuthSessionFactory.decodeString(""));
      rc = false;
    }
    else if (!PathRegistry.isRegularFile(buffer.toString())) {
      AgentDebugger.traceFlow(buffer + AuthSessionFactory.decodeString(""));

      // The separator is prefixed once, so the existence check and the append use the same suffix.
      StringBuffer source = new StringBuffer(File.separator);
      source.append(aceConf);
      if (!PathRegistry.fileExists(buffer.toString() + 
        source.toString())) {
        AgentDebugger.traceFlow(AuthSessionFactory.decodeString(""));
        rc = false;
      } else {
        buffer.append(source);
        AgentDebugger.traceFlow(AuthSessionFactory.decodeString("") + buffer);
      }
    }
    return rc;
  }
}
