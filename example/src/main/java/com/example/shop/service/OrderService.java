/*
 * Turns a request into a stored Order and returns its generated id, and empties the repository on
 * a fixed schedule. The purge runs under the named lock, so instances sharing the lock store do
 * not purge at the same time. A runtime failure is logged with its stack trace instead of escaping
 * to the scheduler.
 */
package com.example.shop.service;

import static java.time.LocalDateTime.now;

import com.example.shop.dao.model.Order;
import com.example.shop.dao.repository.OrderRepository;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OrderService {
    private final OrderRepository orderRepository;

    public long create(OrderRequest request) {
        Order result = orderRepository.save(new Order(request.getItem()));
        return result.getId();
    }

    /**
     * Starts are 60000 ms apart, so the purge runs once a minute.
     */
    @Scheduled(fixedRate = 60000)
    @SchedulerLock(name = "purgeOrders")
    public void purgeOrders() {
        try {
            orderRepository.deleteAll();
        } catch (RuntimeException e) {
            log.error("Exception: {} at: {}", ExceptionUtils.getStackTrace(e), now());
        }
    }
}
