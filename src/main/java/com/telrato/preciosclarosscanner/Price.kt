/*
 * Holds a product's list price and two promotions, all with empty defaults.
 */
package com.telrato.preciosclarosscanner

data class Price(var precioLista: String = "",
                 var promo1: Discount = Discount(),
                 var promo2: Discount = Discount())
