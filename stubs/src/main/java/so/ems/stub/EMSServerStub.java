// Stands in for the EMS server, which cannot be had here: a TCP server on loopback that answers the
// blocks of the so.ems.blocks protocol, keeps the uploaded resources as files in a folder, signs each
// with a key pair made at start, and streams them back. Settings: so.ems.stub.port (0, the default,
// takes a free port, which is then set in that property for StubTransporterSpi),
// so.ems.stub.folder (default a new temporary folder), so.ems.stub.algorithms (default
// "SHA-256,MD5"), so.ems.stub.blockDelay (milliseconds between the data blocks of a download, default 0).
package so.ems.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.AbstractMultimediaInfo;
import so.ems.EMSDigitSignature;
import so.ems.EMSResourceInfo;
import so.ems.EMSResourceInfoImpl;
import so.ems.MultimediaInfo;
import so.ems.MutableEMSResourceInfo;
import so.ems.blocks.EMSBlock;
import so.ems.blocks.EMSBlockAvailableDigAlgorithmsResult;
import so.ems.blocks.EMSBlockClose;
import so.ems.blocks.EMSBlockCopyResourceResult;
import so.ems.blocks.EMSBlockData;
import so.ems.blocks.EMSBlockDone;
import so.ems.blocks.EMSBlockError;
import so.ems.blocks.EMSBlockLoadMediaInfo;
import so.ems.blocks.EMSBlockLoadMediaInfoResult;
import so.ems.blocks.EMSBlockLoadResource;
import so.ems.blocks.EMSBlockNext;
import so.ems.blocks.EMSBlockObject;
import so.ems.blocks.EMSBlockReserveMediaID;
import so.ems.blocks.EMSBlockSaveResourceDone;
import so.ems.blocks.EMSBlockSaveResourceResult;
import so.ems.transporter.EMSTransportInfo;
import so.util.IOUtil;
import so.util.ThreadPool;

public class EMSServerStub implements Closeable {

    /** The first int a client sends: a request for a channel, or a channel to open. */
    static final int REQUEST_CHANNEL = 1, OPEN_CHANNEL = 2;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final int BLOCK_SIZE = 10240, END = -1;
    private static final Logger LOG = Logger.getLogger(EMSServerStub.class.getName());

    private final ServerSocket serverSocket;
    private final File folder;
    private final List<String> algorithms;
    private final KeyPair keys;
    private final AtomicLong ids = new AtomicLong();
    private final AtomicInteger channelIds = new AtomicInteger();
    private final Map<Integer, String> requestedChannels = new ConcurrentHashMap<>();
    private final Map<Number, MultimediaInfo> medias = new ConcurrentHashMap<>();
    private final Map<Number, EMSResourceInfo> resources = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public EMSServerStub() throws IOException, GeneralSecurityException {
        String folderName = System.getProperty("so.ems.stub.folder");
        folder = folderName != null ? new File(folderName) : Files.createTempDirectory("ems-server").toFile();
        folder.mkdirs();
        algorithms = Arrays.asList(System.getProperty("so.ems.stub.algorithms", "SHA-256,MD5").split(","));
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        serverSocket = new ServerSocket(Integer.getInteger("so.ems.stub.port", 0), 50, InetAddress.getLoopbackAddress());
        System.setProperty("so.ems.stub.port", Integer.toString(serverSocket.getLocalPort()));
        ThreadPool.startThread(Thread.NORM_PRIORITY, this::accept);
    }

    /** The folder that holds the stored resources, a file named by its resource id each. */
    public File getFolder() {
        return folder;
    }

    /** Takes a media's resources as a document commit hands them in. */
    public void commit(MultimediaInfo info) {
        List<EMSResourceInfo> list = new ArrayList<>();
        info.getResources().forEachRemaining(r -> list.add(new EMSResourceInfoImpl(r)));
        medias.put(info.getMediaId(), AbstractMultimediaInfo.getUnmutableInstance(info.getMediaId(), list));
    }

