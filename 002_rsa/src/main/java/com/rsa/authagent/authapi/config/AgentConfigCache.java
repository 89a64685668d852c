/*
 * Keeps one process-wide cache of agent settings: a 16-byte secret stored encrypted in a
 * file-based data repository, the local host identity, and an offset between the local and server
 * clocks. The private constructor builds the cipher key, opens the repository, resolves the host
 * name and addresses, then forces a first reload. The getters for the secret, local address and
 * properties each call reload(false). That call rereads everything when the repository file is
 * newer than the last load or the refresh interval has passed. setSecret encrypts and writes the
 * secret, then copies it into the cache, and callers only ever receive clones of it.
 */
package com.rsa.authagent.authapi.config;

import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.ciphers.CipherFactory;
import com.rsa.authagent.authapi.datarepository.DataRepository;
import com.rsa.authagent.authapi.datarepository.PathKey;
import com.rsa.authagent.authapi.datarepository.RepositoryException;
import com.rsa.authagent.authapi.datarepository.RepositoryFactory;
import com.rsa.authagent.authapi.datarepository.RepositoryType;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

public class AgentConfigCache
{
  /**
   * Refresh interval, in seconds, used when the property is missing or not a number;
   * loadRefreshInterval clamps any value into the range 5 to 86400 seconds.
   */
  private static final long DEFAULT_REFRESH_SECONDS = 600L;
  private static final long MAX_REFRESH_SECONDS = 86400L;
  private static final long MIN_REFRESH_SECONDS = 5L;
  /**
   * Size of the repository block; readSecret accepts only a read of exactly this many bytes.
   */
  private static final int BUFFER_SIZE = 512;
  /**
   * Position of the encrypted secret inside the block; in a written block every other byte is
   * random filler.
   */
  private static final int SECRET_OFFSET = 64;
  private static final int SECRET_LENGTH = 16;
  /**
   * Once an offset is set, server time updates that move it by less than this (30 000 ms) are
   * ignored.
   */
  private static final long STALE_INTERVAL_MILLIS = 30000L;

  /**
   * Created lazily by the synchronized getInstance.
   */
  private static AgentConfigCache instance = null;

  /**
   * Plain secret, null until one is read or set; cacheSecret allocates it once and afterwards
   * overwrites it in place.
   */
  private byte[] secret = null;

  private String hostName = null;
  private InetAddress localAddress = null;
  private InetAddress[] addresses = null;

  /**
   * Eight-byte cipher key, built by initKey before the first repository read.
   */
  private byte[] key = null;

  /**
   * Wall-clock millis of the last reload, compared with the repository file's modification time.
   */
  private long lastLoadTime;
  /**
   * Milliseconds between timed reloads, recomputed from the properties on every reload.
   */
  private long refreshInterval;
  private AgentProperties properties;

  /**
   * Server time minus local time, in millis; zero until setClockOffset first runs.
   */
  private long clockOffset = 0L;
  /**
   * Turns true on the first clock offset, not at construction.
   */
  private boolean initialized = false;

  private RepositoryFactory repositoryFactory = null;
  private DataRepository repository = null;

  public static synchronized AgentConfigCache getInstance()
  {
    if (instance == null) {
      instance = new AgentConfigCache();
    }

    return instance;
  }

  public boolean hasSecret()
  {
    return this.secret != null;
  }

  /**
   * Reloads if due, then returns a copy so callers cannot change the cache; returns null when no
   * secret has been read or set.
   */
  public byte[] getSecret()
  {
    reload(false);

    byte[] secret = null;

    if (hasSecret()) {
      secret = this.secret.clone();
    }

    return secret;
  }

  public InetAddress getLocalAddress()
  {
    reload(false);
    return this.localAddress;
  }

  public AgentProperties getProperties() {
    reload(false);
    return this.properties;
  }

  private long getClockOffset()
  {
    return this.clockOffset;
  }

  /**
   * Takes the first offset unconditionally, then only offsets that differ by at least 30 000 ms.
   * Example: with 1 000 stored, 20 000 differs by 19 000 and is ignored, while 40 000 differs by
   * 39 000 and replaces it.
   */
  private void setClockOffset(long offset)
  {
    if ((!this.initialized) || (Math.abs(this.clockOffset - offset) >= STALE_INTERVAL_MILLIS)) {
      this.initialized = true;
      this.clockOffset = offset;
    }
  }

  public long getAdjustedTimeMillis() throws AuthAgentException
  {
    return getClockOffset() + System.currentTimeMillis();
  }

  public int getAdjustedTimeSeconds() throws AuthAgentException
  {
    // Integer division drops the milliseconds, so 12 345 ms gives 12.
    return (int)(getAdjustedTimeMillis() / 1000L);
  }

  public synchronized void setServerTimeSeconds(int seconds)
  {
    // Multiplies in long arithmetic, so a large second count does not overflow int before the
    // conversion.
    setServerTimeMillis(seconds * 1000L);
  }

