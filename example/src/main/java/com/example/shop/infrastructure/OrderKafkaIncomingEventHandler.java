/*
 * Treats each orders-topic record as a bare item string and creates an order from it through
 * OrderService, the same call the REST controller makes.
 */
package com.example.shop.infrastructure;

import com.example.shop.service.OrderRequest;
import com.example.shop.service.OrderService;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class OrderKafkaIncomingEventHandler {
    private final OrderService orderService;

    /**
     * Runs three consumer threads and names its container factory explicitly; the listener check
     * requires both attributes.
     */
    @KafkaListener(topics = "orders", concurrency = "3", containerFactory = "kafkaListenerContainerFactory")
    public void handle(String item) {
        orderService.create(new OrderRequest(item));
    }
}
