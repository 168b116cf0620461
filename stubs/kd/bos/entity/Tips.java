// Stand-in for the platform's tip of a control: content and how it shows.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString content;
    private String type;
    private String triggerType;
    private boolean isConfirm;
    private boolean showIcon;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }
}
