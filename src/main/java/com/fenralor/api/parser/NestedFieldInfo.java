/*
 * A FieldInfo whose name is the dotted path, so code that matches fields by name matches nested
 * fields by their full path.
 */
package com.fenralor.api.parser;

import com.fenralor.model.FieldInfo;

/**
 * One DTO field whose name is its dotted path, such as "address.city".
 */
public class NestedFieldInfo extends FieldInfo {

    public NestedFieldInfo(String path, String type, String description) {
        super(path, type, description);
    }

    public String getPath() {
        return getName();
    }
}
