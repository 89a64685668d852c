package com.rsa.authagent.authapi.realmstat;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.datarepository.DataRepository;
import com.rsa.authagent.authapi.datarepository.PathKey;
import com.rsa.authagent.authapi.datarepository.RepositoryException;
import com.rsa.authagent.authapi.datarepository.RepositoryFactory;
import com.rsa.authagent.authapi.datarepository.RepositoryType;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;

/*******************************************************************************************
 * <P/><b>RealmState</b><br />  maintains the status of each host configured 
 * 
 * @see com.rsa.authagent.authapi.realmstat.RealmEntry
 ******************************************************************************************/
public class RealmState implements Serializable {

	/** default configuration priority*/
	public static final byte DEFAULT_PRIORITY = 8;
	
	private static RealmState singleInstance = null;
	private transient long domsRefreshTimestamp;

	private transient NetworkAddresses networkAddresses = new NetworkAddresses();
	private transient AgentEnvironment settings;
	private transient RepositoryFactory repositoryFactory = RepositoryFactory.forType(RepositoryType.FILE_BASED);
	private transient DataRepository dataRepository = repositoryFactory.getRepository(PathKey.CACHE_PATH);
			
	private InetAddress address;
	private int port;
	private byte priority;
	private byte payload[];
	private RealmEntry[] realms;

	/*******************************************************************************************
	 * loads the realms from the cache when it is newer than the configuration,
	 * otherwise builds them from the configured addresses
	 ******************************************************************************************/
	private RealmState(){
		loadSettings();

		long hostsRefreshTime = 0;
		if (settings != null) {
			hostsRefreshTime = settings.getRefreshTime();
		}

		long t = dataRepository.lastModified()/1000;
        if (t > networkAddresses.getTimestamp() && t > hostsRefreshTime) {
            loadRealms();
        }

		if (realms == null) {
			InetAddress[] serverAddresses = networkAddresses.getAddresses();
			int count = 0;

			// counts the distinct addresses
			for (int i = 0; i < serverAddresses.length; i++) {
				if ((serverAddresses[i] == null) || serverAddresses[i].getHostAddress().equalsIgnoreCase(AuthSessionFactory.decodeString(""))) { //$NON-NLS-1$
					continue;
				}
				int seen = 0;
				for (int j = 0; j < i; j++) {
					if ((serverAddresses[j] == null) || !serverAddresses[j].getHostAddress().equalsIgnoreCase(serverAddresses[i].getHostAddress())) {
						continue;
					}
					seen = 1;
					break;
				}
				if (seen == 0) {
					count++;
				}
			}

			this.realms = new RealmEntry[count];
			count = 0;

			for (int j = 0; j < serverAddresses.length; j++) {
				if ((serverAddresses[j] == null) || serverAddresses[j].getHostAddress().equalsIgnoreCase(AuthSessionFactory.decodeString(""))) { //$NON-NLS-1$
					continue;
				}
				int seen = -1;
				for (int i = 0; i < count; i++) {
					if (!realms[i].getAddress().getHostAddress().equalsIgnoreCase(serverAddresses[j].getHostAddress())) {
						continue;
					}
					seen = i;
					break;
				}
				if (seen != -1) {
					if (j != 3) {
						continue;
					}
					realms[seen].addState((byte) 4);
					continue;
				}

				realms[count] = new RealmEntry(serverAddresses[j]);
				realms[count].setType((byte) 1);
				realms[count].setPriority(DEFAULT_PRIORITY);
				realms[count].setWeight((byte) 10);

				if (j == 3) {
					realms[count].addState((byte) 4);
				}
				count++;
			}
		}

		if (settings != null) {
			this.realms = settings.buildRealms(this);
		}
		resetAddress();
	}
	
	
	/** Load configuration properties from local config file **/
	public void loadSettings() {
		try {
			settings = new AgentEnvironment();
			this.port = settings.getPort();
			this.address = settings.getAddress();
		} catch (Exception e) {
			AgentDebugger.traceNormal(AuthSessionFactory.decodeString("") + e.toString());
		}
	}

