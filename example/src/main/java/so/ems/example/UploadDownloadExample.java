// An example of the library used as its callers use it: files are uploaded into a document's field,
// the document is committed, and the field is opened in a second document whose rows save the files.
// The EMS server and the desktop client are the stand-ins of stubs/.
package so.ems.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import so.ems.MultimediaInfo;
import so.ems.convertor.EMSTypeConvertor;
import so.ems.cshared.model.AbstractEMSVDModel;
import so.ems.cshared.model.EMSVDModelProvider;
import so.ems.cshared.model.task.EMSFldTableModel;
import so.ems.cshared.model.task.EMSFldTableRow;
import so.ems.cshared.model.task.ResourceActionFactory;
import so.ems.cshared.model.task.ResourceActions;
import so.ems.stub.EMSServerStub;
import so.ems.stub.StubVDModel;
import so.kernel.core.Document;
import so.kernel.core.Operation;
import so.kernel.core.Transaction;

public final class UploadDownloadExample {

    private static final EMSTypeConvertor CONVERTOR = content -> (Number) content;

    private UploadDownloadExample() {
    }

    private static AbstractEMSVDModel model(Document doc) {
        return EMSVDModelProvider.getInstance().getModel(doc, StubVDModel.class);
    }

    /** Arguments: the output folder, then the files to upload. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File output = new File(args[0]);
        output.mkdirs();
        EMSServerStub server = new EMSServerStub();

        Document editor = new Document(new Transaction("example"));
        EMSFldTableModel uploads = model(editor).getFieldTableModel(editor.setData("files", null), CONVERTOR);
        uploads.use(editor);
        for (int i = 1; i < args.length; i++) {
            uploads.createRow(new File(args[i])).start();
        }
        if (!editor.commit(new Operation("Save"))) {
            throw new IllegalStateException("The commit was cancelled.");
        }
        MultimediaInfo media = uploads.getFldModel().getMultimediaInfoForCommit();
        server.commit(media);

        Document viewer = new Document(new Transaction("example"));
        EMSFldTableModel downloads = model(viewer).getFieldTableModel(viewer.setData("files", media.getMediaId()), CONVERTOR);
        List<Future<Boolean>> started = new ArrayList<>();
        for (int i = 0; i < downloads.size(); i++) {
            EMSFldTableRow row = downloads.get(i);
            ResourceActions actions = new ResourceActions();
            actions.add(ResourceActionFactory.getInstance().makeSaveAction(new File(output, row.getFileName())));
            row.getContext().set(ResourceActions.class, actions);
            started.add(row.start());
        }
        for (int i = 0; i < downloads.size(); i++) {
            EMSFldTableRow row = downloads.get(i);
            started.get(i).get();
            File saved = new File(output, row.getFileName());
            int size = row.getEMSResModel().getResourceInfo().getSize();
            // the save runs on the desktop's file worker: wait until it has written the file
            for (int wait = 0; saved.length() < size && wait < 1000; wait++) {
                Thread.sleep(10);
            }
            System.out.println(row.getFileName() + ": resource " + row.getEMSResModel().getResourceInfo().getId() + ", " + size
                    + " bytes, verified " + row.getContext().get("!Verified") + ", saved to " + saved.getAbsolutePath());
        }
        editor.close();
        viewer.close();
        server.close();
    }
}
