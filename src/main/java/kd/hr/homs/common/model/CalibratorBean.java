package kd.hr.homs.common.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 校验结果：编码、消息（可含 %s 占位符）与参数。
 */
public class CalibratorBean {

    private final String code;
    private final String message;
    private final Object[] args;

    public CalibratorBean(String code, String message, Object... args) {
        this.code = code;
        this.message = message;
        // The array is kept as passed; an array the caller passes in is shared, not copied.
        this.args = args;
    }

    /**
     * The message with its arguments filled in; a multi-language argument prints as its text.
     */
    public String getMessage(String resourceProject) {
        // With no args the message is returned untouched, so "100%" stays as is. With args, a
        // literal percent sign must be written "%%".
        if (args == null || args.length == 0) {
            return message;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Multi-language values are replaced by their text for the current locale before
            // formatting.
            values[i] = args[i] instanceof ILocaleString ? ((ILocaleString) args[i]).getLocaleValue() : args[i];
        }
        return String.format(message, values);
    }
}
