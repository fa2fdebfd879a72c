/*
 * Holds saved orders in a list inside this bean for the application's lifetime; save appends its
 * argument and returns it, and deleteAll empties the list.
 */
package com.example.shop.dao.repository;

import com.example.shop.dao.model.Order;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class OrderRepository {
    private final List<Order> orders = new ArrayList<>();

    public Order save(Order order) {
        orders.add(order);
        return order;
    }

    public void deleteAll() {
        orders.clear();
    }
}
