/*
 * Holds product details; a non-empty msg makes the request task report it as an error.
 */
package com.telrato.preciosclarosscanner

data class Product(var nombre: String = "", var id: String = "", var marca: String = "", var msg: String = "")
