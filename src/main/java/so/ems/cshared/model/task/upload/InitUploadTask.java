/*
 * Prepares a file for upload and lays out the tasks that follow it. processTask makes sure the
 * folder model is mutable, creates or reuses the row's resource model, stores it in the task and
 * row contexts, and installs a TaskSeq built from the model's digest algorithms. On first use,
 * TaskSeq builds a step table: copy to a temporary file, one hash per algorithm, upload, then
 * finish, each with the progress percent where it starts. next and fail walk that table. They give
 * each task the window between its begin and the following step's begin, and spread the share of a
 * skipped or failed step over the steps after it.
 */
package so.ems.cshared.model.task.upload;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimetypesFileTypeMap;

import so.ems.cshared.model.EMSFldModel;
import so.ems.cshared.model.EMSResModel;
import so.ems.cshared.model.task.AbstractTaskWorker;
import so.ems.cshared.model.task.DigestTaskWorker;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.model.task.FileCopyTaskWorker;
import so.ems.cshared.model.task.FinishedTask;
import so.ems.cshared.model.task.Task;
import so.ems.cshared.model.task.TaskSequence;
import so.i18n.IntlObj;
import so.util.Context;

/**
 * First task for creating the ems resource.
 */
public class InitUploadTask extends AbstractTaskWorker<Boolean>{
    
  /**
   * Set by the single processTask pass so that hasNext stops after one step.
   */
  private boolean finished = false;   
  
  private static enum TaskType{COPY, HASH, UPLOAD, FINISHED};
  
  /**
   * Context key of the temporary copy; set only when a copy task is created, and read after that
   * copy ends or fails.
   */
  private static final String CTX_NEW_FILE="UP.NewFile";
  
  /**
   * Step table kept in the context under StepInfo.class; types and begins are parallel, step i
   * runs from begins[i] to begins[i+1], and current is the running step, -1 before the first.
   */
  private static class StepInfo{
  
    private final TaskType[] types; 
    private final int[] begins;

    private int current;
    
    protected StepInfo(TaskType[] types, int[] begins, int current) {
      this.types = types;
      this.begins = begins;
      this.current = current;
    }
  }
  
  private static class TaskSeq implements  TaskSequence{

    /**
     * One HASH step is created per entry, in this order.
     */
    private final List<String> hashes;
    /**
     * next calls init on every call; this flag builds the table only once.
     */
    private boolean inited=false;
    
    TaskSeq(List<String> hashes){
      this.hashes = hashes;
    }
    
    private void init(final Context ctx){
      if (inited){
         return; 
      }
      inited = true;
      
      // Three fixed steps (copy, upload, finished) plus one per algorithm.
      final int steps = hashes.size() + 3;
      final TaskType[] types = new TaskType[steps];
      final int[] begins = new int[steps];
      begins[0] = 1;
      types[0] = TaskType.COPY;
      // Hash steps share percents 5 to 25 evenly: with three algorithms pad is (25-5)/3 = 6, so
      // hashes begin at 5, 11 and 17 and upload at 23; with none, upload begins at 5.
      int current = 5;
      final int max = 25;
      int pos = 1;
      if (!hashes.isEmpty()){
         int pad = (max - current)/hashes.size();
         for (int i=0;i<hashes.size();i++){
            types[pos] = TaskType.HASH;
            begins[pos++]  = current;
            current += pad; 
         }
      }
      types[pos] = TaskType.UPLOAD;
      begins[pos++] = current;
      types[pos] = TaskType.FINISHED;
      begins[pos] = 100;
      final StepInfo stepInfo = new StepInfo(types, begins, -1);
      
      ctx.set(StepInfo.class, stepInfo);
    }
    
    /**
     * Advances current until a step yields a task; a step that yields none is skipped and its
     * share handed on. Past the last step, current is left at the table length and the passed task
     * is returned.
     */
    private Task getNextTask(Task current, Context ctx, StepInfo info){
       Task task = null;

        // looking for next task that has to be created.
        while (task == null){
         info.current++;
         if (info.current >= info.types.length){
            return current;
         }
         task = createTask(ctx, info);
         if (task == null){
           skipped(info);
         }
       }
       return task;
    }

    @Override
    public Task next(Task current) {
      Context ctx = current.getContext();
      init(ctx);
      final StepInfo info = ctx.get(StepInfo.class);
      // A table already walked to its end gives no further task.
      if (info == null || info.current >= info.begins.length){
        return current;  
      }
           
      // Only a copy step can refuse here, when no temporary copy was recorded.
      if (!postTask(current,ctx, info)){
          return current;
      }
      
      return getNextTask(current, ctx, info);
    }
    
