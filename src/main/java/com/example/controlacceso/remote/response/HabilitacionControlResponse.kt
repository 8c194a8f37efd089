/*
 * Has no members. The test saves an instance through saveControlQualification to turn control
 * qualification on.
 */
package com.example.controlacceso.remote.response

class HabilitacionControlResponse
