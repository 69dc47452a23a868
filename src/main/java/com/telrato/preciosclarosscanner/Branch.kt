/*
 * Mutable branch record; defaults on every field allow no-argument construction.
 */
package com.telrato.preciosclarosscanner

data class Branch (
    var distanciaNumero: Int = 0,
    var banderaDescripcion: String = "",
    var localidad: String = "",
    var direccion: String = "",
    var preciosProducto: Price = Price()
)