    public int getOpenTransactionCount() {
        return connections.stream().mapToInt(c -> c.transactions.size()).sum();
    }

    /** Drops every client connection, as a broken network would. */
    public void dropConnections() {
        connections.forEach(Connection::close);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        dropConnections();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                ThreadPool.startThread(Thread.NORM_PRIORITY, () -> serve(socket));
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "EMS server stand-in stopped.", ex);
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (in.readInt() == REQUEST_CHANNEL) {
                EMSTransportInfo info = (EMSTransportInfo) IOUtil.readObject(in);
                int channel = channelIds.incrementAndGet();
                requestedChannels.put(channel, info.getUserId());
                out.writeInt(channel);
                out.flush();
                socket.close();
                return;
            }
            if (requestedChannels.remove(in.readInt()) == null) {
                socket.close();
                return;
            }
            // No transfer outlives the connection it ran on: every listener the client still has is freed.
            List<Integer> listeners = new ArrayList<>();
            for (int id = in.readInt(); id != -1; id = in.readInt()) {
                listeners.add(id);
            }
            for (int id : listeners) {
                out.writeInt(id);
            }
            out.writeInt(-1);
            out.flush();
            new Connection(socket, out).run(in);
        } catch (IOException ex) {
            LOG.log(Level.FINE, "EMS client connection ended.", ex);
        }
    }

    private static EMSBlock createBlock(int type) {
        if ((type & EMSBlock.DATA) != 0) {
            return new EMSBlockData(type);
        }
        switch (type) {
            case EMSBlock.RESERVE_MEDIA_ID:
                return new EMSBlockReserveMediaID();
            case EMSBlock.LOAD_MEDIA_INFO:
                return new EMSBlockLoadMediaInfo();
            case EMSBlock.LOAD_RESOURCE:
                return new EMSBlockLoadResource();
            case EMSBlock.CLOSE:
                return new EMSBlockClose();
            case EMSBlock.SAVE_RESOURCE:
            case EMSBlock.COPY_RESOURCE:
            case EMSBlock.NEW_TRANSACTION:
                return new EMSBlockObject(type);
            default:
                return new EMSBlock(type);
        }
    }

    private File fileOf(Number resourceId) {
        return new File(folder, resourceId.toString());
    }

    /** Stores the bytes under the id with the info's description, its hash sums and signature. */
    private EMSResourceInfo store(File bytes, EMSResourceInfo template, Number id) throws IOException, GeneralSecurityException {
        File file = fileOf(id);
        Files.copy(bytes.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        byte[] content = Files.readAllBytes(file.toPath());
        MutableEMSResourceInfo info = new MutableEMSResourceInfo(id, template.getName(), content.length,
                template.getMimeTypes(), template.getFileName());
        for (String algorithm : algorithms) {
            info.addHashSum(algorithm, MessageDigest.getInstance(algorithm).digest(content));
        }
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(keys.getPrivate());
        signature.update(content);
        info.setDigitSignature(new EMSDigitSignature(SIGNATURE_ALGORITHM, keys.getPublic(), signature.sign()));
        template.getProperties().forEach(info::setProperty);
        info.freeze();
        resources.put(id, info);
        return info;
    }

    /** A stored resource of the same size and hash sums as the info, or null. */
    private EMSResourceInfo findSame(EMSResourceInfo info) {
        for (EMSResourceInfo stored : resources.values()) {
            boolean same = stored.getSize() == info.getSize() && info.getSupportedHashSum().hasNext();
            for (Iterator<String> it = info.getSupportedHashSum(); same && it.hasNext();) {
                String algorithm = it.next();
                same = Arrays.equals(stored.getHashSum(algorithm), info.getHashSum(algorithm));
            }
            if (same) {
                return stored;
            }
        }
        return null;
    }

    private final class Connection {

        private final Socket socket;
        private final DataOutputStream out;
        private final Map<Integer, Object> transactions = new ConcurrentHashMap<>();
        private final Map<Integer, Upload> uploads = new ConcurrentHashMap<>();
        private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();

        Connection(Socket socket, DataOutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        void run(DataInputStream in) {
            connections.add(this);
            try {
                while (true) {
                    EMSBlock block = createBlock(IOUtil.readLen(in));
                    block.setTransactionId(IOUtil.readLen(in));
                    block.read(in);
                    handle(block);
                }
            } catch (IOException | GeneralSecurityException ex) {
                LOG.log(Level.FINE, "EMS client channel ended.", ex);
            } finally {
                close();
            }
        }

        void close() {
            connections.remove(this);
            downloads.values().forEach(d -> d.controls.add(END));
            try {
                socket.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, null, ex);
            }
        }

        synchronized void send(EMSBlock block) throws IOException {
            block.write(out);
        }

        private void answer(EMSBlock request, EMSBlock answer) throws IOException {
            answer.setId(request.getId());
            answer.setTransactionId(request.getTransactionId());
            send(answer);
        }

        private void handle(EMSBlock block) throws IOException, GeneralSecurityException {
            int type = block.getType();
            int transactionId = block.getTransactionId();
            if (type == EMSBlock.NEW_TRANSACTION) {
                transactions.put(transactionId, ((EMSBlockObject) block).getValue(0));
                answer(block, new EMSBlockDone());
                return;
            }
            if (!transactions.containsKey(transactionId)) {
                answer(block, new EMSBlockError("The transaction " + transactionId + " is not open."));
                return;
            }
            if (block.isDataBlock()) {
                receive((EMSBlockData) block);
                return;
            }
            switch (type) {
                case EMSBlock.FREE_TRANSACTION:
                    transactions.remove(transactionId);
                    answer(block, new EMSBlockDone());
                    break;
                case EMSBlock.RESERVE_MEDIA_ID:
                    Long mediaId = ids.incrementAndGet();
                    medias.put(mediaId, AbstractMultimediaInfo.getUnmutableInstance(mediaId, new ArrayList<>()));
                    answer(block, new EMSBlockReserveMediaID(mediaId));
                    break;
                case EMSBlock.LOAD_MEDIA_INFO:
                    MultimediaInfo media = medias.get(((EMSBlockLoadMediaInfo) block).getMediaId());
                    answer(block, media == null ? new EMSBlockError("Unknown media "
                            + ((EMSBlockLoadMediaInfo) block).getMediaId() + ".") : new EMSBlockLoadMediaInfoResult(media));
                    break;
                case EMSBlock.AVAILABLE_DIG_ALGORITHMS:
                    answer(block, new EMSBlockAvailableDigAlgorithmsResult(algorithms));
                    break;
                case EMSBlock.COPY_RESOURCE:
                    EMSResourceInfo source = (EMSResourceInfo) ((EMSBlockObject) block).getValue(1);
                    answer(block, resources.containsKey(source.getId())
                            ? new EMSBlockCopyResourceResult(store(fileOf(source.getId()), source, ids.incrementAndGet()).getId())
                            : new EMSBlockError("Unknown resource " + source.getId() + "."));
                    break;
                case EMSBlock.SAVE_RESOURCE:
                    EMSResourceInfo info = (EMSResourceInfo) ((EMSBlockObject) block).getValue(0);
                    EMSResourceInfo same = findSame(info);
                    if (same != null) {
                        EMSResourceInfo stored = store(fileOf(same.getId()), info, ids.incrementAndGet());
                        answer(block, new EMSBlockSaveResourceResult(stored.getId(), true, stored.getDigitSignature()));
                    } else {
                        Upload upload = new Upload(info, ids.incrementAndGet());
                        uploads.put(block.getId(), upload);
                        answer(block, new EMSBlockSaveResourceResult(upload.id, false, null));
                    }
                    break;
                case EMSBlock.LOAD_RESOURCE:
                    Number resourceId = ((EMSBlockLoadResource) block).getResourceInfo().getId();
                    if (resources.containsKey(resourceId)) {
                        Download download = new Download(block, fileOf(resourceId));
                        downloads.put(block.getId(), download);
                        ThreadPool.startThread(Thread.NORM_PRIORITY, download);
                    } else {
                        answer(block, new EMSBlockError("Unknown resource " + resourceId + "."));
                    }
                    break;
                case EMSBlock.STOP:
                case EMSBlock.CLOSE:
                case EMSBlock.RESUME:
                    Download download = downloads.get(block.getId());
                    if (download != null) {
                        download.controls.add(type);
                    }
                    break;
                default:
                    answer(block, new EMSBlockError("Unknown block type " + type + "."));
            }
        }

        /** A data block of an upload: a closed one drops what came, a stopped one waits for more. */
        private void receive(EMSBlockData data) throws IOException, GeneralSecurityException {
            Upload upload = uploads.get(data.getId());
            if (upload == null) {
                answer(data, new EMSBlockError("No upload runs under " + data.getId() + "."));
                return;
            }
            if (data.isClosed()) {
                upload.out.close();
                upload.out = new FileOutputStream(upload.file);
                return;
            }
            upload.out.write(data.getData(), 0, data.getLength());
            if (data.isLast()) {
                upload.out.close();
                uploads.remove(data.getId());
                EMSResourceInfo stored = store(upload.file, upload.info, upload.id);
                upload.file.delete();
                answer(data, new EMSBlockSaveResourceDone(stored.getDigitSignature()));
            } else if (!data.isStopped()) {
                answer(data, new EMSBlockNext());
            }
        }

        private final class Upload {

            private final EMSResourceInfo info;
            private final Long id;
            private final File file;
            private FileOutputStream out;

            Upload(EMSResourceInfo info, Long id) throws IOException {
                this.info = info;
                this.id = id;
                file = File.createTempFile("upload", ".ems", folder);
                out = new FileOutputStream(file);
            }
        }

        /** Streams a resource; stop and close are answered by an empty data block so flagged, then it waits for resume. */
        private final class Download implements Runnable {

            private final EMSBlock request;
            private final File file;
            private final BlockingQueue<Integer> controls = new LinkedBlockingQueue<>();

            Download(EMSBlock request, File file) {
                this.request = request;
                this.file = file;
            }

            @Override
            public void run() {
                int delay = Integer.getInteger("so.ems.stub.blockDelay", 0);
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    byte[] buffer = new byte[BLOCK_SIZE];
                    while (true) {
                        Integer control = controls.poll();
                        if (control != null && control != EMSBlock.RESUME) {
                            answer(request, data(EMSBlock.DATA | (control == EMSBlock.STOP ? EMSBlockData.STOPPED : EMSBlockData.CLOSED), buffer, 0));
                            while (control != EMSBlock.RESUME) {
                                if (control == END) {
                                    return;
                                }
                                if (control == EMSBlock.CLOSE) {
                                    in.seek(0);
                                }
                                control = controls.take();
                            }
                        }
                        int length = Math.max(in.read(buffer), 0);
                        boolean last = in.getFilePointer() >= in.length();
                        answer(request, data(EMSBlock.DATA | (last ? EMSBlockData.LAST : 0), buffer, length));
                        if (last) {
                            downloads.remove(request.getId());
                            return;
                        }
                        Thread.sleep(delay);
                    }
                } catch (IOException | InterruptedException ex) {
                    LOG.log(Level.FINE, "Download ended.", ex);
                }
            }

            private EMSBlockData data(int type, byte[] buffer, int length) {
                EMSBlockData data = new EMSBlockData(type);
                data.setData(buffer);
                data.setLength(length);
                return data;
            }
        }
    }
}
