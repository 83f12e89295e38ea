/*
 * Callbacks a resource model fires on each transfer state change, I/O activity and error, each
 * passing the model that raised it.
 */
package so.ems.cshared.model;

public interface EMSResModelListener {

    void start(EMSResModel transporter);

    void finished(EMSResModel transporter);

    void stop(EMSResModel transporter);

    void pause(EMSResModel transporter);

    void ioActivity(EMSResModel transporter);

    void error(EMSResModel transporter, String errorMessage, Throwable exception);
}
