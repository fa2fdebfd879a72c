/*
 * Carries the item to order; @NotBlank rejects null, empty or whitespace-only items when the
 * request is validated.
 */
package com.example.shop.service;

import jakarta.validation.constraints.NotBlank;
import lombok.Value;

@Value
public class OrderRequest {
    @NotBlank
    String item;
}
