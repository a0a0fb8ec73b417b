/*
 * Item-category list response; data starts as an empty ArrayList, so a missing key leaves it
 * non-null.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.workorder.ItemCategory;

import java.util.ArrayList;
import java.util.List;

public class ItemCategoryResult extends BaseResult{
    public List<ItemCategory> data = new ArrayList<>();
}
