/*
 * Receives either the parsed Result or an error message from the request task.
 */
package com.telrato.preciosclarosscanner

interface RequestListener {
    fun success(result: Result)
    fun error(error: String)
}
