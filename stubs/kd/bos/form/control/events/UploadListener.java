// Stand-in for the platform's listener of an attachment control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void remove(UploadEvent evt) {
    }
}
