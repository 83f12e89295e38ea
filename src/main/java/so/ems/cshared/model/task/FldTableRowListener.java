/*
 * Callback interface that is handed a table row through update.
 */
package so.ems.cshared.model.task;

public interface FldTableRowListener {

    void update(EMSFldTableRow row);
}
