// Stand-in for the platform's settable multi-language value.
package kd.bos.dataentity.entity;

public interface ILocaleValue {

    void setItem(String language, String value);
}
