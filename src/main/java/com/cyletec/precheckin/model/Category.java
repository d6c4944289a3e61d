/*
 * Venue category: id, name and prefix and suffix strings.
 */
package com.cyletec.precheckin.model;

public class Category {
    public String categoryId;

    public String name;

    public String prefix;

    public String suffix;
}
