/*
 * Immutable order whose id is System.nanoTime() at construction, so the generated constructor
 * takes only item.
 */
package com.example.shop.dao.model;

import lombok.Value;

@Value
public class Order {
    long id = System.nanoTime();
    String item;
}
