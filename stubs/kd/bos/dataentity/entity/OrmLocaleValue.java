// Stand-in for the platform's multi-language value as the ORM reads it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
