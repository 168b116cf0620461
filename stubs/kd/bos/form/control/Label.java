// Stand-in for the platform's label control: the text it shows.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String shown() {
        return text == null ? "" : " text=" + text;
    }
}
