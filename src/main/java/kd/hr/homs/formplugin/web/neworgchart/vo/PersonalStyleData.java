/*
 * Holds one saved personal chart style as a serializable bean: its stored id, display name and the
 * style body as JSON text, each set and returned unchanged.
 */
package kd.hr.homs.formplugin.web.neworgchart.vo;

import java.io.Serializable;

public class PersonalStyleData implements Serializable {
    private static final long serialVersionUID = -8879613585550956489L;
    //个人样式才有的id，和数据库对应
    private String personalStyleId;
    //名称
    private String personalName;
    //json数据
    private String personalStyleText;

    public String getPersonalStyleId() {
        return personalStyleId;
    }

    public void setPersonalStyleId(String personalStyleId) {
        this.personalStyleId = personalStyleId;
    }

    public String getPersonalName() {
        return personalName;
    }

    public void setPersonalName(String personalName) {
        this.personalName = personalName;
    }

    /**
     * Returns the stored text as is; nothing in this class parses or validates the JSON.
     */
    public String getPersonalStyleText() {
        return personalStyleText;
    }

    public void setPersonalStyleText(String personalStyleText) {
        this.personalStyleText = personalStyleText;
    }
}
