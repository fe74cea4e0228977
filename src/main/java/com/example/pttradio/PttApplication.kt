package com.example.pttradio

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import com.example.pttradio.data.ApiClient
import com.example.pttradio.data.AppDatabase
import com.example.pttradio.data.SecureTokenStore

class PttApplication : Application(), Configuration.Provider {
    val graph: AppGraph by lazy {
        val tokens = SecureTokenStore(this)
        AppGraph(tokens, ApiClient(tokens), Room.databaseBuilder(this, AppDatabase::class.java, "ptt-radio.db").build())
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
