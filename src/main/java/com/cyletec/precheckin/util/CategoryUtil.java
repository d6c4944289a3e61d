/*
 * Builds a Category from a JSON object; a null object gives a Category with no fields set, and
 * missing keys become empty strings because optString is used.
 */
package com.cyletec.precheckin.util;

import com.cyletec.precheckin.model.Category;

import org.json.JSONObject;

public class CategoryUtil {

    public static Category parseJsonToCategory(JSONObject object) {
        Category category = new Category();
        if (object != null) {
            category.categoryId = object.optString("categoryId");
            category.name = object.optString("name");
            category.prefix = object.optString("prefix");
            category.suffix = object.optString("suffix");
        }

        return category;
    }
}
