/*
 * Holds sign-in and device-list UI state as StateFlows and runs the network calls behind them on
 * viewModelScope, using the shared graph from PttApplication. Each action first publishes a busy
 * state, then replaces it with a success or error state when its coroutine finishes. Failures are
 * caught by runCatching and shown as messages rather than thrown. Revoking the current device also
 * stops the radio service, clears stored tokens and resets both states, which signs the user out.
 */
package com.example.pttradio

import android.app.Application
import android.os.Build

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.pttradio.data.DeviceInfo
import com.example.pttradio.service.PttForegroundService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException at construction if the application is not a PttApplication.
     */
    private val graph = (application as PttApplication).graph
    /**
     * The initial signed-in flag reflects only whether an access token is stored; the token is not
     * checked.
     */
    private val mutableLogin = MutableStateFlow(LoginUiState(signedIn = graph.tokens.accessToken() != null))
    private val mutableDevices = MutableStateFlow(DeviceUiState())
    val login: StateFlow<LoginUiState> = mutableLogin.asStateFlow()
    val devices: StateFlow<DeviceUiState> = mutableDevices.asStateFlow()
    val currentDeviceId: String? get() = graph.tokens.deviceId

    fun signIn(serverUrl: String, username: String, password: String) {
        // Blank input returns silently without changing state, so no error is shown.
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) return
        mutableLogin.value = LoginUiState(busy = true)
        viewModelScope.launch {
            runCatching {
                // Both URLs are saved before login is attempted, so they stay set even if login
                // fails.
                graph.tokens.setApiUrl(serverUrl)
                graph.tokens.setMainApiUrl(serverUrl)
                // The username is trimmed and lowercased; the password is sent as typed, along
                // with the device model and OS release.
                graph.api.login(username.trim().lowercase(), password, Build.MODEL, Build.VERSION.RELEASE)
            }.onSuccess {
                mutableLogin.value = LoginUiState(signedIn = true)
            }.onFailure { failure ->
                mutableLogin.value = LoginUiState(error = failure.message ?: "Sign-in failed")
            }
        }
    }

    fun startRadio() {
        PttForegroundService.start(getApplication())
    }

    fun openDevices() {
        // Opening replaces any earlier list and error with an empty, loading state.
        mutableDevices.value = DeviceUiState(open = true, busy = true)
        loadDevices()
    }

    fun closeDevices() {
        mutableDevices.value = DeviceUiState()
    }

    fun revokeDevice(device: DeviceInfo) {
        // copy keeps the current list visible while the revoke runs.
        mutableDevices.value = mutableDevices.value.copy(busy = true, error = null)
        viewModelScope.launch {
            runCatching { graph.api.revokeDevice(device.id) }
                .onSuccess {
                    // Revoking this device ends the session locally. Resetting both states closes
                    // the panel and sets signed-in back to false.
                    if (device.id == currentDeviceId) {
                        PttForegroundService.stop(getApplication())
                        graph.tokens.clear()
                        mutableDevices.value = DeviceUiState()
                        mutableLogin.value = LoginUiState()
                    } else {
                        // For any other device, the list is reloaded, and loadDevices clears busy
                        // when it finishes.
                        loadDevices()
                    }
                }
                .onFailure { failure ->
                    mutableDevices.value = mutableDevices.value.copy(busy = false, error = failure.message ?: "Could not revoke device")
                }
        }
    }

    /**
     * Both outcomes leave the list open or closed as it is; a failure drops the previously loaded devices.
     */
    private fun loadDevices() {
        // open is read when the result arrives, not at launch, so closing the panel mid-load is
        // not undone by a late result.
        viewModelScope.launch {
            runCatching { graph.api.devices() }
                .onSuccess { mutableDevices.value = DeviceUiState(open = mutableDevices.value.open, busy = false, devices = it) }
                .onFailure { mutableDevices.value = DeviceUiState(open = mutableDevices.value.open, busy = false, error = it.message ?: "Could not load devices") }
        }
    }
}
