package kd.hr.homs.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 旧版卡片样式：顶边颜色与卡片上选中的字段（每项的 key 为字段标识）。
 */
public class CardStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String topbordercolor;
    private List<JSONObject> cardStyleSelectFields = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopbordercolor() {
        return topbordercolor;
    }

    public void setTopbordercolor(String topbordercolor) {
        this.topbordercolor = topbordercolor;
    }

    public List<JSONObject> getCardStyleSelectFields() {
        return cardStyleSelectFields;
    }
}
