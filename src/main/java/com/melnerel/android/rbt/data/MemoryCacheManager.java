/*
 * Keeps a process-wide singleton holding melody lists and category data, both keyed by category
 * id. setCategoryList replaces all categories and their hide-artist flags together. addMelodies
 * appends pages to a category's list and skips melodies already present. getMelodies returns that
 * list itself, or null before the first page arrives.
 */
package com.melnerel.android.rbt.data;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.melnerel.android.rbt.data.model.Category;
import com.melnerel.android.rbt.data.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories and the melodies loaded for them during this run of the app.
 */
public class MemoryCacheManager {
    private static MemoryCacheManager instance;

    private final SparseArray<ArrayList<Item>> melodies = new SparseArray<>();
    private final SparseArray<Category> categories = new SparseArray<>();
    private final SparseBooleanArray hideArtistNamesFlags = new SparseBooleanArray();

    public static MemoryCacheManager instance() {
        if (instance == null) {
            instance = new MemoryCacheManager();
        }
        return instance;
    }

    public ArrayList<Item> getMelodies(Category category) {
        return melodies.get(category.id);
    }

    public void addMelodies(Category category, List<Item> items) {
        if (items == null) {
            return;
        }
        ArrayList<Item> list = melodies.get(category.id);
        if (list == null) {
            list = new ArrayList<>();
            melodies.put(category.id, list);
        }
        // a page may reach the cache twice (the list's own load and the catalogue's): each melody is kept once
        for (Item item : items) {
            // A linear scan by melodyId, so adding n items to a list of m costs about n*m
            // comparisons; two items that both have a null melodyId count as the same melody.
            if (!contains(list, item.melodyId)) {
                list.add(item);
            }
        }
    }

    private static boolean contains(List<Item> list, String melodyId) {
        for (Item item : list) {
            if (TextUtils.equals(item.melodyId, melodyId)) {
                return true;
            }
        }
        return false;
    }

    public Category getCategory(Integer id) {
        return categories.get(id);
    }

    public boolean getCategoryHideArtistName(Integer id) {
        // False for an id that was not in the last category list.
        return hideArtistNamesFlags.get(id);
    }

    public SparseBooleanArray getHideArtistNamesFlags() {
        return hideArtistNamesFlags;
    }

    public void setCategoryList(List<Category> categoryList) {
        categories.clear();
        hideArtistNamesFlags.clear();
        for (Category category : categoryList) {
            categories.put(category.id, category);
            // A null hideArtistName is stored as false.
            hideArtistNamesFlags.put(category.id, category.hideArtistName != null && category.hideArtistName);
        }
    }
}
