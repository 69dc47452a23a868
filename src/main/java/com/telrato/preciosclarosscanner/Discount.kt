/*
 * Discount label with its price, held as a string, not a number.
 */
package com.telrato.preciosclarosscanner

data class Discount (
    var descripcion: String = "",
    var precio: String = ""
)
