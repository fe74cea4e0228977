package com.example.pttradio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.KeyEvent

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.RadioState
import com.example.pttradio.ptt.TransmitState

/**
 * The whole UI: sign-in until signed in (or with a stored token), then the radio screen with its
 * devices dialog. Revoking this device sets signedIn false, which brings sign-in back.
 */
@Composable
fun WalkieTalkieApp(viewModel: MainViewModel = viewModel()) {
    val login by viewModel.login.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            if (login.signedIn) RadioScreen(viewModel) else SignInScreen(login, viewModel::signIn)
        }
    }
}

@Composable
private fun SignInScreen(login: LoginUiState, signIn: (String, String, String) -> Unit) {
    var server by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("PTT Radio", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth().testTag("server"), label = { Text("Server URL") }, singleLine = true)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth().testTag("username"), label = { Text("Username") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth().testTag("password"),
            label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        Button({ signIn(server, username, password) }, Modifier.testTag("sign-in"), enabled = !login.busy) { Text("Sign in") }
        if (login.busy) Text("Signing in…")
        login.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Asks for the microphone (and notifications on 33+) once shown, then starts the radio service
 * whether or not they were granted.
 */
@Composable
private fun RadioScreen(viewModel: MainViewModel) {
    val state by PttController.state.collectAsState()
    val devices by viewModel.devices.collectAsState()
    val context = LocalContext.current
    val permissions = listOfNotNull(
        Manifest.permission.RECORD_AUDIO,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
    ).toTypedArray()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { viewModel.startRadio() }
    LaunchedEffect(Unit) {
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            viewModel.startRadio()
        } else {
            launcher.launch(permissions)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(state.userName, Modifier.weight(1f).testTag("user"), style = MaterialTheme.typography.titleLarge)
            OutlinedButton(viewModel::openDevices, Modifier.testTag("devices")) { Text("Devices") }
        }
        Text("Connection: ${state.connection}", Modifier.testTag("connection"))
        Text(state.statusMessage, Modifier.testTag("status"))
        Text("Transmit group: ${state.groupName}")
        Text("Quality: ${state.quality}")
        Text(state.currentSpeaker?.let { "Speaking: $it" + (state.currentSpeakerGroup?.let { group -> " in $group" } ?: "") } ?: "Nobody speaking", Modifier.testTag("speaker"))
        PttButton(state)
        Text("Pending offline messages: ${state.pendingOfflineCount}", Modifier.testTag("pending"))
        state.lastOfflineReceiptStatus?.let { Text("Last receipt: $it", Modifier.testTag("receipt")) }
        Groups(state)
        Contacts(state)
        Section("Audio route")
        state.audioRoutes.forEach { route ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(route.selected, { PttController.selectAudioRoute(route.id) }, Modifier.testTag("route-${route.id}"))
                Text(route.name)
            }
        }
        Section("Instant replay")
        Text(state.lastReplayLabel ?: "Nothing to replay", Modifier.testTag("replay-label"))
        if (state.replayPlaying) Text("Playing replay…")
        Button({ PttController.replayLast() }, Modifier.testTag("replay"), enabled = state.replayAvailable) { Text("Replay") }
        KeySettings(state)
    }
    if (devices.open) DevicesDialog(devices, viewModel)
}

/**
 * pressed() on touch down, released() on lift or cancel (also if the button leaves the screen).
 */
@Composable
private fun PttButton(state: RadioState) {
    val active = state.transmit == TransmitState.TRANSMITTING || state.transmit == TransmitState.OFFLINE_RECORDING
    Box(
        Modifier.fillMaxWidth().height(120.dp).testTag("ptt")
            .background(if (active) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, MaterialTheme.shapes.large)
            .pointerInput(Unit) {
                detectTapGestures(onPress = {
                    PttController.pressed()
                    try {
                        tryAwaitRelease()
                    } finally {
                        PttController.released()
                    }
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("PTT", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.headlineMedium)
            Text(
                state.transmit.name + if (state.currentTransmissionPrivate) " (private)" else "",
                Modifier.testTag("transmit"), color = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

@Composable
private fun Groups(state: RadioState) {
    Section("Groups")
    state.groups.forEach { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(group.name)
                if (group.id == state.groupId) Text("Transmit group", style = MaterialTheme.typography.labelSmall)
                Text("Speaker: ${group.currentSpeaker ?: "none"}, audio: ${group.audioTreatment}", style = MaterialTheme.typography.bodySmall)
            }
            if (group.canTransmit) {
                TextButton({ PttController.selectTransmitGroup(group.id) }, Modifier.testTag("transmit-${group.id}")) { Text("Transmit here") }
            }
            Switch(group.monitored, { PttController.setGroupMonitored(group.id, it) }, Modifier.testTag("monitor-${group.id}"), enabled = group.canListen)
        }
    }
}

@Composable
private fun Contacts(state: RadioState) {
    Section("Private calls")
    state.privateTargetName?.let {
        Text("Calling $it: " + if (state.privateTargetReady) "ready" else "not ready", Modifier.testTag("private-target"))
    }
    state.privateContacts.forEach { contact ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(contact.displayName)
                Text(
                    (if (contact.ready) "ready" else "not ready") + if (contact.canTransmit) "" else ", listen only",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (contact.userId == state.privateTargetUserId) {
                TextButton({ PttController.clearPrivateTarget() }, Modifier.testTag("clear-call")) { Text("Clear call") }
            } else {
                TextButton({ PttController.selectPrivateContact(contact.userId) }, Modifier.testTag("call-${contact.userId}")) { Text("Call") }
            }
        }
    }
}

@Composable
private fun KeySettings(state: RadioState) {
    val context = LocalContext.current
    Section("PTT keys")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Headset button PTT", Modifier.weight(1f))
        Switch(state.headsetPttEnabled, { PttController.setHeadsetPttEnabled(it) }, Modifier.testTag("headset-ptt"))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Volume keys PTT", Modifier.weight(1f))
        Switch(state.volumeKeyPttEnabled, { PttController.setVolumeKeyPttEnabled(it) }, Modifier.testTag("volume-ptt"))
    }
    Text("PTT key: " + (state.ruggedPttKeyCode?.let { KeyEvent.keyCodeToString(it) } ?: "none"), Modifier.testTag("ptt-key"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ (context as MainActivity).captureNextHardwarePttKey() }, Modifier.testTag("set-ptt-key")) { Text("Set PTT key") }
        OutlinedButton({ PttController.setRuggedPttKeyCode(null) }, Modifier.testTag("clear-ptt-key")) { Text("Clear PTT key") }
    }
}

@Composable
private fun DevicesDialog(devices: DeviceUiState, viewModel: MainViewModel) {
    AlertDialog(
        onDismissRequest = viewModel::closeDevices,
        confirmButton = { TextButton(viewModel::closeDevices, Modifier.testTag("close-devices")) { Text("Close") } },
        title = { Text("Registered devices") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (devices.busy) Text("Working…")
                devices.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                devices.devices.forEach { device ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(device.friendlyName)
                            if (device.id == viewModel.currentDeviceId) Text("This device", Modifier.testTag("this-device"))
                            Text(
                                "Android ${device.androidVersion ?: "?"}, last seen ${device.lastSeen}" +
                                    (device.revokedAt?.let { ", revoked $it" } ?: ""),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        TextButton(
                            { viewModel.revokeDevice(device) }, Modifier.testTag("revoke-${device.id}"),
                            enabled = !devices.busy && device.revokedAt == null,
                        ) { Text("Revoke") }
                    }
                }
            }
        },
    )
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}
