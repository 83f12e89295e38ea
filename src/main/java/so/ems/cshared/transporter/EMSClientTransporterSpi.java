package so.ems.cshared.transporter;

import java.rmi.RemoteException;

import so.ems.transporter.EMSChannel;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;

/**
 * EMS Transporter spi interface.
 */
public interface EMSClientTransporterSpi {

  /**
   * If first time initialization, or because of connection performed.
   * @return the transport info.
   */
  EMSTransportInfo getEMSTransportInfo();

  /**
   * Starts transport.
   * @param channel The channel to which transport has to connect.
   * @param serverChannelID The channel id that returns server channel.
   * @throws RemoteException
   */
  void startChannel(EMSChannel channel, final Object serverChannelID) throws RemoteException;

  /**
   * Send event to server
   * @param binderName bindername
   * @param event The event.
   * @return Event
   * @throws RemoteException on network problem.
   * @throws ServerTemporaryOutException on server temporary problem.
   */
  KernelEvent applyClientEvent(final String binderName, final KernelEvent event) throws RemoteException, ServerTemporaryOutException;
}
