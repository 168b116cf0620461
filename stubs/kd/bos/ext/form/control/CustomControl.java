// Stand-in for the platform's custom control: what setData gives it reaches the client at the end
// of the request, printed as "data KEY: JSON" (a map changed after setData goes out changed).
package kd.bos.ext.form.control;

import host.Host;
import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        Host.send(getKey(), data);
    }
}
