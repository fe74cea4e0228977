/*
 * Groups one user, their group list and the endpoint details into a single serializable bootstrap
 * payload.
 */
package com.example.pttradio.data

import kotlinx.serialization.Serializable

/**
 * Because fallbackEndpoints defaults to an empty list, input that omits that key still decodes.
 */
@Serializable
data class BootstrapResponse(
    val user: BootstrapUser,
    val groups: List<BootstrapGroup>,
    val endpoints: EndpointInfo,
    val fallbackEndpoints: List<EndpointInfo> = emptyList()
)
