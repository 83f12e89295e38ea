/*
 * Creates the actions that can be applied to a resource row: one shared view action and a new save
 * action per destination file. Both kinds compare first by id, so views sort before saves, and
 * saves then sort by destination absolute path. This ordering is what decides duplicates once
 * actions are held in a sorted set.
 */
package so.ems.cshared.model.task;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.util.FileOpWorker;

public class ResourceActionFactory {

    public static final int VIEW_ACTION_ID = 0;
    public static final int SAVE_ACTION_ID = 1;

    private static final ResourceActionFactory INSTANCE = new ResourceActionFactory();
    private static final ResourceAction VIEW_ACTION = new ViewAction();

    public static ResourceActionFactory getInstance() {
        return INSTANCE;
    }

    public ResourceAction makeViewAction() {
        return VIEW_ACTION;
    }

    public ResourceAction makeSaveAction(File destFile) {
        try {
            // Canonicalising lets two paths that name the same file compare equal; if it fails,
            // the error is logged and the given file is used as it is.
            destFile = destFile.getCanonicalFile();
        } catch (IOException ex) {
            Logger.getLogger(ResourceActionFactory.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new SaveAction(destFile);
    }

    private static class ViewAction implements ResourceAction {

        @Override
        public int getId() {
            return VIEW_ACTION_ID;
        }

        @Override
        public void apply(EMSFldTableRow row, EMSResModel resultModel) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public int compareTo(ResourceAction other) {
            return getId() < other.getId() ? -1 : getId() == other.getId() ? 0 : 1;
        }

        @Override
        public boolean equals(Object obj) {
            // Every ViewAction equals every other, which matches the single shared instance and
            // the id-based hash.
            if (obj instanceof ViewAction) {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return getId();
        }
    }

    private static class SaveAction implements ResourceAction {

        private final File destFile;

        SaveAction(File destFile) {
            this.destFile = destFile;
        }

        @Override
        public int getId() {
            return SAVE_ACTION_ID;
        }

        @Override
        public void apply(EMSFldTableRow row, EMSResModel resultModel) {
            // Only download resources are copied, and for any other model the action does nothing.
            // The copy runs in a FileOpWorker from the model's file to destFile.
            if (resultModel.isDownloadResource()) {
                File resModelTmpFile = resultModel.getFile();
                FileOpWorker cw = new FileOpWorker(resModelTmpFile, destFile, false);
                cw.execute();
            }
        }

        @Override
        public int compareTo(ResourceAction o) {
            if (getId() < o.getId()) {
                return -1;
            }
            if (getId() > o.getId()) {
                return 1;
            }
            // An action that has the save id but is not a SaveAction sorts before this one.
            if (!(o instanceof SaveAction)) {
                return -1;
            }
            SaveAction other = (SaveAction) o;
            if (this == other) {
                return 0;
            }

            // Equal paths give 0, so a sorted set keeps only one save action per destination.
            String s1 = destFile.getAbsolutePath();
            String s2 = other.destFile.getAbsolutePath();
            return s1.compareTo(s2);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SaveAction)) {
                return false;
            }
            SaveAction other = (SaveAction) obj;
            return destFile.getAbsolutePath().equals(other.destFile.getAbsolutePath());
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 61 * hash + (this.destFile != null ? this.destFile.hashCode() : 0);
            return hash;
        }
    }
}
