// Stand-in for the platform's printed value.
package kd.bos.print.core.data.field;

public abstract class Field {

    /** Stand-in only: the value as printed. */
    public abstract String getText();
}
