// Stands in for the desktop client's EMSClientTransporterSpi: asks the EMS server stand-in
// (EMSServerStub) for a channel and runs the channel over a socket to it. Settings:
// so.ems.stub.host (default localhost), so.ems.stub.port, so.ems.stub.user (default the system user).
package so.ems.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.rmi.RemoteException;

import so.ems.cshared.transporter.EMSClientTransporterSpi;
import so.ems.transporter.EMSChannel;
import so.ems.transporter.EMSSocket;
import so.ems.transporter.EMSTransportInfo;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.util.IOUtil;
import so.util.ThreadPool;

public class StubTransporterSpi implements EMSClientTransporterSpi {

    @Override
    public EMSTransportInfo getEMSTransportInfo() {
        String user = System.getProperty("so.ems.stub.user", System.getProperty("user.name"));
        return new EMSTransportInfo(user == null || user.isEmpty() ? null : user);
    }

    private static Socket connect(int kind) throws IOException {
        Socket socket = new Socket(System.getProperty("so.ems.stub.host", "localhost"),
                Integer.getInteger("so.ems.stub.port", 0));
        new DataOutputStream(socket.getOutputStream()).writeInt(kind);
        return socket;
    }

    @Override
    public void startChannel(EMSChannel channel, Object serverChannelID) throws RemoteException {
        final Socket socket;
        try {
            socket = connect(EMSServerStub.OPEN_CHANNEL);
            new DataOutputStream(socket.getOutputStream()).writeInt((Integer) serverChannelID);
        } catch (IOException ex) {
            throw new RemoteException("Cannot open the EMS channel.", ex);
        }
        ThreadPool.startThread(Thread.NORM_PRIORITY, () -> channel.start(new EMSSocket() {

            @Override
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            @Override
            public void close() {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // already closed
                }
            }
        }));
    }

    @Override
    public KernelEvent applyClientEvent(String binderName, KernelEvent event) throws RemoteException {
        try (Socket socket = connect(EMSServerStub.REQUEST_CHANNEL)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            IOUtil.writeObject(out, (EMSTransportInfo) event.getCurrentDataSet().getContent());
            out.flush();
            DataSet response = new DataSet();
            response.tryToSetContent(new DataInputStream(socket.getInputStream()).readInt());
            return new KernelEvent(response, 1);
        } catch (IOException ex) {
            throw new RemoteException("The EMS server does not answer.", ex);
        }
    }
}
