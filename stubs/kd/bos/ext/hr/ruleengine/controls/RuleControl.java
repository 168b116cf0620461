// Stand-in for the HR rule engine's condition control: the business app and scene it edits
// conditions for, and its value, the condition JSON (RuleConditionInfo). Without a value set by a
// plug-in it holds what the user typed into the control's key ("set KEY JSON").
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class RuleControl extends Control {

    private String bizApp;
    private String scene;
    private String value;

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getBizApp() {
        return bizApp;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        if (value != null) {
            return value;
        }
        Object typed = getView().getModel().getDataEntity().get(getKey());
        return typed == null ? null : typed.toString();
    }
}
