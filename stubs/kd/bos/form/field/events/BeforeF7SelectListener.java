// Stand-in for the platform's listener called before a base-data picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);
}
