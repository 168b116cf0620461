// Stand-in for the platform's multi-language text interface: language -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    void setLocaleValue_zh_CN(String value);

    void setItem(String language, String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();
}
