/*
 * String keys for the file-table tasks: TR_ names label row tooltip columns (AbstractTaskWorker
 * writes its tooltip to TR_PROGRESS), CTX_ names are context keys, PROP_PREFIX marks context keys
 * routed to resource properties, and PROP_CTX_PREFIX starts the names of context change events.
 */
package so.ems.cshared.model.task;

public class EMSTaskConstant {

    /**
     * TR_ERROR_EX is derived from TR_ERROR, giving "!TR_Error.Exception".
     */
    public static final String TR_FILE_LENGHT   = "!FileLenght",
                               TR_INSTANCE_ID   = "!InstanceID",
                               TR_MEDIA_ID      = "!MediaID",
                               TR_PROGRESS      = "Status",
                               TR_FILE_NAME     = "File name",
                               TR_VERIFIED      = "!Verified",
                               TR_ERROR         = "!TR_Error",
                               TR_ERROR_EX      = TR_ERROR+".Exception";
    /**
     * Value имеет тип File, и позволяет создать и-у рабочей папки, для обработки файлов
     * перед загрузкой или после скачивания.
     */
    public static final String CTX_TEMPORARY_FOLDER = "TemporaryFolder",
                               CTX_EMS_FLD_MODEL = "EMSFldModel",
                               CTX_EMS_FLC_SWITCH_TO_MUTABLE_MODE = "EMSFileListControler.switchToMutableMode",
                               CTX_INIT_COPIED_ROW = "CTX.InitCopiedRow",
                               PROP_CTX_PREFIX = "CTX.",
                               PROP_PREFIX = "!!Prop.";

    public static final String P_FTM_ADD_FILE   = "addFile",
                               P_FTM_ADD_ROW    = "addRowe",
                               P_FTM_REMOVE_ROW = "removeRow";

    /**
     * Protected, so only subclasses and this package can create an instance.
     */
    protected EMSTaskConstant() {
    }
}
