/*
 * In-memory list of cart items in insertion order, with lookup by name and price.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.config.controls.ShoppingCartItem;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart {
    private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

    // An entry is matched by name and price together.
    public ShoppingCartItem getItem(String name, String price) {
        for (ShoppingCartItem item : items) {
            // Each item's name and price are the receivers of equals, so they must be non-null;
            // null arguments simply match nothing.
            if (item.getName().equals(name) && item.getPrice().equals(price)) {
                return item;
            }
        }
        return null;
    }

    public void add(ShoppingCartItem item) {
        // Duplicates are kept as separate entries, and getItem returns the one added first.
        items.add(item);
    }

    public List<ShoppingCartItem> getItems() {
        // Returns the live list, so changes made through it change the cart.
        return items;
    }
}
