// Stand-in for the platform's HTML control: the content it shows.
package kd.bos.form.control;

import host.Host;

public class Html extends Control {

    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        Host.print("html " + getKey() + ": " + content);
    }
}
