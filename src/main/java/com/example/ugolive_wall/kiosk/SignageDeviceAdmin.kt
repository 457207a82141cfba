package com.example.ugolive_wall.kiosk

import android.app.admin.DeviceAdminReceiver

/** The app's device admin component: MainActivity names it for lock task, status bar, keyguard and reboot. */
class SignageDeviceAdmin : DeviceAdminReceiver()
