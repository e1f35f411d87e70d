/*
 * Connects to a remote scanning device whose address comes from the com.alvavia.device.remote
 * system property, and passes the preferences on to that device. locateDevice returns null when
 * the property is unset or the connection fails. Each connection attempt overwrites
 * lastConnectionError, which getLastConnectionError then reports, so a caller can read why the
 * device it got back was null.
 */
package com.alvavia.device;

import com.alvavia.device.remote.RemoteRFScanDevice;
import com.alvavia.util.StatusConsumer;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AirViewDeviceLocator implements RFScanDeviceLocator {

  private final static Logger LOGGER = Logger.getLogger(AirViewDeviceLocator.class);

  private StatusConsumer statusConsumer;

  @Override
  public RFScanDevice locateDevice(Properties preferences) {
    RFScanDevice device = null;

    // When the property is unset, no connection is tried and lastConnectionError keeps whatever
    // the previous attempt left in it.
    String remoteURI = System.getProperty("com.alvavia.device.remote");
    if (remoteURI != null) {
      device = locateDeviceByURI(remoteURI, preferences);
    }

    return device;
  }

  private String lastConnectionError = null;

  @Override
  public String getLastConnectionError() {
    return lastConnectionError;
  }

  /**
   * Returns the new RemoteRFScanDevice only if it reports itself connected. Every failure path
   * returns null and leaves a message in lastConnectionError.
   */
  private RFScanDevice locateDeviceByURI(String remoteURI, Properties preferences) {
    try {
      RemoteRFScanDevice r = new RemoteRFScanDevice(remoteURI, preferences);

      if (!r.isConnected()) {
        // A fixed text is used because no exception carries a message for this case.
        lastConnectionError = "Unknown error connecting.";
        LOGGER.error("Unknown error while connecting to " + remoteURI);
        r = null;
      } else {
        lastConnectionError = null;
      }

      return r;

    } catch (UnknownHostException e) {
      lastConnectionError = e.getMessage();
      LOGGER.error("Unknown host error while connecting to " + remoteURI + ": " + e);
      return null;
    } catch (SocketTimeoutException e) {
      lastConnectionError = e.getMessage();
      return null;
    } catch (SocketException e) {
      lastConnectionError = e.getMessage();
      LOGGER.error("Socket exception while connecting to " + remoteURI + ": " + e);
      return null;
    } catch (IOException e) {
      lastConnectionError = e.getMessage();
      LOGGER.error("IO error while connecting to " + remoteURI + ": " + e);
      return null;
    } catch (Throwable e) {
      lastConnectionError = e.getMessage();
      LOGGER.error("Unexpected error while connecting to " + remoteURI + ": " + e);
      return null;
    }
  }

  @Override
  public void setStatusConsumer(StatusConsumer statusConsumer) {
    this.statusConsumer = statusConsumer;
  }

  public void init() {
  }
}
