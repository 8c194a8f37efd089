/*
 * The two connection modes a session can store through setConnectionMode.
 */
package com.example.controlacceso.remote.response

enum class ConnectionMode {
    ONLINE,
    OFFLINE
}
