package compaq.Devices;

import compaq.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A managed device, as the devices table holds it.
 */
public class Device
{
  int deviceKey;
  int productType;

  Device(int deviceKey, int productType)
  {
    this.deviceKey   = deviceKey;
    this.productType = productType;
  }

  /** The device with this key, null when the devices table has none. */
  public static Device getDeviceById(Integer deviceKey) throws SQLException
  {
    Connection c = DatabaseManager.theDatabase.getConnection("Device.getDeviceById");
    try
    {
      PreparedStatement ps = c.prepareStatement("select producttype from devices where devicekey = ?");
      ps.setInt(1, deviceKey.intValue());
      ResultSet rs = ps.executeQuery();
      return rs.next() ? new Device(deviceKey.intValue(), rs.getInt(1)) : null;
    } finally
    {
      c.close();
    }
  }

  public int getProductType() { return productType; }

} // end class