    @Override
    public Task fail(Task current, String errorMessage, Throwable exception) {
      Context ctx = current.getContext();
      final StepInfo info = ctx.get(StepInfo.class);
      if (info == null || info.current < 0 || info.current >= info.begins.length){
        return current;
      }
      // An UPLOAD failure ends the walk; a failed copy falls back to the original file; other
      // failures move on to the next step.
      if (!failTask(ctx,info)){
         return current;
      }
               
      // The progress the row reached becomes the failed step's new begin (or its planned begin if
      // the row shows 0), so skipped spreads the rest from that point.
      final EMSFldTableRow row = ctx.get(EMSFldTableRow.class);
      int progress = row.getProgress();
      if (progress == 0){
        progress = info.begins[info.current];
      }
      info.begins[info.current] = progress;
      
      skipped(info); 
        
      return getNextTask(current, ctx, info);
    }
    
    private Task createTask(Context ctx, StepInfo info){
      Task rval = null;
      switch (info.types[info.current]){
        case COPY: rval = createCopyFileTask(ctx,info); break;
        case HASH: rval = createDigist(ctx,info); break;
        case UPLOAD: rval = createUpload(ctx,info); break;
        case FINISHED: rval = new FinishedTask(ctx);
      }
      return rval;
    }

    /**
     * Collapses the current step's window: the next step starts where the current one started, and
     * each later window is scaled by (100 - begin) / (100 - old next begin). Example with begins
     * 1, 5, 25, 100 and copy skipped: 99*20/95 = 20 and 99*75/95 = 78, giving 1, 1, 21, 100.
     * Nothing changes when only the last step follows.
     */
    private void skipped(final StepInfo info){
      if (info.current+2 >= info.begins.length){
        return;
      } 

      int begin = info.begins[info.current];

      final int pbegin= info.begins[info.current+1];
      final int nextRemaining = 100 - pbegin;
      int remaining = 100 - begin;

      for (int i=info.current+1;i+1<info.begins.length;i++){
         // span uses the old begins[i+1], which the loop has not rewritten yet.
         int span = info.begins[i+1] - info.begins[i];
         int scaled = remaining*span/nextRemaining;
         info.begins[i] = begin;
         begin += scaled;
      }    
    }

    private boolean postTask(Task current, Context ctx, StepInfo info){
      // On the first call no step has run, so the walk may start.
      if (info.current   < 0 || info.current >= info.begins.length){
        return true;
      }

      final TaskType tt = info.types[info.current];
      if  ( tt == TaskType.COPY){
        return postCopyFileTask(ctx,info);
      }
      return true;
    }
  
    private boolean failTask(Context ctx, StepInfo info) {
      final TaskType tt = info.types[info.current];
      if (tt == TaskType.COPY){
        failCopyTask(ctx);
        return true;
      }else if (tt == TaskType.UPLOAD){
        return false;
      }
      return true;
    }
    
    /**
     * Falls back to the original file and returns null, so the copy step is skipped, when the
     * temporary directory has no more free space than the file's length or the temp file cannot be
     * created.
     */
    private Task createCopyFileTask(Context ctx, StepInfo info){
      final EMSFldTableRow row =  ctx.get(EMSFldTableRow.class);
      final File file  = row.getFile();                      
      File tmpFile;      
      try {              
        tmpFile = File.createTempFile("soems", "ems");
        final long len  = file.length();
        final long freeSpace = tmpFile.getFreeSpace();
        if (freeSpace <= len){
            Logger.getLogger(InitUploadTask.class.getName()).log(Level.FINE,"Use original file! Cannot create temporary file because there is no enoght free space in temporary directory. Needed space is {0}. Free space is {1}", new Object[]{len, freeSpace});
            if (!tmpFile.delete()){
             tmpFile.deleteOnExit();
            } 
            final EMSResModel resModel = ctx.get(EMSResModel.class); 
            resModel.setFile(file);            
            return null;
        }
            
        final int begin = info.begins[info.current];
        final int end   = info.begins[info.current+1];
        ctx.set(CTX_NEW_FILE, tmpFile);
        tmpFile.deleteOnExit();
        return new FileCopyTaskWorker(ctx, row, begin, end, file, tmpFile);
      } catch (IOException ex) {
        Logger.getLogger(InitUploadTask.class.getName()).log(Level.SEVERE, null, ex);
        final EMSResModel resModel = ctx.get(EMSResModel.class); 
        resModel.setFile(file);
        return null;                    
      }              
    }
    
