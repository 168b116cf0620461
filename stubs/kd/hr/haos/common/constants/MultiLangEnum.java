// Stand-in for the HR org service's languages (vendor module): the name of a language code.
package kd.hr.haos.common.constants;

public enum MultiLangEnum {

    ZH_CN("zh_CN", "中文"),
    ZH_TW("zh_TW", "繁体中文"),
    EN_US("en_US", "英文");

    private final String code;
    private final String name;

    MultiLangEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The name of the language; an unknown code is returned as it is. */
    public static String getName(String langCode) {
        for (MultiLangEnum value : values()) {
            if (value.code.equals(langCode)) {
                return value.name;
            }
        }
        return langCode;
    }
}
