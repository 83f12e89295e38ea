/*
 * Runs the upload step for the resource model in its context and, when the upload reports success,
 * records the resource id in the row's context under "!InstanceID".
 */
package so.ems.cshared.model.task.upload;

import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.model.task.AbstractResourceTask;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.util.Context;

/**
 * Task for uploading the file.
 */
public class UploadTask extends AbstractResourceTask{
  
  public UploadTask(Context context, EMSFldTableRow row, int begin, int end) {
    super(context, row, begin, end);
  }
  
  @Override
  protected void startProcess(){
    final EMSResModel resModel = context.get(EMSResModel.class);
    if (resModel.upload() ){
      row.getContext().set("!InstanceID",resModel.getResourceInfo().getId());
    }
  }
}
