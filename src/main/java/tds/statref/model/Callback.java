/*
 * Receives the activation and certificate events raised by RequestQueue.
 */
package tds.statref.model;

public interface Callback {
    void onActivated(int code, String message, boolean activated);

    void onCertificateReceived();

    void onRequestFailed();

    void onRequestStarted();
}
