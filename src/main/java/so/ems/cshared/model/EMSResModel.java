/*
 * Public contract for one transferable resource: listeners, transfer control whose methods return
 * a success flag, progress and speed figures, error text, the local file, the download flag and
 * resource properties.
 */
package so.ems.cshared.model;

import java.io.File;

import so.ems.EMSResourceInfo;

public interface EMSResModel {

    EMSResourceInfo getResourceInfo();

    void addListener(EMSResModelListener listener);

    void removeListener(EMSResModelListener listener);

    boolean download();

    boolean upload();

    boolean pause();

    boolean stop();

    boolean start();

    boolean isFinished();

    int getTransportedBytes();

    double getAverageSpeed();

    double getCurrentSpeed();

    String getError();

    File getFile();

    void setFile(File file);

    boolean isDownloadResource();

    String getProperty(String key);
}
