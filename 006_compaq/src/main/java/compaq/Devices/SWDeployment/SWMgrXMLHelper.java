package compaq.Devices.SWDeployment;

/**
 * XML exchanges with the software repository.
 */
public class SWMgrXMLHelper
{
  /** The HTTP status and body of a repository's answer. */
  public static class HTTPResponseData
  {
    int    opStatus;
    byte[] respBuffer;

    public HTTPResponseData(int opStatus, byte[] respBuffer)
    {
      this.opStatus   = opStatus;
      this.respBuffer = respBuffer;
    }

    public int    getOpStatus() { return opStatus; }

    public int    getRespLen() { return respBuffer.length; }

    public byte[] getRespBuffer() { return respBuffer; }

  } // end class HTTPResponseData

} // end class
