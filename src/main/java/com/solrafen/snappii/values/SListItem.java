package com.solrafen.snappii.values;

import java.util.HashMap;
import java.util.Map;

// One data-source record shown by a list item control.
public class SListItem extends SValue {
    private final HashMap<String, String> fields;

    public SListItem(String controlId, Map<String, String> fields) {
        super(controlId);
        this.fields = new HashMap<String, String>(fields);
    }

    // "<Name>" reads field "Name"; a missing field gives "".
    public String getFieldByTag(String tag) {
        String value = fields.get(tag.replace("<", "").replace(">", ""));
        return value != null ? value : "";
    }

    public boolean isTaxed() {
        return "true".equals(fields.get("Taxed"));
    }
}
