package com.pelnenor.ncheck.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTPUtil {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LogManager.getLogger(FTPUtil.class.getSimpleName());

    private FTPUtil() {}

    /**
     * Returns the Remote Location.
     *
     * @param remoteLocation the remote directory
     * @param fileName the file name
     * @return the remote file path
     */
    private static String formatRemoteLocation(final String remoteLocation, final String fileName) {
        final String location;
        // Null, empty or a lone separator yields the bare name, resolved against the server's
        // working directory. The join uses the FTP path separator '/'.
        if (remoteLocation == null || remoteLocation.isEmpty() || remoteLocation.equals("/")) {
            location = fileName;
        } else if (remoteLocation.endsWith("/")) {
            location = remoteLocation + fileName;
        } else {
            location = remoteLocation + "/" + fileName;
        }
        return location;
    }

    /**
     * Connects to the FTPServer.
     *
     * @param host server.
     * @param username for server.
     * @param password for server.
     * @return the FTPclient
     */
    public static FTPClient connectToFTPServer(final String host, final String username, final String password) {
        // The no-argument FTPSClient uses explicit TLS. The declared return type hides the
        // subclass.
        FTPSClient ftpClient = new FTPSClient();

        // Logs every command and reply with the thread name and time, for tracing.
        ftpClient.addProtocolCommandListener(new ProtocolCommandListener() {
            @Override
            public void protocolCommandSent(ProtocolCommandEvent protocolCommandEvent) {
                LOGGER.info("{}{} Command sent : {}-{}", Thread.currentThread().getName(), System.currentTimeMillis(), protocolCommandEvent.getCommand(), protocolCommandEvent.getMessage());
            }

            @Override
            public void protocolReplyReceived(ProtocolCommandEvent protocolCommandEvent) {
                LOGGER.info("{}{} Reply received : {}-{}", Thread.currentThread().getName(), System.currentTimeMillis(), protocolCommandEvent.getCommand(), protocolCommandEvent.getMessage());
            }
        });
        try {
            ftpClient.connect(host);
            int reply = ftpClient.getReplyCode();
            // Only a 2xx greeting is accepted. Every failure path disconnects and returns null, so
            // callers must check for null.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                LOGGER.warn("FTP server refused connection.");
                return null;
            }
            if (!ftpClient.login(username, password)) {
                ftpClient.disconnect();
                LOGGER.warn("Failed to authenticate.");
                return null;
            }
            // Passive mode, PBSZ 0 and then PROT P must be set after login. PROT P encrypts the
            // data channel, and PBSZ has to precede PROT.
            ftpClient.enterLocalPassiveMode();
            ftpClient.execPBSZ(0);
            ftpClient.execPROT("P");
            // Binary type stops line-ending conversion from altering the uploaded bytes.
            if (!ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE)) {
                ftpClient.disconnect();
                LOGGER.warn("Server doesn't support Binary File format");
                return null;
            }
            LOGGER.info("FTP Connected");
            return ftpClient;
        } catch (IOException e) {
            LOGGER.warn("FTP config issue for server " + host, e);
            try {
                ftpClient.disconnect();
            } catch (IOException e1) {
                LOGGER.warn("FTP config issue for server " + host, e);
            }
        }
        return null;
    }

    /**
     * Saves the file to remote server.
     *
     * @param inputStream of the file
     * @param remoteLocation file directory location
     * @param fileName to be saved as
     * @param ftpClient to connect FTP server
     * @return true if uploaded
     */
    public static boolean saveFile(InputStream inputStream, String remoteLocation, String fileName, FTPClient ftpClient) {
        // Returns false when the server rejects the file or an IOException occurs. The caller
        // still owns and closes the stream.
        boolean uploaded = false;
        try {
            final String location = formatRemoteLocation(remoteLocation, fileName);
            uploaded = ftpClient.storeFile(location, inputStream);
        } catch (IOException e) {
            LOGGER.error("Failed to upload file", e);
        }
        return uploaded;
    }

    /**
     * Disconnects ftpclient
     *
     * @param ftpClient the client to disconnect
     */
    public static void disconnectFtpClient(FTPClient ftpClient) {
        // Logout and disconnect are skipped if the client is not connected.
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } catch (IOException e) {
                LOGGER.error("Failed to close the connection", e);
            }
            try {
                ftpClient.disconnect();
                LOGGER.info("Ftp client disconnected");
            } catch (IOException e) {
                LOGGER.error("Failed to close the connection", e);
            }
        }
    }

}