	/*******************************************************************************************
	 * saves the realms locally
	 ******************************************************************************************/
	public void saveRealms() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			new ObjectOutputStream(bos).writeObject(this.realms); 
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.toString()); //$NON-NLS-1$

			dataRepository.write(bos.toByteArray());
					
		} catch (RepositoryException ex) {
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + ex.toString());
		} catch (IOException ex) {
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + ex.toString());
		}
	}

	/*******************************************************************************************
	 * loads the realms locally
	 ******************************************************************************************/
	private void loadRealms() {

		try {
			
			ByteArrayInputStream bais = new ByteArrayInputStream(dataRepository.readBytes());
			ObjectInputStream iis = newRealmInputStream(bais);
			
			this.realms = (RealmEntry[]) iis.readObject();
			AgentDebugger.trace(AuthSessionFactory.decodeString("") + this.toString()); //$NON-NLS-1$
					
		} catch (RepositoryException ex) {

		} catch (IOException ex) {

		} catch (ClassNotFoundException ex) {

		}
	}

	/*******************************************************************************************
	 * creates the stream that reads the cached realms, limited to the realm classes
	 * and the platform classes they are made of
	 * @param in the cached bytes
	 * @return the object stream
	 * @throws IOException when the stream header cannot be read
	 ******************************************************************************************/
	private static ObjectInputStream newRealmInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isRealmClass(desc.getName())) {
					throw new InvalidClassException(desc.getName());
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException(java.util.Arrays.toString(interfaces));
			}
		};
	}

	/*******************************************************************************************
	 * tells whether a class name belongs to the realm package or the platform
	 * @param name the class name from the stream
	 * @return true when the class may be read from the cache
	 ******************************************************************************************/
	private static boolean isRealmClass(String name) {
		String n = name;
		while (n.startsWith("[")) { //$NON-NLS-1$
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) { //$NON-NLS-1$ //$NON-NLS-2$
			n = n.substring(1, n.length() - 1);
		}
		String own = RealmState.class.getName();
		String pkg = own.substring(0, own.lastIndexOf('.') + 1);
		return n.startsWith("java.") || n.startsWith(pkg); //$NON-NLS-1$
	}


	/*******************************************************************************************
	 * returns the singleton object to caller
	 * @return the current state
	 ******************************************************************************************/
	public synchronized static RealmState getInstance() {
		if (singleInstance == null) {
			singleInstance = new RealmState();
		}
		return singleInstance;
	}


	/*******************************************************************************************
	 * returns the modification time of the cache in seconds
	 * @return the refresh of the last date
	 ******************************************************************************************/
	public long refreshTimestamp() {
		domsRefreshTimestamp = dataRepository.lastModified() / 1000;
		return this.domsRefreshTimestamp;
	}



	/*******************************************************************************************
	 * returns the network addresses to the caller
	 * @return the latest network addresses
	 ******************************************************************************************/
	public NetworkAddresses getNetworkAddresses() {
		return this.networkAddresses;
	}



	/*******************************************************************************************
	 * returns the settings to the caller
	 * @return the settings data model
	 ******************************************************************************************/
	public AgentEnvironment getSettings() {
		return this.settings;
	}

	/*******************************************************************************************
	 * clears the address and restores the default priority
	 ******************************************************************************************/
	private void resetAddress() {
		this.address = null;
		this.priority = DEFAULT_PRIORITY;
	}


	/*******************************************************************************************
	 * returns the realms array to the caller
	 * @return the realms
	 ******************************************************************************************/
	public RealmEntry[] getRealms() {
		return this.realms;
	}

	/*******************************************************************************************
	 * returns the realm at the index to the caller
	 * @param index for the current realm in context
	 * @return the realm
	 ******************************************************************************************/
	public RealmEntry getRealm(int index) {
		return this.realms[index];
	}

	/*******************************************************************************************
	 * returns the settings flags to the caller
	 * @return the settings flag in context
	 ******************************************************************************************/
	public byte getSettingsFlag() {
		if (this.settings != null) {
			return (byte) this.settings.getFlags();
		}
		return 0;
	}

	/*******************************************************************************************
	 * returns the payload to the caller
	 * @return the payload
	 ******************************************************************************************/
	public byte[] getPayload() {
		return this.payload;
	}


	/*******************************************************************************************
	 * sets the payload
	 * @param payload the new payload
	 ******************************************************************************************/
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/*******************************************************************************************
	 * returns the priority to the caller
	 * @return the priority
	 ******************************************************************************************/
	public byte getPriority() {
		return this.priority;
	}


	/*******************************************************************************************
	 * returns the port to the caller
	 * @return the port
	 ******************************************************************************************/
	public int getPort() {
		return this.port;
	}


	/*******************************************************************************************
	 * sets the new realms
	 * @param refs for the new realms
	 ******************************************************************************************/
	public void setRealms(RealmEntry[] refs) {
		this.realms = refs;

	}

	/*******************************************************************************************
	 * returns string of current configuration
	 * @return printable list of realms
	 ******************************************************************************************/
	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer(2048);
		buffer.append(AuthSessionFactory.decodeString("")); //$NON-NLS-1$

		if (this.realms != null) {
			buffer.append(AuthSessionFactory.decodeString("")); //$NON-NLS-1$
			for (int i = 0; i < realms.length; i++) {
				if (realms[i] != null) {
					buffer.append(this.realms[i] + AuthSessionFactory.decodeString(""));
				}
			}
		}

		buffer.append(AuthSessionFactory.decodeString("") + this.port); //$NON-NLS-1$
		buffer.append(AuthSessionFactory.decodeString("") + this.address); //$NON-NLS-1$
		buffer.append(AuthSessionFactory.decodeString(""));  //$NON-NLS-1$
		return buffer.toString();
	}

}
