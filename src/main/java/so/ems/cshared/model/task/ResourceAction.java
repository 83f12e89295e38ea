/*
 * An action applied to a table row and its resource model, comparable so that sorted collections
 * can order actions.
 */
package so.ems.cshared.model.task;

import so.ems.cshared.model.EMSResModel;

public interface ResourceAction extends Comparable<ResourceAction> {

    int getId();

    void apply(EMSFldTableRow row, EMSResModel resultModel);
}
