// Stand-in for the platform's printed text.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    @Override
    public String getText() {
        return value;
    }
}
