// Stand-in for the platform's custom control: the data a plug-in sends it is shown.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Host;
import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        Host.print("data " + getKey() + ": " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }
}
