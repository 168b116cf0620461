// Stand-in for the platform's upload listener of an attachment control.
package kd.bos.form.control.events;

public interface UploadListener {
}
