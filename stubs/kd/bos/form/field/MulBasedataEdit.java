// Stand-in for the platform's multi-select base-data field control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