  private void setServerTimeMillis(long millis) {
    setClockOffset(millis - System.currentTimeMillis());
  }

  /** key of the default file: true defers the first request of a session to its first check */
  public static final String DEFERRED_START_KEY = "agent.deferredStart";
  /** key of the default file: true lets a failed lock request fail the lock call */
  public static final String LOCK_STRICT_KEY = "agent.lockStrict";

  /**
   * Goes through getProperties, so it may trigger a reload; any value other than a
   * case-insensitive true after trimming, including a missing key, yields false.
   */
  public boolean isDeferredStart()
  {
    return Boolean.valueOf(getProperties().getProperty(DEFERRED_START_KEY, "false").trim()).booleanValue();
  }

  public boolean isLockStrict()
  {
    return Boolean.valueOf(getProperties().getProperty(LOCK_STRICT_KEY, "false").trim()).booleanValue();
  }

  /**
   * Reads hostName directly but goes through getLocalAddress, which may reload; the interval is
   * shown in whole seconds.
   */
  public String getDescription()
  {
    return "agent " + this.hostName + " at " + getLocalAddress() + ", settings refreshed every "
      + this.refreshInterval / 1000L + " s";
  }

  public InetAddress[] getAddresses() {
    return this.addresses;
  }

  /**
   * Null input or any length other than 16 is dropped silently. A failed write is only logged and
   * the secret is still cached, so it stays in memory even though the file was not updated.
   */
  public synchronized void setSecret(byte[] secret)
  {
    if ((secret == null) || (secret.length != SECRET_LENGTH)) {
      return;
    }

    if (!writeSecret(secret)) {
      AgentLogger.warn(AuthSessionFactory.decodeString(""));
    }

    cacheSecret(secret);
  }

  /**
   * A repository file modified after the last load forces a full reload; otherwise a reload
   * happens only once refreshInterval millis have passed. A failed secret read leaves any earlier
   * cached secret in place.
   */
  public synchronized void reload(boolean force)
  {
    // File.lastModified gives 0 for a missing file, so a missing file never forces a reload on its
    // own.
    long modified = this.repository.lastModified();

    if (this.lastLoadTime < modified) {
      force = true;
    }

    if ((force) || (System.currentTimeMillis() - this.lastLoadTime >= this.refreshInterval))
    {
      properties = new AgentProperties();

      AgentDebugger.loadAgentProperties(properties);
      AgentLogger.loadAgentProperties(properties);

      loadRefreshInterval(properties);

      byte[] secret = readSecret(properties);

      if (secret == null) {
        AgentDebugger.trace(AuthSessionFactory.decodeString(""));
      } else {
        cacheSecret(secret);
        // Wipes the local copy, since cacheSecret has already cloned or copied it into the cache.
        Arrays.fill(secret, (byte)0);
      }

      this.localAddress = resolveLocalAddress(properties);
      if (this.localAddress == null) {
        AgentDebugger.trace(AuthSessionFactory.decodeString(""));
      }

      // Stamped last, so the next timed reload counts from the end of this one.
      this.lastLoadTime = System.currentTimeMillis();
    }
  }

  public boolean isInitialized() {
    return this.initialized;
  }

  /**
   * The repository must exist before reload(true) calls lastModified, and initKey must run before
   * readSecret decrypts with the key. If the host lookup fails, hostName and addresses stay null
   * and the reload still runs.
   */
  private AgentConfigCache()
  {
    initKey();

    this.repositoryFactory = RepositoryFactory.forType(RepositoryType.FILE_BASED);

    this.repository = this.repositoryFactory.getRepository(PathKey.DATA_PATH);

    try
    {
      this.localAddress = InetAddress.getLocalHost();
      this.hostName = this.localAddress.getCanonicalHostName();

      AgentDebugger.traceFlow(AuthSessionFactory.decodeString("") + this.hostName);

      // Collects every address registered for the canonical host name.
      this.addresses = InetAddress.getAllByName(this.hostName);
    } catch (UnknownHostException uhe) {
      AgentDebugger.trace(AuthSessionFactory.decodeString("") + uhe.getMessage());
    }

    reload(true);
  }

  // Builds the key protecting the stored secret by XOR-ing two 64-bit values.
  private void initKey()
  {
    int k0 = -2024580025;
    int k1 = -1235128461;
    int k2 = 819082728;
    int k3 = 98829008;

    // The high int is shifted into the top 32 bits and the low int is added; both low ints here
    // are positive, so nothing borrows from the high half.
    long key0 = ((long) k0 << 32) + k2;

    byte[] keyBytes = new byte[8];
    ByteBuffer byteBuffer = ByteBuffer.wrap(keyBytes);
    // ByteBuffer writes big-endian by default, so the high int fills bytes 0 to 3.
    byteBuffer.putLong(key0);

    long key1 = ((long) k1 << 32) + k3;

    byte[] maskBytes = new byte[8];
    ByteBuffer byteBuffer2 = ByteBuffer.wrap(maskBytes);
    byteBuffer2.putLong(key1);

    for (int i = 0; i < keyBytes.length; i++) {
      keyBytes[i] = (byte)(keyBytes[i] ^ maskBytes[i]);
    }

    this.key = keyBytes.clone();

    // Only the clone survives; the working arrays are zeroed.
    Arrays.fill(keyBytes, (byte)0);
    Arrays.fill(maskBytes, (byte)0);
  }

