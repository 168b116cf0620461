// Stand-in for the platform's printed date and time.
package kd.bos.print.core.data.field;

import java.sql.Timestamp;

import host.Values;

public class DateTimeField extends Field {

    private final Timestamp value;

    public DateTimeField(Timestamp value) {
        this.value = value;
    }

    @Override
    public String getText() {
        return Values.toStr(value);
    }
}
