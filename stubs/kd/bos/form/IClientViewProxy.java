// Stand-in for the platform's channel of front-end actions of a form.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
