/*
 * Sources a region can come from, each paired with a fixed lowercase string name.
 */
package com.NortaRel.ai.data.model

enum class RegionSource(val wireName: String) {
    DeviceLocation("device_location"),
    Locale("locale"),
    Sim("sim"),
    Manual("manual"),
    Ip("ip")
}
