/*
 * Wraps the list of categories, which is held in the field rbt.
 */
package com.melnerel.android.rbt.data.model;

import java.util.List;

public class CategoryList {
    public List<Category> rbt;
}