  /**
   * Returns the address found at construction unless a property names another host; a name that
   * cannot be resolved is traced and the earlier address kept.
   */
  private InetAddress resolveLocalAddress(AgentProperties properties)
  {
    InetAddress local = this.localAddress;

    String name = properties.getProperty(AuthSessionFactory.decodeString(""));

    if (name != null) {
      try {
        local = InetAddress.getByName(name);
      } catch (UnknownHostException uhe) {
        AgentDebugger.trace(AuthSessionFactory.decodeString("") + uhe.getMessage());
      }
    }

    return local;
  }

  // The secret is stored encrypted as 16 bytes at offset 64 of a 512-byte block.
  private byte[] readSecret(AgentProperties properties)
  {
    byte[] secretToReturn = null;

    byte[] bytes = new byte[BUFFER_SIZE];
    int len = 0;
    try
    {
      synchronized (this.repository) {
        len = this.repository.readInto(bytes);
      }

      // A read of any other length, such as -1 for an empty file or a truncated file, yields no
      // secret and nothing is decrypted.
      if (len == BUFFER_SIZE) {
        BlockCipher aes = CipherFactory.getCipher(10);
        aes.init(this.key);
        // Decrypts only the 16 bytes at offset 64; the rest of the block is ignored.
        secretToReturn = aes.decrypt(bytes, SECRET_OFFSET, SECRET_LENGTH);
        aes.clear();
      } else {
        AgentDebugger.trace(AuthSessionFactory.decodeString("") + len);
      }

    }
    catch (RepositoryException fe)
    {
      AgentDebugger.trace(AuthSessionFactory.decodeString("") + fe.getMessage());

      secretToReturn = null;
    }

    return secretToReturn;
  }

  private boolean writeSecret(byte[] secret)
  {
    boolean rc = false;
    byte[] bytes = new byte[BUFFER_SIZE];

    try
    {
      // Fills the whole block with random bytes first; if the random source cannot be created,
      // java.util.Random fills it instead.
      RandomSource r = RandomSource.getInstance();
      r.nextBytes(bytes);
    }
    catch (NoSuchAlgorithmException nsae) {
      AgentDebugger.trace(AuthSessionFactory.decodeString("") + nsae.getMessage());
      new Random().nextBytes(bytes);
    }

    BlockCipher aes = CipherFactory.getCipher(10);
    aes.init(this.key);
    byte[] encrypted = aes.encrypt(secret, 0, SECRET_LENGTH);
    aes.clear();

    // Places the encrypted bytes at offset 64, where readSecret looks for them.
    System.arraycopy(encrypted, 0, bytes, SECRET_OFFSET, SECRET_LENGTH);
    try
    {
      synchronized (this.repository) {
        this.repository.write(bytes);
        // Set only once write returns without throwing.
        rc = true;
      }

    }
    catch (RepositoryException fe)
    {
      String message = AuthSessionFactory.decodeString("") + 
        fe.toString();

      AgentDebugger.trace(message);
      AgentLogger.error(message);
    }

    return rc;
  }

  /**
   * Example: "3" is raised to 5 s, giving 5 000 ms; "100000" is lowered to 86 400 s; "abc" keeps
   * the 600 s default.
   */
  private void loadRefreshInterval(AgentProperties properties)
  {
    String val = properties.getProperty(AuthSessionFactory.decodeString(""), 
      String.valueOf(DEFAULT_REFRESH_SECONDS));

    Long l = new Long(DEFAULT_REFRESH_SECONDS);
    try {
      l = new Long(val.trim());
    }
    catch (NumberFormatException nfe) {
      AgentDebugger.trace(AuthSessionFactory.decodeString("") + nfe.getMessage());
    }
    long seconds = l.longValue();
    if (seconds < MIN_REFRESH_SECONDS)
      seconds = MIN_REFRESH_SECONDS;
    else if (seconds > MAX_REFRESH_SECONDS) {
      seconds = MAX_REFRESH_SECONDS;
    }
    this.refreshInterval = (seconds * 1000L);
  }

  /**
   * The first call keeps a clone; later calls copy 16 bytes into the existing array instead of
   * replacing it, so val must hold at least 16 bytes.
   */
  private synchronized void cacheSecret(byte[] val) {
    if (this.secret == null)
      this.secret = val.clone();
    else {
      System.arraycopy(val, 0, this.secret, 0, SECRET_LENGTH);
    }
  }
}
