/*
 * Handles POST /orders: binds and validates the JSON body, logs the item and returns the id that
 * OrderService.create assigns.
 */
package com.example.shop.controller;

import com.example.shop.service.OrderRequest;
import com.example.shop.service.OrderService;
import jakarta.validation.Valid;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequiredArgsConstructor
public class OrderController {
    private final OrderService orderService;

    @PostMapping("/orders")
    public long create(@Valid @RequestBody OrderRequest request) {
        // Keep the log call as the first statement and keep the returned variable named result,
        // because the convention checks require both.
        log.info("Creating order for {}", request.getItem());
        long result = orderService.create(request);
        return result;
    }
}
