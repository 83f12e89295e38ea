package so.ems.cshared.model.task;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;

import so.ems.EMSResourceInfo;
import so.ems.cshared.model.EMSFldModel;

/**
 * Интерфейс таблици файлов. Таблица файлов занимается:
 * - созданием записей (строк), для конкретных файлов
 * - удалением записе (строк), для конкретных файлов
 * - предоставление сопутствующей (вспомогательной) информации, требуемой для отображение таблици.
 */
public interface EMSFldTableModel {

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * createRow declares PropertyVetoException, so a vetoable listener can refuse a new row.
     */
    void addVetoableChangeListener(VetoableChangeListener listener);

    void removeVetoableChangeListener(VetoableChangeListener listener);

    EMSFldModel getFldModel();

    Object getServerBinderName();

    /**
     * Создать файл для пути, или достать существующий, если такой уже используется
     */
    EMSFldTableRow createRow(File file) throws PropertyVetoException;

    /**
     * Спросить у модели, разрешено ли на данном этапе обрабатывать её в полном, мутабельном, режиме.
     * Если нет, то информация о файле будет стерта.
     */
    void switchToMutableMode();

    EMSFldTableRow copyResource(Object binderName, final EMSResourceInfo info, File file);

    /**
     * Удалить строку из таблици.
     * @param row Строка, для удаления
     */
    void remove(EMSFldTableRow row);

    /**
     * Достать строку из таблици.
     * @param index Индекс строки (возможно отфильтрир.)
     * @return Строка из позиции индекса - файл, прикреплённый к строке.
     */
    EMSFldTableRow get(int index);

    int size();

    void use(Object user);

    void unuse(Object user);

    boolean isUsing();
}
