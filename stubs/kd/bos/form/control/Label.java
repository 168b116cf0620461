// Stand-in for the platform's label control: the text it shows. A label takes clicks as a button
// does (the portal cards register clicks on their number label and handle them as a Button's).
package kd.bos.form.control;

public class Label extends Button {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String shown() {
        return text == null ? "" : " text=" + text;
    }
}
