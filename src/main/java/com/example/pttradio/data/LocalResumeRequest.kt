package com.example.pttradio.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalResumeRequest(val expiredAccessToken: String)