    /**
     * Points the resource model at the copy and deletes the copy once the row fires a "free"
     * property change. Returns false, ending the walk, when no copy was recorded.
     */
    private boolean postCopyFileTask(Context ctx, StepInfo info){
      final File nf = ctx.get(CTX_NEW_FILE,File.class);
      if (nf != null){
       final EMSResModel resModel = ctx.get(EMSResModel.class); 
       resModel.setFile(nf);
       final EMSFldTableRow row = ctx.get(EMSFldTableRow.class);
       row.addPropertyChangeListener(new PropertyChangeListener() {
              @Override
              public void propertyChange(PropertyChangeEvent evt) {
                if ("free".equals(evt.getPropertyName())){
                  if (!nf.delete()){
                     nf.deleteOnExit();
                  }
                }
              }
            });
        
          return true;
       }
       return false;
    }

    /**
     * Deletes any partial copy and points the resource model back at the row's original file.
     */
    private void failCopyTask(Context ctx){
      final File nf = ctx.get(CTX_NEW_FILE,File.class);
      if (nf!=null && !nf.delete()){
        nf.deleteOnExit();
      }
      final EMSFldTableRow row =  ctx.get(EMSFldTableRow.class);
      final File file  = row.getFile(); 
      final EMSResModel resModel = ctx.get(EMSResModel.class);       
      resModel.setFile(file);            
    }

    private Task createDigist(Context ctx, StepInfo info){
      final EMSFldTableRow row =  ctx.get(EMSFldTableRow.class);
      final EMSResModel resModel = ctx.get(EMSResModel.class);
      // Hashes whichever file the copy step left in the resource model, either the copy or the
      // original.
      final File file = resModel.getFile();
      // HASH steps start at index 1, right after COPY, so this maps them onto hashes from 0.
      final int index = info.current - 1;
       String algorithm = hashes.get(index);
       int begin = info.begins[info.current];
       int end = info.begins[info.current+1];
       return new DigestTaskWorker(ctx, row, begin, end, file, algorithm);            
    }

    private Task createUpload(Context ctx, StepInfo info){
      final EMSFldTableRow row =  ctx.get(EMSFldTableRow.class);
      final int begin = info.begins[info.current];
      final int end = info.begins[info.current+1];
      return new UploadTask(ctx, row, begin, end);            
    }    
  }
  
  public InitUploadTask(Context context, EMSFldTableRow row){
    super(context, row, 0,1);
  }

  @Override
  protected void init() {
    //NOP
  }

  @Override
  protected boolean processTask() {
    final File file = row.getFile();
    final String mimeType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(file);
    final List<String> types = new ArrayList<String>();
    types.add(mimeType);
    final Context ctx = getContext();
    EMSFldModel emsFldModel = ctx.get(EMSFldModel.class);
    // A read-only model is replaced by the one stored under the switch-to-mutable key and
    // installed in the context; without one, the task cannot go on.
    if (!emsFldModel.isMutableModel()){
      emsFldModel = ctx.get("EMSFileListControler.switchToMutableMode",EMSFldModel.class);
      if (emsFldModel != null){
          ctx.set(EMSFldModel.class, emsFldModel);
      }else{
         throw new IllegalStateException("Cannot switch context");
      }
    }

    // An existing resource model on the row is reused; otherwise one is created, named after the
    // file and typed with its detected MIME type.
    EMSResModel resModel = row.getEMSResModel();
    if (resModel == null){
      resModel  = emsFldModel.createResource(file.getName(), (int)file.length(), types, file.getName());
      setRowResModel(resModel);
    }    
    
    row.getContext().set(EMSResModel.class,resModel);    
    ctx.set(EMSResModel.class,resModel);
    
    final List<String> hashes = emsFldModel.getAvailableDigitAlgorithms();

    ctx.set(TaskSequence.class, new TaskSeq(hashes));
    
    finished = true;
    return false;
  }

  @Override
  protected boolean hasNext() {
    return !finished;
  }

  @Override
  protected Boolean getReturnValue() {
    return true;
  }

  @Override
  protected void free() {
    // NOP
  }

  @Override
  protected IntlObj getTollTip() {
    return null;
  }

  @Override
  protected void doneImpl(Boolean value) {
    //NOP
  
  }
}
