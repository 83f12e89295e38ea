package so.ems.cshared.model.task;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.Future;

import so.ems.cshared.model.EMSResModel;
import so.i18n.IntlObj;
import so.util.Context;

public interface EMSFldTableRow {

    void addFldTableRowListener(FldTableRowListener frl);

    void removeFldTableRowListener(FldTableRowListener frl);

    void addPropertyChangeListener(PropertyChangeListener pcl);

    void removePropertyChangeListener(PropertyChangeListener pcl);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener pcl);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener pcl);

    /**
     * Геттер контекста строки. В основном используется задачами: для ипользования общего контекста
     * для обмена информацией на уровне строки.
     */
    Context getContext();

    /**
     *
     * @return Текуща задача для данной строки, или {@code null} - строка ожидает (определения) задания
     */
    Task getCurrentTask();

    void setCurrentTask(Task task);

    /**
     * Progress counts ticks; task workers move it from their begin up to their end.
     */
    void setProgress(int progress);

    int getProgress();
    /**
     * Получить toolTips для конкретной колонки.
     * @param columnName Имя колонки.
     * @return {@code IntlObj}
     */
    IntlObj getToolTip(String columnName);
    void setToolTip(String columnName, IntlObj tip);

    EMSResModel getEMSResModel();

    Status getStatus();
    void setStatus(Status status);


    String getFileName();

    File getFile();
    void setFile(File file);
    void fireUpdate();
    void setFileState(FileState fileState);

    FileState getFileState();

    /**
     * The returned future reports the outcome of the row's work; true means it finished.
     */
    Future<Boolean> start();

    void pause();

    void stop();


    /**
     * How the content of the file should be treated.
     */
    public static enum FileState {
        /**
         * Each constant has a fixed id that does not depend on its ordinal, so reordering the
         * constants keeps the ids.
         */
        UNKNOWN(0),
        DOWNLOAD(1),
        /** Local file for upload in EMS. */
        UPLOAD(2);

        private final int id;
        private FileState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }



    }
}
