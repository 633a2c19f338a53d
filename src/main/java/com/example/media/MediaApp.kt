package com.example.media

import android.app.Application

/** Gives the session store its context before any screen or service reads it. */
class MediaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AuthRepository.init(this)
    }
}
